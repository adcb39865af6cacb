/*
 * Gives every row a key: day rows use "day-" plus the date's ISO text, and group rows use their
 * first gesture's id.
 */
package com.selmelio.app.chat

import java.time.LocalDate

/** Flat rows of the conversation: day separators and gesture groups. */
internal sealed interface ChatRow {
    val key: String
    data class Day(val start: LocalDate, val label: DayLabel) : ChatRow {
        override val key get() = "day-$start"
    }
    data class Group(val group: ChatGroup) : ChatRow {
        override val key get() = group.id
    }
}
