/*
 * Immutable snapshot of the calendar, replaced whole through copy on each change.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.VibeEntry

internal data class MoodCalendarUi(
    val entries: List<VibeEntry> = emptyList(),
    val exhausted: Boolean = false,
    val loading: Boolean = false,
    // Set when the opening page failed while no entries were held.
    val failed: Boolean = false,
) {
    /**
     * Prints only the entry count, never the entries themselves.
     */
    override fun toString(): String =
        "MoodCalendarUi(entries=" + entries.size + ", exhausted=" + exhausted + ", loading=" + loading +
            ", failed=" + failed + ")"
}
