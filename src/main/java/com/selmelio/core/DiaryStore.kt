/*
 * Keeps a decrypted copy of the couple's shared diary in memory and, once per claimed day, writes
 * any missing diary pages for the signed-in user's own pet. A sync call claims the day under the
 * lock, then loads the pages. It fetches recent gesture, vibe, scrapbook and letter history, and
 * composes, seals and uploads one page per missing day. Last, it pushes the merged pet memories to
 * the couple row. Every step carries a Ticket holding the epoch and couple id; reset bumps the
 * epoch, so work still running for an old space stops changing state. UI snapshots go out through
 * onChange outside the lock, and memories and stop markers persist through the state store.
 */
package com.selmelio.core

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DiaryEntry
import com.selmelio.core.model.DiaryPage
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Letter
import com.selmelio.core.model.PetMemories
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.model.VibeEntry
import com.selmelio.core.rules.DiaryFacts
import com.selmelio.core.rules.DiaryPlan
import com.selmelio.core.rules.GregorianDay
import com.selmelio.core.rules.PetMemorySync
import com.selmelio.core.rules.personality

import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

import kotlinx.coroutines.runBlocking

/**
 * Copies the shared diary while the couple space is active, and writes today's
 * private page for the signed-in user's own keeper pet when due.
 */
class DiaryStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val opener: () -> CoupleOpener?,
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
    private val stateStore: DiaryStateStore,
    private val writer: DiaryWriter = TemplateWriter,
    private val model: ModelDiaryWriter? = null,
    private val onState: (CoupleState) -> Unit = {},
    private val now: () -> Instant = { Instant.now() },
    private val onChange: (DiaryUi) -> Unit = {},
) {
    // Paging limits for the history feeds: MAX_PAGES caps the requests per feed, and a scrapbook
    // page shorter than SCRAPBOOK_PAGE is taken as the last one.
    private companion object {
        const val MAX_PAGES = 20
        const val SCRAPBOOK_PAGE = 50
    }

    // Guards state, busy, ranDay and local, and couple() is read under it too, so the ticket check
    // and the write happen as one step.
    private val lock = Any()
    // Only reset increments this; a ticket taken before the increment no longer matches, so its
    // results are dropped.
    private val epoch = AtomicLong()

    // Volatile so other threads see the latest snapshot; it is only assigned under the lock.
    @Volatile
    var state = DiaryUi()
        private set
    // True while a run is in progress; sync returns early while it is set.
    private var busy = false
    // Day already claimed by sync; retryLater and reset clear it so a later sync may try again.
    private var ranDay: String? = null
    // Lazily decoded cache of the persisted local state; it is null until the first read and again
    // after reset.
    private var local: DiaryLocalState? = null

    // Captures the current epoch and couple id; work started with this ticket applies only while
    // both still match.
    private fun ticket(c: CoupleState) = Ticket(epoch.get(), c.id)

    // Stores the changed snapshot only if the ticket is still current and returns false otherwise;
    // onChange gets the new snapshot after the lock is released.
    private fun applyIf(t: Ticket, change: (DiaryUi) -> DiaryUi): Boolean {
        val next =
            synchronized(lock) {
                if (epoch.get() != t.epoch || couple()?.id != t.coupleId) return false
                change(state).also { state = it }
            }
        onChange(next)
        return true
    }

    private fun current(t: Ticket): Boolean =
        synchronized(lock) { epoch.get() == t.epoch && couple()?.id == t.coupleId }

    // Decodes the stored state on first use and caches it, so later reads skip the store.
    private fun localState(): DiaryLocalState = synchronized(lock) {
        local ?: DiaryLocalState.decode(stateStore.load()).also { local = it }
    }

    // Applies change to the cached local state, caches the result and saves it encoded; a stale
    // ticket returns false and leaves everything untouched.
    private fun updateLocal(t: Ticket, change: (DiaryLocalState) -> DiaryLocalState): Boolean =
        synchronized(lock) {
            if (epoch.get() != t.epoch || couple()?.id != t.coupleId) return false
            val next = change(localState())
            local = next
            try {
                stateStore.save(next.encode())
            } catch (_: Exception) {
                // Saving is best effort; the in-memory state stays updated.
            }
            true
        }

    /** Writes today's pages if they are due and no run is already in progress. */
    fun sync(couple: CoupleState) {
        // Skips practice spaces, pets that live with someone other than the user, and pets without
        // a personality.
        if (couple.practice || couple.myPet.livesWithId != couple.me.id || couple.myPet.personality == null) return
        val today = DiaryPlan.today(couple, now())
        val t =
            synchronized(lock) {
                // Either a run in progress or a day that was already claimed returns before any
                // work, so each day is attempted at most once unless released.
                if (busy || ranDay == today) return
                ranDay = today
                busy = true
                ticket(couple)
            }
        try {
            run(couple, today, t)
        } finally {
            // Clears busy only for the same epoch, because after a reset busy was already cleared
            // and may belong to a newer run.
            synchronized(lock) { if (epoch.get() == t.epoch) busy = false }
        }
    }

    // Coming to the foreground only reloads pages and never writes any.
    fun foreground() = reload()

    /** Clears all diary state and invalidates any work still running for the previous space. */
    fun reset() {
        val cleared = DiaryUi()
        synchronized(lock) {
            epoch.incrementAndGet()
            state = cleared
            ranDay = null
            busy = false
            local = null
        }
        onChange(cleared)
    }

    fun reload() {
        // Does nothing without a couple or an opener.
        val c = couple() ?: return
        val open = opener() ?: return
        load(c, open, ticket(c))
    }

    private fun load(c: CoupleState, open: CoupleOpener, t: Ticket) {
        try {
            val wire = api.diary().pages
            // Sorted newest day first, with pages of the same day in creation order.
            val pages =
                open.openDiaryEntries(wire).sortedWith(
                    compareByDescending<DiaryEntry> { it.day }.thenBy { it.createdAt },
                )
            applyIf(t) { it.copy(pages = pages, loaded = true, failed = false) }
        } catch (_: Exception) {
            // Pages already shown stay visible; failure is only flagged before the first load.
            applyIf(t) { it.copy(failed = !it.loaded) }
        }
    }

    // Both an opener and a seal key are needed; without them the day is released so a later sync
    // retries.
    private fun run(c: CoupleState, today: String, t: Ticket) {
        val open = opener()
        val key = sealKey()
        if (open == null || key == null) return retryLater(t)
        // Pages are loaded first so the days this pet already has pages for are known.
        load(c, open, t)
        if (!current(t)) return

        val pet = c.myPet
        val mine = pet.personality ?: return
        // Days that already have a page from this pet; DiaryPlan leaves them out.
        val written =
            state.pages.filter { it.petId == pet.id }.map { it.day }.toSet()
        val saved = localState()
        // Stop marker stored for this couple by an earlier STOP_FOR_TODAY outcome.
        val keptStop = saved.practiceStop[c.id]
        val days = DiaryPlan.daysToWrite(today, written, hatched = true, keptStop)
        if (days.isEmpty()) return

        // Memories sealed on the couple row; when they exist but cannot be opened, oldUnreadable
        // marks them as locked for syncMemories.
        val oldSealed = pet.sealedMemories
        val confirmed = oldSealed?.let(open::openMemories)
        val oldUnreadable = oldSealed != null && confirmed == null
        // Starts from the local copy for this pet merged with the opened server copy, using empty
        // memories for either one that is missing.
        var memory =
            PetMemories.merge(
                saved.memories[pet.id] ?: PetMemories(),
                confirmed ?: PetMemories(),
            )
        try {
            // Evidence reaches back two days before the first day to write.
            val zones = DiaryPlan.zones(c)
            // 172_800 seconds is 48 hours, so evidence starts two days before the instant for the
            // first day; a day that does not parse falls back to the current time minus 48 hours.
            val evidenceSince =
                (GregorianDay.date(days.first(), ZoneOffset.UTC) ?: Instant.now()).minusSeconds(172_800)
            val record = fetchHistory(open, c, evidenceSince, t)
            for (day in days) {
                // Stops without releasing the day if the space changed between days.
                if (!current(t)) return
                val detected =
                    PetMemories.detect(
                        pet.id,
                        day,
                        zones,
                        record.events,
                        record.scrapbook,
                        record.letters,
                        pet.branch,
                        memory.items,
                    )
                // Detected memories are merged before sealing, so a failed write still keeps them.
                memory = PetMemories.merge(memory, PetMemories(detected))
                val facts =
                    DiaryFacts.gather(
                        pet.id,
                        day,
                        mine,
                        zones,
                        record.events,
                        record.vibes,
                        record.letters,
                        record.scrapbook,
                        pet.mood,
                    ).copy(memories = memory.items)
                // With a model writer the suspending composer runs to completion on this thread;
                // otherwise the template writer composes the page.
                val page =
                    if (model == null) {
                        DiaryComposer.page(writer, facts)
                    } else {
                        runBlocking { DiaryComposer.page(model, facts) }
                    }
                // The trimmed text is sealed as a DiaryPage with the DIARY context and the couple
                // id.
                val sealed = key.sealJson(page.trimmed, DiaryPage.serializer(), SealContext.DIARY, c.id)
                var stored: DiaryEntry? = null
                var failure: Throwable? = null
                // The failure is captured rather than thrown, so DiaryPlan can map it to an
                // outcome.
                try {
                    stored = api.putDiaryPage(day, sealed)
                } catch (e: Exception) {
                    failure = e
                }
                // The space may have changed while the page was being written.
                if (!current(t)) return
                var outcome = DiaryPlan.outcome(failure)
                // A not_hatched error always stops for today, whatever outcome DiaryPlan chose.
                if ((failure as? ApiError)?.code == "not_hatched") {
                    outcome = DiaryPlan.WriteOutcome.STOP_FOR_TODAY
                }
                when (outcome) {
                    // The returned entry is opened and merged into the shown pages; a null entry
                    // is ignored.
                    DiaryPlan.WriteOutcome.DONE -> stored?.let { insert(open, it, t) }
                    DiaryPlan.WriteOutcome.STOP_FOR_TODAY -> {
                        // Records today as this couple's stop marker so later runs pass it to
                        // DiaryPlan, then leaves the loop.
                        updateLocal(t) {
                            it.copy(practiceStop = it.practiceStop + (c.id to today))
                        }
                        break
                    }

                    DiaryPlan.WriteOutcome.RETRY_LATER -> {
                        // Releases the day so the next sync tries again, then leaves the loop.
                        retryLater(t)
                        break
                    }
                }
            }
        } catch (_: Exception) {
            // Any other error while fetching or composing releases the day, unless the space has
            // changed.
            if (!current(t)) return
            retryLater(t)
        }
        // Keep the merged memories locally, then push them to the couple row.
        if (!current(t)) return
        // Memories are saved and synced even after a stop or a retry, because detected memories
        // were merged before each write.
        updateLocal(t) { it.copy(memories = it.memories + (pet.id to memory)) }
        syncMemories(c, key, memory, confirmed, oldUnreadable, t)
    }

    // The epoch check keeps a stale run from releasing a day claimed for a newer space.
    private fun retryLater(t: Ticket) = synchronized(lock) { if (epoch.get() == t.epoch) ranDay = null }

    // Decrypted feeds gathered once per run and shared by every day written.
    private class History(
        val events: List<GestureEvent>,
        val vibes: List<VibeEntry>,
        val letters: List<Letter>,
        val scrapbook: List<ScrapbookEntry>,
    )

    private class Ticket(val epoch: Long, val coupleId: String)

    // Replaces any page with the same id, then sorts again with the newest day first.
    private fun insert(open: CoupleOpener, entry: DiaryEntry, t: Ticket) {
        val page = open.openDiaryEntries(listOf(entry)).firstOrNull() ?: return
        applyIf(t) {
            val kept = (it.pages.filterNot { existing -> existing.id == page.id } + page)
                .sortedWith(compareByDescending<DiaryEntry> { it.day }.thenBy { it.createdAt })
            it.copy(pages = kept)
        }
    }

    /** Writes the merged memories back to the couple row when the stored copy lacks them. */
    private fun syncMemories(
        c: CoupleState,
        key: CoupleKey,
        remembered: PetMemories,
        stored: PetMemories?,
        locked: Boolean,
        t: Ticket,
    ) {
        try {
            // If the block suspends, answer is null and nothing is published.
            val answer =
                blockingCall<CoupleState?> {
                    val fresh = api.me().couple ?: return@blockingCall null
                    // Reopens the fresh row's memories; when they already cover the local ones,
                    // nothing is written and the fresh row is returned only if it is still this
                    // couple.
                    val confirmed = fresh.myPet.sealedMemories?.let { opener()?.openMemories(it) }
                    if (confirmed != null && confirmed.covers(remembered)) {
                        return@blockingCall fresh.takeIf { it.id == c.id }
                    }
                    // The stored copy counts as locked if it could not be opened at the start of
                    // the run or now; a null result means nothing is written.
                    val desired = repairedMemories(
                        local = remembered,
                        stored = confirmed ?: stored,
                        storedLocked = locked || fresh.myPet.sealedMemories != null && confirmed == null,
                    ) ?: return@blockingCall null
                    val sealed = sealMemories(key, fresh.id, desired) ?: return@blockingCall null
                    // The write replaces only the pet's sealed memories, and passes the fresh
                    // row's memories rev as the expected one.
                    val written = api.putPetMemories(sealed, fresh.myPet.memoriesRev)
                    written.takeIf { it.id == c.id }
                }
            // The returned row is published only while the ticket is still current.
            if (answer != null && current(t)) onState(answer)
        } catch (_: Exception) {
            // Memory sync is retried on a later run.
        }
    }

    // True when merging [other] in would change nothing, so this copy already holds every memory
    // of it.
    private fun PetMemories.covers(other: PetMemories): Boolean =
        PetMemories.merge(this, other) == PetMemories.merge(this, PetMemories())

    /**
     * The set to write back: [local] merged onto [stored], or null when [PetMemorySync.shouldSend]
     * says to leave the stored copy alone.
     */
    private fun repairedMemories(local: PetMemories, stored: PetMemories?, storedLocked: Boolean): PetMemories? {
        val merged = PetMemories.merge(local, stored ?: PetMemories())
        return merged.takeIf { PetMemorySync.shouldSend(it, stored, storedLocked) }
    }

    // Seals [memories] for the couple row under the MEMORY context; null when sealing fails.
    private fun sealMemories(key: CoupleKey, coupleId: String, memories: PetMemories): String? =
        try {
            key.sealJson(memories, PetMemories.serializer(), SealContext.MEMORY, coupleId)
        } catch (_: Exception) {
            null
        }

    /** Starts [block] and returns its result if it finished without suspending, otherwise null. */
    private fun <T> blockingCall(block: suspend () -> T): T? {
        // Set by the completion callback; getOrThrow rethrows a failure from the block, and the
        // caller's catch handles it.
        var outcome: Result<T>? = null
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        return outcome?.getOrThrow()
    }

    private fun fetchHistory(
        open: CoupleOpener,
        c: CoupleState,
        since: Instant,
        t: Ticket,
    ): History {
        // Each feed is paged back until it passes `since`, for at most MAX_PAGES pages.
        val events = mutableListOf<GestureEvent>()
        // Ids seen so far; a page that brings nothing new ends paging, so a cursor that makes no
        // progress cannot loop.
        val eventsSeen = mutableSetOf<String>()
        var beforeEvent: String? = null
        for (round in 0 until MAX_PAGES) {
            if (!current(t)) break
            val page = api.events(beforeEvent).events
            val fresh = page.filter { eventsSeen.add(it.id) }
            events += fresh.map(open::openEvent)
            val oldest = page.lastOrNull()
            // A page shorter than 50, a page with nothing new, an empty page or an event older
            // than since ends the event feed.
            if (oldest == null || fresh.isEmpty() || page.size < 50 || oldest.createdAt < since) break
            beforeEvent = oldest.id
        }
        val vibes = mutableListOf<VibeEntry>()
        val vibesSeen = mutableSetOf<String>()
        var beforeVibe: Instant? = null
        for (round in 0 until MAX_PAGES) {
            if (!current(t)) break
            // The vibe feed has no page-size check, so only an empty page, no new ids, passing
            // since, or MAX_PAGES ends it.
            val page = open.openVibes(api.vibes(beforeVibe)).vibes
            val fresh = page.filter { vibesSeen.add(it.id) }
            vibes += fresh
            val oldest = page.lastOrNull()
            if (oldest == null || fresh.isEmpty() || oldest.createdAt < since) break
            beforeVibe = oldest.createdAt
        }
        val scrapbook = mutableListOf<ScrapbookEntry>()
        val scrapbookSeen = mutableSetOf<String>()
        // Pet names by id, passed along when scrapbook entries are opened.
        val petNames = mapOf(c.myPet.id to c.myPet.design.name, c.theirPet.id to c.theirPet.design.name)
        var beforeScrapbook: Instant? = null
        for (round in 0 until MAX_PAGES) {
            if (!current(t)) break
            val page = api.scrapbook(beforeScrapbook).entries
            val fresh = page.filter { scrapbookSeen.add(it.id) }
            // Only kinds in KNOWN_KINDS are opened, but unknown ones still count as seen and as
            // fresh.
            scrapbook += open.openScrapbook(
                fresh.filter { it.kind in ScrapbookEntry.KNOWN_KINDS },
                petNames,
            )
            val oldest = page.lastOrNull()
            if (oldest == null || fresh.isEmpty() || page.size < SCRAPBOOK_PAGE || oldest.createdAt < since) {
                break
            }
            // Step one second back so entries sharing the oldest timestamp are not skipped;
            // entries already seen are dropped by id.
            beforeScrapbook = oldest.createdAt.plusSeconds(1)
        }
        // Locked letters stay out; a failed letter fetch leaves the list empty.
        val letters =
            try {
                // Only ApiError is caught here; other exceptions reach the catch in run and
                // release the day.
                open.openLetters(api.letters().letters).filter { !it.isLocked }
            } catch (_: ApiError) {
                emptyList()
            }
        return History(events, vibes, letters, scrapbook)
    }
}
