/*
 * Tracks which couple's cuddle window was last drawn, under the instance lock, so repeated notices
 * inside that window skip the redraw.
 */
package com.selmelio.app.widget

import com.selmelio.core.rules.SideBySideCuddle
import java.time.Instant

/**
 * Arms the tick on every notice and forces at most one redraw per fresh
 * cuddle window, keyed by the couple id and the window's end.
 */
internal class CuddleRedraw(
    private val arm: (Instant) -> Unit,
    private val redraw: () -> Unit,
) {
    private var drawnCouple: String? = null
    private var drawnUntil: Instant? = null

    @Synchronized
    fun noticed(record: SideBySideCuddle.Record?, now: Instant) {
        // Failures in arm() are swallowed so they can't stop the redraw below.
        runCatching { arm(now) }
        if (record == null) return
        // Records without a fresh window neither redraw nor get tracked.
        val until = SideBySideCuddle.freshUntil(record.at) ?: return
        // If couple A was drawn until 10:05, a notice for A at 10:03 skips the redraw but moves
        // the end to the new window, while a notice for B redraws at once.
        val armedUntil = drawnUntil?.takeIf { drawnCouple == record.coupleId }
        if (armedUntil == null || now >= armedUntil) {
            // A failed redraw leaves the window untracked, so the next notice tries again.
            if (runCatching { redraw() }.isFailure) return
        }
        drawnUntil = until
        drawnCouple = record.coupleId
    }
}
