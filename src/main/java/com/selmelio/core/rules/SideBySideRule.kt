/*
 * Turns a stream of signal readings into one side-by-side event, keeping a single streak in two
 * mutable fields between calls.
 */
package com.selmelio.core.rules

import java.time.Duration
import java.time.Instant

/**
 * Detects "we're side by side": an accepted id is seen at strong signal
 * (>= [THRESHOLD_DBM]) continuously for >= [HOLD_SECONDS]. Weak sightings reset the streak.
 */
class SideBySideRule {
    private var strongSince: Instant? = null
    private var lastStrong: Instant? = null

    fun observe(ids: List<String>, rssi: Int, at: Instant, accepted: Set<String>): Instant? {
        // A reading of 127 or an empty id list leaves the streak untouched.
        if (rssi == 127 || ids.isEmpty()) return null
        // Ids are upper-cased before lookup, so accepted must hold upper-case ids.
        if (ids.none { it.uppercase() in accepted }) return null

        if (rssi < THRESHOLD_DBM) { reset(); return null }

        // Allow tiny drops; a gap longer than HOLD breaks the streak.
        if (lastStrong != null && Duration.between(lastStrong, at) > HOLD) strongSince = null
        lastStrong = at
        if (strongSince == null) strongSince = at

        // The rule fires once per streak: strong readings at 0, 1, 2 and 3 s return the 3 s
        // instant and clear the streak.
        return if (Duration.between(strongSince, at) >= HOLD) {
            reset()
            at
        } else null
    }

    fun reset() { strongSince = null; lastStrong = null }

    companion object {
        const val THRESHOLD_DBM = -65
        const val HOLD_SECONDS = 3.0
        private val HOLD: Duration = Duration.ofSeconds(3)
    }
}
