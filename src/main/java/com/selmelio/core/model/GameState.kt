/*
 * Holds one two-player mini-game session as an immutable, serializable snapshot, along with
 * queries that work out what a player sees at a given server-clock time. Every time-dependent
 * query takes the caller's server time and reads only stored fields, so the same snapshot and time
 * always give the same answer. Snap snacks and Copycat pads are regenerated from the seed through
 * SnackSchedule and CopycatSequence rather than sent on the wire. Encoding and decoding go through
 * GameStateSerializer, which the companion also exposes.
 */
package com.selmelio.core.model

import kotlin.math.ceil
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The state of one mini-game session, read by both players. Timestamps are server-clock ms.
 * Derived presentation (balloon progress, snack reach) is computed from server time plus
 * these fields, never stored.
 */
@Serializable(with = GameStateSerializer::class)
data class GameState(
    val gameId: String,
    val phase: Phase,
    val invitedBy: String = "",
    val expiresAt: Double? = null,     // invited timeout (server-clock)
    val startsAt: Double? = null,      // countdown end (server-clock)
    val endsAt: Double? = null,        // round cap (SelmeLio)
    val bops: Int = 0,                 // SelmeLio successes
    val drops: Int = 0,                // SelmeLio misses
    val scores: Map<String, Int> = emptyMap(),
    val balloon: Balloon? = null,      // SelmeLio: current balloon in flight
    val seed: Long? = null,            // Snap schedule + Copycat pad-sequence seed
    val claimed: Map<String, String>? = null,  // Memory: board index (as string key) -> claimer
    val copycat: Copycat? = null,      // Copycat: round / pad-turn / input-window state
    val reason: Reason? = null,
    // Raw wire tokens for phase/reason.
    internal val phaseRaw: String? = null,
    internal val reasonRaw: String? = null,
) {
    /** The session-lifecycle phase; [raw] is its wire token. */
    enum class Phase(val raw: String) {
        INVITED("invited"), COUNTDOWN("countdown"), PLAYING("playing"), OVER("over"),
        UNKNOWN("unknown");
    }

    /** Why a finished game ended; [raw] is its wire token. */
    enum class Reason(val raw: String) {
        FINISHED("finished"), EXPIRED("expired"), QUIT("quit"), LEFT("left"),
        UNKNOWN("unknown");
    }

    /** The game, resolved from [gameId] via [GameId.fromRaw]. */
    val game: GameId? get() = GameId.fromRaw(gameId)

    val isOver: Boolean get() = phase == Phase.OVER

    /** SelmeLio lives left out of 3, floored at 0. */
    val livesLeft: Int get() = maxOf(0, 3 - drops)

    /** 0..1 progress of the in-flight SelmeLio balloon at server time. */
    fun balloonProgress(atServerMs: Double): Double {
        val b = balloon ?: return 0.0
        // A flight with no positive duration would make the division below zero or negative, so it
        // reports no progress instead.
        if (b.arrivesAt <= b.sentAt) return 0.0
        // Example: with sentAt 1000 and arrivesAt 3000, a time of 2500 gives 1500/2000 = 0.75.
        // Times before launch clamp to 0, and times after arrival clamp to 1.
        return ((atServerMs - b.sentAt) / (b.arrivesAt - b.sentAt)).coerceIn(0.0, 1.0)
    }

    /** SelmeLio bop window: from 400ms before to 250ms after the balloon's arrival. */
    fun isBopWindow(atServerMs: Double): Boolean {
        val b = balloon ?: return false
        // Both bounds are inclusive. A balloon arriving at 5000 accepts bops from 4600 through
        // 5250, a span of 650 ms.
        return atServerMs >= b.arrivesAt - 400 && atServerMs <= b.arrivesAt + 250
    }

    // ---- Snap (derived from seed + startsAt) ----
    val snackLanes: List<Int> get() = seed?.let { SnackSchedule.lanes(it) } ?: emptyList()
    /** Snack in reach in this lane at server time [atServerMs], or null. */
    fun snackInReach(lane: Int, atServerMs: Double): Int? {
        val s = seed ?: return null
        // A snack can only be placed once both the seed and the start time are known, so an
        // unseeded or unscheduled game never has a snack in reach.
        val starts = startsAt ?: return null
        return SnackSchedule.snack(lane, atServerMs, s, starts)
    }

    // ---- Copycat (every pad sequence derives from `seed`) ----
    /** The pads for the current round: round + 2, evaluated fresh from (seed, length). */
    val copycatPads: List<CopycatPad>
        get() = seed?.takeIf { game == GameId.COPYCAT }
            ?.let { s -> copycat?.round?.let { CopycatSequence.pads(s, it + 2) } }
            ?: emptyList()
    /** The index and pad currently shown at server time [atServerMs], or null when none is shown. */
    fun copycatShownPad(atServerMs: Double): Pair<Int, CopycatPad>? {
        val c = copycat ?: return null
        // Outside PLAYING, for example during the countdown or after OVER, no pad is shown.
        if (phase != Phase.PLAYING) return null
        // The index needs both showUntil and round. If either is missing, or shownIndex finds no
        // pad at this time, the result is null.
        val idx = CopycatSequence.shownIndex(c.showUntil ?: return null, c.round ?: return null, atServerMs)
            ?: return null
        // copycatPads is empty when the game is not Copycat or has no seed, so getOrNull turns an
        // index with no matching pad into null instead of an exception.
        return idx to (copycatPads.getOrNull(idx) ?: return null)
    }
    /** Whether [me] may tap a Copycat pad: it is their turn and the demo has ended at server
     *  time [atServerMs]. */
    fun canTapPad(me: String, atServerMs: Double): Boolean =
        game == GameId.COPYCAT && phase == Phase.PLAYING &&
            (copycat?.let { it.turnId != null && it.turnId == me } ?: false) &&
            (copycat?.showUntil?.let { atServerMs >= it } ?: false)

    // ---- Memory ----
    fun isClaimed(i: Int): Boolean = claimed?.get(i.toString()) != null

    /** The countdown number (1..3) before [startsAt], or null when not counting. */
    fun countdownNumber(atServerMs: Double): Int? {
        val starts = startsAt ?: return null
        if (atServerMs >= starts) return null
        // Example: with startsAt 10000, a time of 7500 gives ceil(2.5) = 3 and a time of 9999
        // gives 1. Times more than three seconds ahead still show 3.
        return ceil((starts - atServerMs) / 1000.0).toInt().coerceIn(1, 3)
    }

    /** Whole seconds left until a server-clock timestamp, floored at 0; 0 when [target] is null. */
    fun secondsLeft(target: Double?, atServerMs: Double): Int {
        if (target == null) return 0
        // Example: with target 5000 and a time of 3200, ceil(1.8) gives 2. Once the target has
        // passed, the negative result is floored to 0.
        return maxOf(0, ceil((target - atServerMs) / 1000.0).toInt())
    }

    /**
     * sentAt and arrivesAt are server-clock ms that balloonProgress and isBopWindow compare
     * against the caller's time.
     */
    data class Balloon(val from: String, val toId: String, val sentAt: Double, val arrivesAt: Double)

    /** Copycat round state: round, whose turn it is, and the input-window fields. */
    data class Copycat(
        val round: Int? = null,
        val turnId: String? = null,
        val copied: Int? = null,
        val showUntil: Double? = null,
    )

    /** The plugin gives this companion serializer(), which returns [GameStateSerializer]. */
    companion object
}
