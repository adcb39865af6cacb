/*
 * Stages a day scene's keepsake moment and posts it later, on its own, after a random hold.
 * Runner.run first stages the keepsake into the Store if this day key isn't the last queued day
 * and nothing is already pending. It then posts the pending keepsake once its postAfter has passed
 * and the shared Lock is free. The returned Outcome decides whether the keepsake is cleared,
 * rescheduled once, or kept. The Store carries the pending keepsake and the queued day between
 * runs, and MemoryStore keeps them only in memory.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.CoupleMoment
import com.selmelio.core.model.EpochSecondsSerializer
import java.time.Instant
import java.time.ZoneId
import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * A day's keepsake is a moment without a composer: the scene writes it into its own journey
 * ([DayScene.keepsake]), and it's queued here and posted later, on its own.
 */
object DayKeepsake {
    /** How long the post is held after the scene is written: somewhere between an hour and twelve. */
    const val MIN_DELAY = 60 * 60L
    const val MAX_DELAY = 12 * 60 * 60L

    /** How far before the keepsake's day a day moment may be dated and still settle a too-soon
     *  rejection for good. */
    const val PARTNER_MARGIN = 12 * 60 * 60L

    /** Delay before the one retry after a post is rejected as too soon. */
    const val RETRY_DELAY = 12 * 60 * 60L

    /**
     * Random.nextLong excludes its upper bound, so the +1 makes MAX_DELAY reachable, giving a
     * delay of 3600 to 43200 seconds inclusive.
     */
    fun randomDelay(random: Random): Long = random.nextLong(MIN_DELAY, MAX_DELAY + 1)

    /** A keepsake held back for posting. [postAfter] is wall-clock time: every run just checks
     *  whether it has passed. */
    @Serializable
    data class Pending(
        val moment: CoupleMoment,
        val dayKey: String,
        @Serializable(with = EpochSecondsSerializer::class) val queuedAt: Instant,
        @Serializable(with = EpochSecondsSerializer::class) val postAfter: Instant,
        /** Whether the one retry has already been spent. A second rejection drops the keepsake. */
        val retried: Boolean = false,
    )

    /** What happened to a posting attempt, so the runner knows whether to let it go or retry. */
    enum class Outcome {
        /** Posted — done. */
        POSTED,

        /** Rejected as too soon. */
        TOO_SOON,

        /** Nothing wrong with it; try again on a later run. */
        RETRYABLE,

        /** Failed for good, so it's dropped rather than retried. */
        FAILED,
    }

    /**
     * Where the pending keepsake and the last queued day live between runs.
     */
    interface Store {
        /**
         * Compared against the incoming dayKey so that each day's keepsake is staged at most once.
         */
        var queuedDay: String?
        fun loadPending(): Pending?
        fun savePending(pending: Pending)
        fun clearPending()
    }

    class MemoryStore : Store {
        override var queuedDay: String? = null
        private var pending: Pending? = null
        override fun loadPending(): Pending? = pending
        override fun savePending(pending: Pending) {
            this.pending = pending
        }

        override fun clearPending() {
            pending = null
        }
    }

    /**
     * One posting in flight at a time, across every runner sharing this lock.
     */
    class Lock {
        /**
         * Volatile so a runner on another thread sees a flag that was set or cleared elsewhere.
         */
        @Volatile
        var held: Boolean = false
    }

    /**
     * Turns each open into at most: stage the scene's keepsake if there's one and nothing's
     * already staged; then post it if its hour has come.
     */
    class Runner(
        private val store: Store,
        /** Shared by every runner. */
        private val lock: Lock,
        private val now: () -> Instant,
        private val delay: () -> Long,
        private val zone: ZoneId = ZoneId.systemDefault(),
        private val post: suspend (CoupleMoment) -> Outcome,
    ) {
        suspend fun run(scene: DayScene?, dayKey: String, dayMomentDates: List<Instant>) {
            if (store.queuedDay != dayKey) {
                val keepsake = scene?.keepsake
                // The day counts as queued only once its keepsake is actually staged.
                if (keepsake != null && store.loadPending() == null) {
                    // One reading of the clock serves as queuedAt and as the base that the random
                    // delay is added to.
                    val current = now()
                    store.savePending(Pending(keepsake, dayKey, current, current.plusSeconds(delay())))
                    store.queuedDay = dayKey
                }
            }
            // Reloads so that a keepsake staged just above, or on an earlier run, is picked up;
            // with nothing pending the run ends here.
            val pending = store.loadPending() ?: return
            // Both the lock and the hold time are checked before anything is posted, so an early
            // or overlapping run leaves the pending keepsake untouched.
            if (now() < pending.postAfter) return
            synchronized(lock) {
                if (lock.held) return
                lock.held = true
            }
            try {
                when (post(pending.moment)) {
                    Outcome.POSTED,
                    Outcome.FAILED,
                    -> store.clearPending()
                    Outcome.TOO_SOON -> {
                        // If no date comes back for the key, settled is false and the keepsake
                        // gets its retry.
                        val day = GregorianDay.date(pending.dayKey, zone)
                        // A day moment dated no earlier than the margin before this day means the
                        // rejection won't change, so the keepsake is dropped; otherwise it gets
                        // one retry.
                        val settled = day != null && dayMomentDates.any {
                            // If the day's instant is D, a day moment dated D minus 6 hours counts
                            // as settling, while one dated D minus 13 hours does not.
                            it >= day.minusSeconds(PARTNER_MARGIN)
                        }
                        // Because retried is set on the only reschedule, a second too-soon
                        // rejection always clears the keepsake.
                        if (pending.retried || settled) store.clearPending()
                        else store.savePending(
                            pending.copy(postAfter = now().plusSeconds(RETRY_DELAY), retried = true),
                        )
                    }
                    // Kept for the next open.
                    Outcome.RETRYABLE -> Unit
                }
            } finally {
                // Released in finally so that a post that throws doesn't leave every later run
                // returning early at the lock check.
                lock.held = false
            }
        }
    }
}
