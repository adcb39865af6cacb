/*
 * Decides whether a baby's name is shown, returning null for empty, locked or default names.
 */
package com.selmelio.app.home

import com.selmelio.app.daily.MoodStore
import com.selmelio.app.live.LiveReaction
import com.selmelio.app.nearby.InMemorySideBySideStore
import com.selmelio.app.nearby.SideBySideStore
import com.selmelio.app.pair.PairState
import com.selmelio.app.visit.ReactionTick
import com.selmelio.app.visit.isRetryable
import com.selmelio.core.api.ApiError
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.model.Adventure
import com.selmelio.core.model.Adventures
import com.selmelio.core.model.BabyPhase
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.Season
import com.selmelio.core.model.SeasonCelebration
import com.selmelio.core.model.Stage
import com.selmelio.core.model.Streak
import com.selmelio.core.rules.BabyCard
import com.selmelio.core.rules.BabyRules
import com.selmelio.core.rules.GlowUp
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.SideBySideCuddle
import com.selmelio.core.rules.StreakCard
import com.selmelio.core.rules.babyCard
import com.selmelio.core.rules.babyLook
import com.selmelio.core.rules.babyMood
import com.selmelio.core.rules.displayMood
import com.selmelio.core.rules.nextMoodChange
import com.selmelio.core.rules.projectedGlow
import java.time.Duration
import java.time.Instant
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * The baby's name, or null while it is locked, blank or still the default "lil one".
 */
fun babyNameOrNull(name: String, locked: Boolean): String? {
  if (name.isEmpty() || locked || name == "lil one") return null
  return name
}


/*
 * Turns the paired couple into home-screen state and keeps that state current as time passes. The
 * base flow recomputes when the couple, a side-by-side notice, a bond change or a card revision
 * arrives. It then loops, emitting a HomeState and sleeping until the next mood change, mood
 * expiry or cuddle end. The public states flow adds reaction ticks, the pet's short-lived line,
 * the unwrapped adventure and the season. Rescue notices, baby notices and card sightings are all
 * worked out inside base, so they only happen while states is collected. User actions write to
 * private MutableStateFlows, and bumping _cardRevision makes base recompute the offers.
 */

/**
 * Home screen state: reduces the paired [CoupleState] into a [HomeState] and
 * re-emits it when the next mood change, mood expiry or cuddle freshness is due.
 */
