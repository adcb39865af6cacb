/*
 * Declares what the nearby surface saves. SideBySideHost reads enabled when it is built and writes
 * it in setEnabled. Play times are stored per couple id.
 */
package com.selmelio.app.nearby

import com.selmelio.core.rules.SideBySideCuddle
import java.time.Instant

/**
 * State the nearby surface persists: the toggle, when a couple last played, and the cuddle record.
 */
interface SideBySideStore {
    var enabled: Boolean

    fun lastPlayed(coupleId: String): Instant?

    fun markPlayed(
        coupleId: String,
        at: Instant,
    )

    fun record(): SideBySideCuddle.Record?

    fun write(record: SideBySideCuddle.Record)
}
