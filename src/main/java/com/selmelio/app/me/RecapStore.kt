/*
 * Loads recaps of a couple's months and years off the main thread, caches each successful build
 * and publishes screen state through a StateFlow. Every load takes a Token of session, couple id
 * and an incremented generation under the lock, and every publish or cache write checks that token
 * first. A year is the sum of its month recaps, so building a year also fills the month cache. The
 * make function pages through events, daily questions and scrapbook entries back to the start of
 * the period, then adds the unlocked letters. Wiping bumps the session, so no work started earlier
 * can publish afterwards.
 */
package com.selmelio.app.me

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.rules.GregorianDay
import com.selmelio.core.rules.Recap
import com.selmelio.core.rules.RecapPeriod
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Builds and caches the recaps for the Wrapped screen and publishes its UI state.
 *
 * Every load cancels the previous one, and a (session, coupleId, generation)
 * token checked at the publish point discards results of superseded work, so a
 * cancelled or stale run never overwrites newer state.
 */
class RecapStore(
    private val sources: () -> RecapSources,
    private val couple: () -> CoupleState?,
    private val count: (group: String, name: String) -> Unit,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val now: () -> Instant = { Instant.now() },
) {
    // Written only while holding lock, so that a state change and its token check happen as one
    // step.
    private val _state = MutableStateFlow(RecapUi())
    val state: StateFlow<RecapUi> = _state

    private val lock = Any()
    /** Bumped by every load, close and wipe. Checked at publish so a slow older
     * request can never overwrite a newer one's state. */
    private var generation = 0
    // Bumped only on clear/reset, so work started before a wipe never publishes.
    private var session = 0
    // A snapshot taken when a load starts; the load's results count only while all three fields
    // still match.
    private data class Token(val session: Int, val coupleId: String, val generation: Int)
    // Completion handlers remove jobs from whatever thread finishes them, and idle() reads the
    // list at the same time, hence a copy-on-write list.
    private val running = CopyOnWriteArrayList<Job>()
    /** Successful builds only, per (couple, period). */
    internal val built = ConcurrentHashMap<Pair<String, RecapPeriod>, Recap>()
    /** The current load; every load cancels it before launching another. */
    private var job: Job? = null

    /** Opens Wrapped on [period]. The first open counts as a use of the
     * feature; practice couples are ignored. */
    fun present(period: RecapPeriod) {
        val c = couple() ?: return
        if (c.practice) return
        // The check is made under the lock, so the open is counted only when nothing was showing
        // before.
        if (synchronized(lock) { _state.value.showing == null }) count("feature", "wrapped_open")
        load(period, c)
    }

    /** Switches the period while Wrapped is showing. */
    fun switchPeriod(period: RecapPeriod) {
        val c = couple() ?: return
        if (c.practice) return
        // Outside Wrapped a period switch is ignored rather than opening the sheet.
        if (_state.value.showing == null) return
        load(period, c)
    }

    /** Loads the showing period again. */
    fun retry() {
        // With nothing showing there is nothing to retry.
        val p = _state.value.showing ?: return
        val c = couple() ?: return
        load(p, c)
    }

    /** Sheet closes: cancels the running load and clears what was shown. */
    fun close() {
        synchronized(lock) {
            generation++
            job?.cancel()
            // The months and years on offer stay in place, so reopening the sheet still lists
            // them.
            _state.value = _state.value.copy(showing = null, recap = null, loading = false, failed = false, progress = null)
        }
    }

    /** Counts a finished share. */
    fun shareFinished() { count("share", "wrapped") }

    /** Drops all cached recaps and resets the state. */
    fun clear() { wipe() }

    /** Like [clear], then offers the periods again for a real couple. */
    fun reset() {
        wipe()
        val c = couple() ?: return
        if (!c.practice) refreshPeriods(c)
    }

    private fun wipe() {
        synchronized(lock) {
            // Raising the session makes every token issued before the wipe stale for good, even
            // for the same couple and generation.
            session++
            generation++
            job?.cancel()
            built.clear()
            _state.value = RecapUi()
        }
    }

    /** Suspends until every load launched so far has finished. */
    internal suspend fun idle() {
        // Iterates a snapshot, so loads launched while it waits are not awaited.
        for (j in running.toList()) j.join()
    }

    /** Publishes the finished months and the years on offer for [c]. */
    fun refreshPeriods(c: CoupleState) {
        val z = zone()
        val t = now()
        // Years already built for this couple are passed to offeredYears along with since, the
        // current time and the zone.
        val cachedYears = built.keys
            .filter { it.first == c.id && it.second is RecapPeriod.Year }
            .map { it.second.yearNumber }
        val months = RecapPeriod.finishedMonths(c.since, t, z)
        val years = RecapPeriod.offeredYears(c.since, t, z, cachedYears)
        synchronized(lock) {
            _state.value = _state.value.copy(months = months, years = years)
        }
    }

    private fun load(period: RecapPeriod, c: CoupleState) {
        // Cancel before the cache fast path: a cached period replaces the
        // running load too. The state update and the token are taken under the lock.
        val token: Token
        synchronized(lock) {
            job?.cancel()
            // Incrementing generation here makes every earlier load's token stale before the new
            // one exists.
            token = Token(session, c.id, ++generation)
            val cached = built[c.id to period]
            _state.value = _state.value.copy(
                showing = period, recap = cached, loading = cached == null,
                failed = false, progress = null,
            )
            // On a cache hit nothing is launched; the state above already holds the recap with
            // loading false.
            if (cached != null) return
        }
        val j = scope.launch(io) {
            try {
                val recap = if (period is RecapPeriod.Year) buildYear(period.year, c, token)
                    else make(period, c, token)
                publish(token) { it.copy(recap = recap, loading = false, progress = null) }
                // Caching only while current keeps a superseded run's result out of built.
                if (isCurrent(token)) built[c.id to period] = recap
            } catch (e: CancellationException) {
                // Cancellation is not a failure: the run was superseded or its
                // session died, and its replacement will publish its own state.
                throw e
            } catch (e: Exception) {
                // Any non-cancellation failure, including the no-keys error from make, ends as
                // failed = true, and retry() can start the load again.
                publish(token) { it.copy(loading = false, failed = true, progress = null) }
            }
        }
        running.add(j)
        // The handler also runs on cancellation, so cancelled jobs never stay in running.
        j.invokeOnCompletion { running.remove(j) }
        job = j
    }

    /** Whether [t] still belongs to the current session, load and couple. */
    private fun isCurrent(t: Token): Boolean = synchronized(lock) {
        // This is the same test publish applies; a change of couple also makes the token stale.
        t.session == session && t.generation == generation && couple()?.id == t.coupleId
    }

    /** Applies [change] only while [t] is still current. */
    private fun publish(t: Token, change: (RecapUi) -> RecapUi) {
        synchronized(lock) {
            if (t.session != session || t.generation != generation) return
            if (couple()?.id != t.coupleId) return
            _state.value = change(_state.value)
        }
    }

    /** Builds a year from its months, reusing cached months and publishing
     * progress while the others are built. */
    private fun buildYear(year: Int, c: CoupleState, token: Token): Recap {
        val z = zone()
        // The months come from the year, the couple's since, the current time and the zone.
        val months = RecapPeriod.months(year, c.since, now(), z)
        val done = ArrayList<Recap>()
        months.forEachIndexed { i, p ->
            if (!isCurrent(token)) throw CancellationException("stale")
            // Progress is the index of the month about to be built over the total; with 12 months
            // it moves from 0 to 12 up to 11 to 12, and the final publish clears it.
            publish(token) { it.copy(progress = i to months.size) }
            // Cached months are reused without fetching; newly built ones are cached only while
            // the token is current.
            done += built[c.id to p] ?: make(p, c, token).also {
                if (isCurrent(token)) built[c.id to p] = it
            }
        }
        // When the year has no months, an empty recap is built for it instead of summing an empty
        // list.
        return if (done.isEmpty()) Recap.build(RecapPeriod.Year(year), z, c.me.id, emptyList(), emptyList(), emptyList(), emptyList(), false)
            else Recap.sum(done)
    }

    /** Builds the recap of one period from the sources. */
    private fun make(period: RecapPeriod, c: CoupleState, token: Token): Recap {
        val s = sources()
        // error throws IllegalStateException, which load reports as a failure rather than a
        // cancellation.
        if (!s.hasKeys()) error("no keys")
        val z = zone()
        // Only the start of the interval is used: each source below is paged back until it reaches
        // this instant.
        val window = period.interval(z).start

        // Moments: paged until the window is covered; an event that cannot be
        // opened is kept as a hidden one.
        val (moments, moreEvents) = Recap.collectEvents(window) { cursor ->
            if (!isCurrent(token)) throw CancellationException("stale")
            val page = s.events(cursor)
            // An event that openEvent cannot open is kept with its text cleared and marked
            // locked.
            page.events.map { e -> s.openEvent(e) ?: e.copy(text = null, isTextLocked = true) }
        }
        // Daily prompts: back to the window's first day.
        val answerList = ArrayList<QuestionDay>()
        val seen = HashSet<String>()
        var questionCursor: String? = null
        // Days are compared as strings, with this day as the lower bound.
        val windowDay = GregorianDay.string(window, z)
        while (true) {
            if (!isCurrent(token)) throw CancellationException("stale")
            val p = s.questions(questionCursor)
            // seen.add is false for a day already taken, so a day returned again on a later page
            // is opened only once.
            val fresh = p.questions.filter { seen.add(it.day) }
            answerList += fresh.map { s.openQuestion(it) }
            // The oldest day of the page is the cursor of the next one.
            val oldest = p.questions.minOfOrNull { it.day }
            questionCursor = oldest
            // Paging stops on an empty page, a page with no new days, a page reaching past the
            // window, or a short page; for example a page of 12 questions is the last one.
            if (oldest == null || fresh.isEmpty() || oldest < windowDay || p.questions.size < 30) break
        }
        // Scrapbook: back to the window's first second, or to absence.
        val items = ArrayList<ScrapbookEntry>()
        val seenItems = HashSet<String>()
        var sbToken: Instant? = null
        while (true) {
            if (!isCurrent(token)) throw CancellationException("stale")
            val p = s.scrapbook(sbToken)
            // Entries seen on earlier pages are filtered out here, so an entry returned again is
            // never kept twice.
            val fresh = p.entries.filter { seenItems.add(it.id) }
            // Only entries of known kinds are opened; only this page's new ids are kept.
            val fetched = s.openScrapbook(p.entries.filter { it.kind in ScrapbookEntry.KNOWN_KINDS })
            // Opened entries whose kind is known but whose id was already kept on an earlier page
            // are dropped.
            items += fetched.filter { it.id in fresh.map { e -> e.id }.toSet() }
            val oldest = p.entries.lastOrNull()
            // The next cursor is one second after the last entry's createdAt.
            sbToken = oldest?.createdAt?.plusSeconds(1)
            if (oldest == null || fresh.isEmpty() || oldest.createdAt < window || p.entries.size < 30) break
        }
        // Letters: unlocked ones only; a locked body is not a body.
        val unlocked = s.openLetters(s.letters().letters).filter { !it.isLocked }
        // A final check before building, so a run superseded while reading letters stops without
        // producing a recap.
        if (!isCurrent(token)) throw CancellationException("stale")
        return Recap.build(period, z, c.me.id, moments, answerList, items, unlocked, moreEvents)
    }
}