class HomeViewModel(
    private val pairing: StateFlow<PairState>,
    private val clock: () -> Instant = Instant::now,
    private val sleep: suspend (Long) -> Unit = { ms -> delay(ms) },
    /** Incoming live reactions, folded into [ReactionTick]s. */
    reactions: Flow<LiveReaction> = emptyFlow(),
    /** Picks the pet's talk lines. */
    private val random: Random = Random.Default,
    /** Which adventures were already unwrapped — gates the reveal. */
    private val seen: AdventureSeenStore = InMemoryAdventureSeen(),
    /** Called with the adventure id when a reveal is unwrapped. */
    private val onUnwrap: (String) -> Unit = {},
    /** Fetches the current Season. Null = no active season. */
    private val fetchSeason: suspend () -> Season? = { null },
    /** Which season's celebration was already given, and the cards seen per season. */
    private val seasons: SeasonStore = InMemorySeasonStore(),
    /** The side-by-side record and when its scene was last played. */
    private val sideBySide: SideBySideStore = InMemorySideBySideStore(),
    /** Re-evaluates home when a side-by-side moment is noticed. */
    private val sideBySideNoticed: Flow<Instant> = emptyFlow(),
    /** Counts feature usage. */
    private val countFeature: (String) -> Unit = {},
    /** Whether the bond with the given couple id is a partner bond; gates the baby flow. */
    private val isPartnerBond: (String) -> Boolean = { true },
    /** Re-evaluates home when bonds change. */
    bondChanges: Flow<Any?> = emptyFlow(),
    /** The baby actions; null disables the baby flow. */
    private val baby: BabyActions? = null,
    private val cardRecords: CardRecords = InMemoryCardRecords(),
) {
    // Display timings for the tapped pet line: how long a line stays up and the minimum gap
    // between lines.
    companion object {
        /** How long a tapped line stays shown. */
        const val LINE_SHOWN_MS = 2_600L

        /** Minimum gap between tap lines. */
        val LINE_GAP: Duration = Duration.ofSeconds(6)

        internal val QUIET_BABY_CODES = setOf("not_ready", "baby_exists", "own_proposal", "not_found")
    }

    /** A spoken line; [serial] counts the taps that spoke. */
    private class Said(val line: String, val serial: Int)

    // Said does not override equals, so every new Said emits, even one that repeats the previous
    // line. This restarts shownLine's timer.
    private val _said = MutableStateFlow<Said?>(null)

    /** The adventure currently unwrapped, shown as the reveal until [keep]. */
    private val _unwrapped = MutableStateFlow<Adventure?>(null)

    /**
     * Fetches the season whenever the couple changes. Unpairing clears it, and so
     * does a non-retryable API error or any other failure; a retryable API error
     * keeps the last season.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val seasonLoader: Flow<Unit> =
        pairing
            .map { p -> p.couple?.let { c -> c.id to c.season?.id } }
            .distinctUntilChanged()
            .transformLatest { coupleSeason ->
                if (coupleSeason == null) {
                    // With no couple the season is cleared and nothing is fetched.
                    _season.value = null
                    return@transformLatest
                }
                // transformLatest cancels this fetch if the couple id or season id changes while it
                // runs.
                try {
                    _season.value = fetchSeason()
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown so that a superseded fetch stops quietly. Otherwise
                    // the catch-all below would clear the season.
                    throw ce
                } catch (e: ApiError) {
                    // A retryable API error leaves the previous season in place. Only a
                    // non-retryable one clears it.
                    if (!e.isRetryable()) _season.value = null
                } catch (_: Exception) {
                    _season.value = null
                }
            }
    // This is declared after seasonLoader, but the loader's lambda only reads it once collection
    // starts, after construction is complete.
    private val _season = MutableStateFlow<Season?>(null)

    /** The current season; collecting it also runs [seasonLoader]. */
    private val seasonFlow: Flow<Season?> =
        channelFlow {
            // The loader runs as a child of this channelFlow, so it stops when the collector
            // stops. Each collector starts its own loader.
            launch { seasonLoader.collect() }
            _season.collect { send(it) }
        }

    /** Streak days kept once a rescue has ended. */
    private val _notice = MutableStateFlow<Int?>(null)
    // The value is the streak day count to show in the kept-days notice. Null means no notice.
    val notice: StateFlow<Int?> = _notice

    // Set by watchBaby on partner answers, by babyCall when a proposal can't be sealed, and by
    // babyHatched.
    private val _babyNotice = MutableStateFlow<BabyNotice?>(null)
    val babyNotice: StateFlow<BabyNotice?> = _babyNotice.asStateFlow()

    // True from the moment a baby call is accepted until its job releases it. While true, babyCall
    // refuses further calls.
    private val _babyBusy = MutableStateFlow(false)
    val babyBusy: StateFlow<Boolean> = _babyBusy.asStateFlow()

    /** Last baby card seen and the couple it was for. */
    private var lastBabyCard: BabyCard? = null

    // Lets watchBaby ignore lastBabyCard when it was recorded for a different couple.
    private var lastBabyCouple: String? = null

    /** Set by our own withdraw, so its card flip shows no notice. */
    @Volatile
    private var withdrew = false

    /** The side-by-side cuddle scene, while it plays. */
    private val _cuddleScene = MutableStateFlow<CuddleSceneUi?>(null)
    val cuddleScene: StateFlow<CuddleSceneUi?> = _cuddleScene

    /** Bumped to re-evaluate the card offers. */
    private val _cardRevision = MutableStateFlow(0)
    // The previous spoken line, handed back to talk.line when picking the next one.
    private var lastLine: String? = null

    /** When the last line went up — null means quiet, the next tap speaks at once. */
    private var lastSaidAt: Instant? = null
    // Post-incremented for each spoken line, so the first Said has serial 0.
    private var serial = 0

    /** A forced card offer; null uses the real offers. */
    private val _seed = MutableStateFlow<CardOfferSeed?>(null)

    // Holds a snapshot of the couple taken when the card opened. base closes it when the couple
    // changes.
    private val _openCard = MutableStateFlow<OpenCard?>(null)
    val openCard: StateFlow<OpenCard?> = _openCard.asStateFlow()

    /** Whether the home screen is showing; card sightings are only recorded then. */
    @Volatile
    private var homeShown = false

    /** Last streak rescue seen and its couple; its end shows the kept-days notice. */
    private var lastRescue: Streak.Rescue? = null
    // Pairs lastRescue with its couple, so a rescue seen for one couple never triggers a notice
    // for another.
    private var lastCoupleId: String? = null

    // Each onStart gives its combine a first value, so base emits at once without waiting for a
    // side-by-side notice or a bond change. The EPOCH and Unit values are discarded.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val base: Flow<HomeState?> =
        pairing
            .map { it.couple }
            .distinctUntilChanged()
            .combine(sideBySideNoticed.onStart { emit(Instant.EPOCH) }) { couple, _ -> couple }
            .combine(bondChanges.onStart { emit(Unit) }) { couple, _ -> couple }
            .combine(_cardRevision) { couple, _ -> couple }
            .transformLatest { couple ->
                // A scene or card opened for another couple is closed.
                if (couple?.id != _cuddleScene.value?.coupleId) _cuddleScene.value = null
                // A card opened for another couple, or for none, is closed.
                if (couple?.id != _openCard.value?.couple?.id) _openCard.value = null
                // No couple means null state, which states then passes through as null.
                if (couple == null) {
                    emit(null)
                    return@transformLatest
                }
                // The rescue and baby watchers run once per upstream change, not on every timer
                // wake-up in the loop below.
                watchRescue(couple)
                watchBaby(couple)
                // The loop has no exit. transformLatest cancels it when the couple or any trigger
                // changes.
                while (true) {
                    val now = clock()
                    // When a seed is set, the real couple is replaced by the seeded copy for this
                    // state.
                    val shown = seeded(couple, now)
                    // Sightings are recorded only for real offers and only while the home screen
                    // is in front.
                    if (_seed.value == null && homeShown) sight(couple, now)
                    val home = state(shown, now)
                    emit(home)
                    // Wake at the next mood change, mood expiry or cuddle end, between 1 s and 60 s.
                    val next = listOfNotNull(
                        home.nextChange,
                        MoodStore.nextExpiry(couple, now),
                        home.cuddleAt?.let { SideBySideCuddle.freshUntil(it) },
                    ).minOrNull()
                    // A due time 90 s away gives 90000 ms, which is clamped to 60000. A time
                    // already passed gives a negative value, clamped to 1000. With no due time,
                    // MAX_VALUE becomes 60000.
                    val wait = if (next != null) Duration.between(now, next).toMillis() else Long.MAX_VALUE
                    sleep(wait.coerceIn(1_000L, 60_000L))
                }
            }

    /**
     * True the ONE time a finished season's celebration is due — and marks it given,
     * so the next call is false.
     */
    fun celebrateSeasonIfDue(): Boolean {
        // Without a loaded season there is nothing to celebrate.
        val season = _season.value ?: return false
        if (!SeasonCelebration.isDue(season, seasons.celebrated())) return false
        // The season is marked celebrated before returning true, so a second call for the same
        // season returns false.
        seasons.setCelebrated(season.id)
        return true
    }

    /** How many of this [season]'s cards the player has seen face-up. */
    fun cardsSeen(season: Season): Int =
        seasons.cardsSeen(season.id)

    /** Records the seen count for [season]. */
    fun markCardsSeen(
        season: Season,
        faceUpCount: Int,
    ) = seasons.setCardsSeen(season.id, faceUpCount)

    fun dismissNotice() { _notice.value = null }

    /** Clears the baby notice and what was remembered about the baby card. */
    fun resetBaby() {
        // Clears the withdraw flag and the remembered card as well. The next watchBaby then
        // compares against nothing and raises no notice.
        _babyNotice.value = null
        withdrew = false
        lastBabyCard = null
        lastBabyCouple = null
    }

    fun dismissBabyNotice() { _babyNotice.value = null }

    // Builds a full state from the live couple, not the seeded one, only to read the hatched
    // baby's name.
    fun babyHatched() {
        val couple = pairing.value.couple ?: return
        val hatched = state(couple).baby?.hatched ?: return
        _babyNotice.value = BabyNotice.Hatched(babyNameOrNull(hatched.name, hatched.nameLocked))
    }

    // Compares the card now shown against the last one for this couple and turns certain
    // transitions into notices.
    private fun watchBaby(couple: CoupleState) {
        val now = clock()
        val card = babyCardFor(couple, now)
        val sameBond = lastBabyCouple == couple.id
        // A card remembered for a different couple counts as no previous card.
        val previous = if (sameBond) lastBabyCard else null
        if (card != previous) {
            when {
                // Waiting followed by Egg means the proposal was accepted.
                previous is BabyCard.Waiting && card is BabyCard.Egg -> {
                    _babyNotice.value = BabyNotice.PartnerYes(couple.partner.name)
                }
                // Waiting followed by Propose means the proposal went away. This only shows
                // MaybeLater when our own withdraw didn't cause it.
                previous is BabyCard.Waiting && card is BabyCard.Propose && !withdrew -> {
                    _babyNotice.value = BabyNotice.MaybeLater
                }
            }
            // The withdraw flag is used up by the first card change after it was set, whether or
            // not that change was the flip.
            if (withdrew) withdrew = false
        }
        lastBabyCard = card
        lastBabyCouple = couple.id
    }

    /** The baby card home would show at [now]; shared by [state] and [watchBaby]. */
    private fun babyCardFor(
        couple: CoupleState,
        now: Instant = clock(),
    ): BabyCard? {
        val baby = visibleBaby(couple, now) ?: return null
        return baby.card
    }

    // Returns null for practice couples, for non-partner bonds, and while asleep on an adventure.
    // It also returns null when there is neither a card nor a hatched baby.
    private fun visibleBaby(
        couple: CoupleState,
        now: Instant,
    ): HomeBaby? {
        val asleep = Adventures.amAsleep(couple.recent, couple.me.id, couple.me.timeZone, now)
        // Only a partner bond outside practice, and not while asleep on an adventure, shows the baby.
        if (couple.practice || (couple.adventure != null && asleep) || !isPartnerBond(couple.id)) return null
        // The card is always computed as for a partner bond, since non-partner bonds already
        // returned null above.
        val card = couple.babyCard(Bond.Kind.PARTNER)
        val baby = couple.baby
        // Hatched details exist only in the HATCHED phase. A baby without a stage is shown as
        // BITTY.
        val hatched = if (baby != null && baby.phase == BabyPhase.HATCHED) {
            val design = couple.theirPet.design
            HatchedBaby(
                id = baby.id,
                name = baby.name,
                nameLocked = baby.isNameLocked,
                stage = baby.stage ?: Stage.BITTY,
                days = baby.days,
                look = PetLook(mood = couple.babyMood(now), baby = couple.babyLook()),
                otherPet = PetLook(design.hue, design.ears, Mood.HAPPY, flipped = true),
            )
        } else {
            null
        }
        // A baby that is neither offering a card nor hatched shows nothing on home.
        if (card == null && hatched == null) return null
        // The name falls back to an empty string and nameLocked to false when the couple has no
        // baby yet.
        return HomeBaby(
            coupleId = couple.id,
            card = card,
            hatched = hatched,
            babyId = baby?.id,
            name = baby?.name.orEmpty(),
            nameLocked = baby?.isNameLocked == true,
        )
    }

    /** Proposes a baby named [name]. Returns the launched job, or null when nothing was called. */
    fun proposeBaby(name: String): Job? = babyCall(Propose(name))

    fun acceptBaby(): Job? = babyCall(Accept)

    fun dropBabyProposal(): Job? = babyCall(Drop)

    /** Runs one baby call in the baby scope, one at a time. */
    private fun babyCall(what: Any): Job? {
        // No call is made, and null is returned, without baby actions, without a couple, while a
        // call is busy, or for a non-partner bond.
        val baby = this.baby ?: return null
        val couple = pairing.value.couple ?: return null
        if (_babyBusy.value || !isPartnerBond(couple.id)) return null
        val call: BabyCall = when (what) {
            is Propose -> {
                // A name that BabyRules normalises to empty cancels the proposal without a notice.
                val name = BabyRules.babyName(what.name).ifEmpty { return null }
                // A proposal needs both mayLeave and a sealed name. Each failure shows its own
                // notice and launches nothing.
                if (!baby.mayLeave()) {
                    _babyNotice.value = BabyNotice.KeyMismatch
                    return null
                }
                val sealed = baby.seal(name, couple.id) ?: let {
                    _babyNotice.value = BabyNotice.NoKey
                    return null
                }
                BabyCall.Propose(sealed)
            }
            Accept -> BabyCall.Accept
            else -> BabyCall.Drop
        }
        // Dropping while Waiting marks our own withdraw, so the flip back to Propose shows no
        // MaybeLater.
        if (call is BabyCall.Drop && lastBabyCard == BabyCard.Waiting) withdrew = true
        // Busy is set before launching, so a second tap that arrives before the job starts is
        // already refused.
        _babyBusy.value = true
        return baby.scope.launch {
            try {
                baby.send(call)
                // Refreshes only if the same couple is still current and still a partner bond when
                // the call returns.
                if (stillHere(couple.id)) baby.refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            } finally {
                // Busy is released whenever the call ends, even if the couple changed meanwhile.
                _babyBusy.value = false
            }
        }
    }

    /** Whether [coupleId] is still the current couple and a partner bond. */
    internal fun stillHere(coupleId: String): Boolean =
        pairing.value.couple?.id == coupleId && isPartnerBond(coupleId)

    // Raises the kept-days notice when a rescue seen earlier for this couple has ended without the
    // streak dropping.
    private fun watchRescue(couple: CoupleState) {
        val last = if (lastCoupleId == couple.id) lastRescue else null
        // For example, a rescue last seen with 12 days that is now gone, with the streak still at
        // 12 or more, sets the notice. If the streak is now 0, nothing is shown.
        if (last != null && couple.streak.rescue == null && couple.streak.days >= last.days) {
            _notice.value = couple.streak.days
        }
        lastCoupleId = couple.id
        lastRescue = couple.streak.rescue
    }

    /** Makes the pet say a line, at most once per [LINE_GAP]. */
    fun tapPet() {
        val now = clock()
        val last = lastSaidAt
        // With a 6 s gap, a tap 4 s after the last line is ignored, and one 6 s after it speaks.
        if (last != null && Duration.between(last, now) < LINE_GAP) return

        // Any early return here leaves lastSaidAt unchanged, so the next tap may try again at
        // once.
        val couple = pairing.value.couple ?: return
        val me = couple.myPet ?: return
        val talk = me.talk?.takeIf { !me.isTalkLocked } ?: return
        val line = talk.line(lastLine, random) ?: return
        lastSaidAt = now
        lastLine = line
        // The line and its Said are set only after a line was found, which starts shownLine's
        // timer.
        _said.value = Said(line, serial++)
    }

    /** Plays the side-by-side cuddle scene when this couple's record makes it due. */
    fun playCuddleSceneIfDue() {
        // Only one cuddle scene plays at a time.
        if (_cuddleScene.value != null) return
        val couple = pairing.value.couple ?: return
        // Practice couples never play the scene.
        if (couple.practice) return
        val now = clock()
        // A record for another couple is left alone.
        val record = sideBySide.record()?.takeIf { it.coupleId == couple.id } ?: return
        // SideBySideCuddle decides from when the record was made, when this couple last played it,
        // and the current time.
        if (!SideBySideCuddle.sceneDue(record.at, sideBySide.lastPlayed(couple.id), now)) {
            return
        }
        // The scene is marked played before it is shown.
        sideBySide.markPlayed(couple.id, now)
        countFeature("side_by_side")
        _cuddleScene.value = CuddleSceneUi(
            mine = couple.myPet.look(Mood.HAPPY),
            theirs = couple.theirPet.look(Mood.HAPPY).copy(flipped = true),
            coupleId = couple.id,
        )
    }

    fun closeCuddleScene() { _cuddleScene.value = null }

    /** Builds the home state for [couple] at [now]. */
    fun state(
        couple: CoupleState,
        now: Instant = clock(),
    ): HomeState {
        // The cuddle look and time appear only for a non-practice couple whose side-by-side record
        // is cuddling at now.
        val record = sideBySide.record()
            ?.takeIf { !couple.practice && it.cuddling(couple.id, now) }
        val me = couple.myPet
        val mood = displayMood(me, now, couple.partner.status)
        // canTalk requires at least one talk line and talk that isn't locked.
        val talk = me.talk?.lines?.takeIf { it.isNotEmpty() }
        val asleep =
            Adventures.amAsleep(couple.recent, couple.me.id, couple.me.timeZone, now)
        val showBaby = visibleBaby(couple, now)
        // line is left null here. states fills it in, together with tick, reveal and season.
        return HomeState(
            myName = couple.me.name,
            petName = me.design.name,
            look = me.look(mood),
            mood = mood,
            glow = projectedGlow(me, now),
            streakDays = couple.streak.days,
            streakAtRisk = couple.streak.atRisk,
            level = couple.level.level,
            line = null,
            nextChange = nextMoodChange(me, now),
            rescue = couple.streak.rescue,
            wishPetName = couple.theirPet.design.name,
            wishes = couple.wishes,
            myVibe = MoodStore.activeMine(couple, now),
            partnerMood = MoodStore.partnerMood(couple, now),
            partnerName = couple.partner.name,
            canTalk = talk != null && !me.isTalkLocked,
            practice = couple.practice,
            petOut = couple.adventure != null && asleep,
            reveal =
                Adventures.teaser(
                    couple.adventure,
                    couple.adventure?.let { this.seen.contains(it.id) } == true,
                    asleep,
                ),
            walkers = listOf(me, couple.theirPet).filter { it.phase == PetPhase.HATCHED }.map { it.look(Mood.HAPPY) },
            aloneName = listOf(me, couple.theirPet).singleOrNull { it.phase == PetPhase.HATCHED }?.design?.name,
            cuddle = record?.let { couple.theirPet.look(Mood.HAPPY).copy(flipped = true) },
            cuddleAt = record?.at,
            baby = showBaby,
            offer = offerFor(couple, now),
            offerCouple = couple.id,
        )
    }

    private fun offerFor(
        couple: CoupleState,
        now: Instant,
    ): CardOffer? {
        // A seed forces its offer, without the real records.
        val seed = _seed.value
        // A seeded offer uses the seed's glow record and an empty streak record, leaving the saved
        // records untouched.
        return if (seed != null) {
            CardOffers.decide(couple, now, seed.glowRecord(now), StreakCard.Record())
        } else {
            CardOffers.decide(
                couple,
                now,
                cardRecords.glowUp(couple.me.id, couple.myPet.id),
                cardRecords.streak(couple.me.id, couple.id),
            )
        }
    }

    /** Records that the offers in force were seen, saving only changed records. */
    private fun sight(
        couple: CoupleState,
        now: Instant,
    ) {
        val me = couple.me.id
        // Reads both records, lets CardOffers mark what was sighted, and writes back only the
        // records that changed.
        val glow = cardRecords.glowUp(me, couple.myPet.id)
        val streak = cardRecords.streak(me, couple.id)
        val (g, s) = CardOffers.sight(couple, now, glow, streak)
        if (g != glow) cardRecords.saveGlowUp(me, couple.myPet.id, g)
        if (s != streak) cardRecords.saveStreak(me, couple.id, s)
    }

    /** Opens the card for [offer]; a streak card shows the offer's days. */
    fun openOffer(
        offer: CardOffer,
        bond: String?,
    ) {
        val couple = pairing.value.couple ?: return
        val now = clock()
        val seeded = seeded(couple, now)
        // Only a streak offer carries days. Those days override the couple's streak in the card's
        // snapshot.
        val milestone = (offer as? CardOffer.Streak)?.days
        // For example, a Streak offer for 30 days opens a card showing 30, even if the couple's
        // streak has since reached 31.
        val state = if (milestone != null) seeded.copy(streak = seeded.streak.copy(days = milestone)) else seeded
        // The card records whether a seed was active, so that finish clears the seed instead of
        // writing records.
        _openCard.value =
            OpenCard(
                offer.kind,
                state,
                state.me.id,
                state.myPet.id,
                milestone,
                bond,
                seeded = _seed.value != null,
            )
    }

    /** Closes the open card; a shared card finishes its offer. */
    fun closeCard(shared: Boolean) {
        // The card closes whether or not it was shared. Only sharing finishes its offer.
        val open = _openCard.value ?: return
        _openCard.value = null
        if (shared) finish(open)
    }

    /** Finishes a card: a seeded card clears the seed, a real one updates its record. */
    private fun finish(open: OpenCard) {
        if (open.seeded) {
            _seed.value = null
        } else {
            when (open.kind) {
                ShareCard.Kind.GLOWUP -> {
                    // The glow-up record is reread and passed through GlowUp.finish before it is
                    // saved.
                    cardRecords.saveGlowUp(open.userId, open.petId, GlowUp
                        .finish(cardRecords.glowUp(open.userId, open.petId)))
                }
                ShareCard.Kind.STREAK -> {
                    // A streak card without a milestone updates no record.
                    open.milestone?.let { ms ->
                        cardRecords.saveStreak(open.userId, open.couple.id, StreakCard.finish(cardRecords.streak(open.userId, open.couple.id), ms))
                    }
                }
                ShareCard.Kind.GREMLIN -> {} // no record
            }
        }
        // The revision bump makes base rerun, so offers are recomputed from the updated records or
        // seed.
        _cardRevision.value += 1
    }

    /**
     * Finishes [offer] without sharing. Gremlin offers are ignored, and so is a
     * [coupleId] that is not the current couple.
     */
    fun dismissOffer(
        offer: CardOffer,
        coupleId: String? = null,
    ) {
        val couple = pairing.value.couple ?: return
        // Gremlin offers and offers for a couple that is no longer current are left as they are.
        if (offer is CardOffer.Gremlin) return
        if (coupleId != null && couple.id != coupleId) return
        val days = (offer as? CardOffer.Streak)?.days
        // Builds a throwaway OpenCard from the live couple, so that dismissing shares finish's
        // record logic with sharing.
        finish(OpenCard(offer.kind, couple, couple.me.id, couple.myPet.id, days, null, seeded = _seed.value != null))
    }

    /** The home screen came to or left the front. */
    fun homeShowing(showing: Boolean) {
        // Repeated calls with the same value do nothing.
        if (homeShown == showing) return
        homeShown = showing
        // Coming to the front bumps the revision, so base reruns and sights the offers now in
        // force.
        if (showing) _cardRevision.value += 1
    }

    /** Closes the open card unless it belongs to [bond]. */
    fun keepCardFor(bond: String) {
        val open = _openCard.value ?: return
        // A card opened with no bond is closed by any call.
        if (open.bond != bond) _openCard.value = null
    }

    /** Live reactions folded into ticks — null before the first one. */
    private val ticks: Flow<ReactionTick?> =
        reactions.scan<LiveReaction, ReactionTick?>(null) { last, reaction ->
            ReactionTick(reaction.reaction, (last?.tick ?: 0) + 1)
        }

    /** The newest line, cleared after [LINE_SHOWN_MS]. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val shownLine: Flow<String?> =
        _said.transformLatest { said ->
            emit(said?.line)
            // A cleared Said emits null and starts no timer. A newer Said cancels the pending
            // clear.
            if (said == null) return@transformLatest
            sleep(LINE_SHOWN_MS)
            emit(null)
        }

    /** Forces [seed]'s card offer. */
    fun seedOffer(seed: CardOfferSeed) {
        _seed.value = seed
        // Bumping the revision makes base recompute the state with the seeded couple and the
        // seeded offer.
        _cardRevision.value += 1
    }

    /** Closes the open card and clears the seed. */
    fun resetCards() {
        _openCard.value = null
        _seed.value = null
        _cardRevision.value += 1
    }

    /** With a seed: a hatched pet with the seed's glow, and a 7-day streak for STREAK. */
    private fun seeded(
        couple: CoupleState,
        now: Instant,
    ): CoupleState {
        // Without a seed the real couple is used unchanged.
        val seed = _seed.value ?: return couple
        val glow =
            when (seed) {
                // The pet is made hatched with the glow picked per seed and stamped at now. Only
                // STREAK also sets the streak to 7 days.
                CardOfferSeed.GREMLIN -> 5.0

                CardOfferSeed.GLOWUP, CardOfferSeed.STREAK -> 95.0
            }
        return couple.copy(
            myPet = couple.myPet.copy(phase = PetPhase.HATCHED, glow = glow, glowAt = now),
            streak = if (seed == CardOfferSeed.STREAK) couple.streak.copy(days = 7) else couple.streak,
        )
    }

    /** The home state with the latest tick, shown line, reveal and season. */
    val states: Flow<HomeState?> = combine(base, ticks, shownLine, _unwrapped, seasonFlow) { s, tick, line, unwrapped, season ->
            // An unwrapped adventure stays the reveal; otherwise only an unseen one shows.
            val reveal = unwrapped ?: s?.reveal?.takeIf { !seen.contains(it.id) }
            // A null base state stays null, whatever the other sources hold.
            s?.copy(line = line, reaction = tick, reveal = reveal, revealUnwrapped = unwrapped != null, season = season)
        }

    fun unwrap() {
        val couple = pairing.value.couple ?: return
        // Uses the reveal that state computes, which is still set for an adventure already marked
        // seen.
        val adventure = state(couple).reveal ?: return
        // Only one adventure can be unwrapped at a time. keep clears it.
        if (_unwrapped.value != null) return
        // Marking it seen first means that once keep clears it, states no longer shows it as the
        // reveal.
        seen.add(adventure.id)
        _unwrapped.value = adventure
        onUnwrap(adventure.id)
    }

    fun keep() {
        // Hands the reveal back to state's reveal, filtered by seen in states.
        _unwrapped.value = null
    }

    class CuddleSceneUi(
        val mine: PetLook,
        val theirs: PetLook,
        val coupleId: String,
    ) {
        @Volatile
        var entered: Boolean = false
    }

    // A snapshot taken when a card opens. finish uses its userId, petId and couple id to find the
    // records to update.
    class OpenCard(
        val kind: ShareCard.Kind,
        val couple: CoupleState,
        val userId: String,
        val petId: String,
        val milestone: Int?,
        val bond: String?,
        val seeded: Boolean,
    )

    // Private markers telling babyCall which call to build.
    private class Propose(val name: String)

    private object Accept

    private object Drop
}
