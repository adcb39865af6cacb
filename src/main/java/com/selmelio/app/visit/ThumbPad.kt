/*
 * Keeps the local and partner touch points under one lock and republishes an immutable ThumbUi
 * snapshot to the StateFlow after every change. A touch starts a self-rescheduling tick that sends
 * the current point at most once per SEND_INTERVAL_MS until lift or reset cancels it. In follow
 * mode each tick copies the partner's point. Partner points expire PARTNER_TIMEOUT_MS after their
 * last update. Every mutation ends in publish, which also counts entries into the together zone.
 */
package com.selmelio.app.visit

import com.selmelio.core.api.LiveConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared state of the two-thumb pad: the local touch, the partner's touch, together-moments
 * and kisses. Getting the two touches within [TOGETHER] of each other counts as "together".
 *
 * Time and scheduling are injected ([clock], [wall], [ThumbScheduler]), so the logic itself
 * has no platform dependencies.
 */
class ThumbPad(
    private val sendTouch: (x: Double, y: Double) -> Boolean,
    private val sendTouchEnd: () -> Boolean,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val scheduler: ThumbScheduler,
    private val wall: () -> Long = { System.currentTimeMillis() },
) {

    // Guards every field below; scheduler callbacks take it again before touching state.
    private val lock = Any()

    // local touch (stage coords), partner's touch, and follow mode
    private var mine: Point? = null
    private var partner: Point? = null
    private var follows: Boolean = false

    // togetherness
    private var togetherTicks = 0
    private var wasTogether = false

    // kisses
    private var kisses = 0
    private var kissedAt: Long? = null

    // timers + send loop
    private var hider: Cancellable? = null
    private var loop: Cancellable? = null
    private var looping = false
    private var lastSentAt: Long? = null

    private val _state = MutableStateFlow(ThumbUi())
    val state: StateFlow<ThumbUi> = _state

    /** Local thumb moves onto the pad. [following] = locked onto the partner; otherwise roves freely. */
    fun touch(x: Double, y: Double, following: Boolean = false) {
        val wasLooping: Boolean
        synchronized(lock) {
            // Map onto the shared stage's wire coordinates.
            var point = Point(LiveConnection.wire(x), LiveConnection.wire(y))
            follows = following
            // The partner's point replaces the mapped one, and the mapped point is kept when no
            // partner is shown.
            if (following) point = partner ?: point
            mine = point
            publish()
            // wasLooping is read inside the lock, so only the first touch of a contact starts
            // tick(); later touches just move the point the running loop sends.
            wasLooping = looping
            looping = true
        }
        // start the ~10 pps loop once per contact
        if (!wasLooping) tick()
    }

    /** Lift the local thumb off the pad. */
    fun lift() {
        val wasOn: Boolean
        synchronized(lock) {
            loop?.cancel(); loop = null; looping = false; follows = false
            wasOn = mine != null
            mine = null
            publish()
        }
        // sendTouchEnd runs outside the lock and only when a thumb was down, so a second lift
        // sends nothing.
        if (wasOn) sendTouchEnd()
    }

    /** Partner reported a move — show them; they auto-hide if they stop moving. */
    fun partnerTouched(x: Double, y: Double) {
        synchronized(lock) {
            partner = Point(x, y)
            hider?.cancel()
            // Each partner move cancels and restarts the hide timer, so the partner vanishes only
            // after PARTNER_TIMEOUT_MS with no moves.
            hider = scheduler.after(PARTNER_TIMEOUT_MS) {
                synchronized(lock) { hider = null; partner = null; publish() }
            }
            publish()
        }
    }

    /** Partner lifted off the pad. */
    fun partnerLifted() {
        synchronized(lock) { hider?.cancel(); hider = null; partner = null; publish() }
    }

    /** A kiss landed — count it and stamp when it happened. */
    fun kissed() {
        synchronized(lock) { kisses++; kissedAt = wall(); publish() }
    }

    /** Clear the transient state; the kiss and together counts are kept. */
    fun reset() {
        synchronized(lock) {
            loop?.cancel(); hider?.cancel()
            loop = null; hider = null; looping = false; follows = false
            mine = null; partner = null; kissedAt = null; publish()
        }
    }

    /** The repeating ~10 pps send: re-transmit the current point while a thumb is on the pad. */
    private fun tick() {
        val toSend: Point?
        synchronized(lock) {
            // A lift or reset before this fires leaves looping false or mine null, so the chain
            // ends here without rescheduling.
            if (!looping || mine == null) { looping = false; return }
            if (follows) partner?.let { mine = it; publish() }
            val now = clock()
            val last = lastSentAt
            // With a 100 ms interval, a send at 1000 and now = 1040 give a delay of 60 and no
            // send. At 1100 or later the point is sent, lastSentAt is stamped and the wait is the
            // full 100. lastSentAt survives lift, so a quick new contact waits out the remainder.
            val delay = if (last != null && now - last < SEND_INTERVAL_MS) (SEND_INTERVAL_MS - (now - last)) else SEND_INTERVAL_MS
            toSend = if (last == null || now - last >= SEND_INTERVAL_MS) { lastSentAt = now; mine } else null
            loop = scheduler.after(delay) { tick() }
        }
        // Sending outside the lock keeps a slow sendTouch from blocking touch or partner updates.
        toSend?.let { sendTouch(it.x, it.y) }
    }

    private fun publish() {
        val cur = ThumbUi(mine = mine, partner = partner, togetherTicks = togetherTicks, kisses = kisses, kissedAtMs = kissedAt)
        // Count one "together moment" per crossing into the together zone.
        val nowTogether = cur.together
        // Only the false-to-true transition counts, so staying together adds one tick and leaving
        // then returning adds another.
        if (nowTogether && !wasTogether) togetherTicks++
        wasTogether = nowTogether
        // cur was built before the increment, so the snapshot is copied with the updated count.
        _state.value = cur.copy(togetherTicks = togetherTicks)
    }

    companion object {
        const val SEND_INTERVAL_MS = 100L   // ~10 pps during an active contact
        const val PARTNER_TIMEOUT_MS = 1_000L
        const val AUTO_LIFT_MS = 8_000L
        const val TOGETHER = 0.08
    }
}
