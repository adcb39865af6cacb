/*
 * Groups one calendar day's check-ins into two lists, mine and theirs, and reads each side's
 * latest vibe from the last entry of its list.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeEntry
import java.time.LocalDate

/**
 * One day's vibe check-ins: mine and the partner's.
 */
internal data class VibeDay(
    val day: LocalDate,
    val mine: List<VibeEntry> = emptyList(),
    val theirs: List<VibeEntry> = emptyList(),
) {
    /** Their latest vibe of the day. */
    val theirLast: Vibe? get() = theirs.lastOrNull()?.check?.vibe

    /** My latest vibe of the day. */
    val myLast: Vibe? get() = mine.lastOrNull()?.check?.vibe

    /**
     * True only when neither side checked in.
     */
    val isEmpty get() = mine.isEmpty() && theirs.isEmpty()
}
