/*
 * Picks the heading above a day row: today, yesterday, or a date.
 */
package com.selmelio.app.chat

/** what to say above a day row. */
sealed interface DayLabel {
    data object Today : DayLabel
    data object Yesterday : DayLabel
    data class Date(val sameYear: Boolean) : DayLabel
}
