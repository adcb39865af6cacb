/*
 * Builds rows in two passes. The first pass folds sorted items into day buckets of groups. The
 * second pass walks days and groups in reverse, writing a header before each day's groups. Callers
 * can then pass the result through `bottomUp`, which moves each header after its groups.
 */
package com.selmelio.app.chat

import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.GestureKind
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Folds the delivered stream into flat chat rows, newest day first. We fold oldest→newest
 * then emit newest-first so each day separator still reads above its gestures. Consecutive
 * same-sender gestures that land within ten seconds of each other merge into a group; a
 * sender flip, a longer pause, a note or a gesture without a kind starts a new one. A day
 * break closes any run.
 */
internal object ChatRows {
    /** Index of the group row holding [eventId], or null if no row holds it. */
    fun indexOf(rows: List<ChatRow>, eventId: String): Int? =
        rows.indexOfFirst { row -> row is ChatRow.Group && row.group.items.any { it.event.id == eventId } }
            .takeIf { it >= 0 }

    /** [history] is newest-first; [zone] decides which day each gesture falls on. */
    fun rows(history: List<GestureEvent>, myId: String, zone: ZoneId, today: LocalDate): List<ChatRow> {
        // Because the list is reversed before the stable sort, items with equal timestamps end up
        // in oldest-first order.
        val items = history.asReversed()
            .sortedBy { it.createdAt } // stable: equal times keep arrival order
            .map { ChatItem(it, it.fromId == myId) }
        data class Day(val start: LocalDate, val groups: MutableList<ChatGroup>)
        val days = mutableListOf<Day>()
        var current = mutableListOf<ChatItem>()
        fun flush() {
            /**
             * `days.last()` is always valid here, because the first item adds a day before any run
             * can start.
             */
            if (current.isNotEmpty()) days.last().groups.add(ChatGroup(current))
            current = mutableListOf()
        }
        for (item in items) {
            val day = item.event.createdAt.atZone(zone).toLocalDate()
            // For the first item, `lastOrNull()` is null, so a day is always opened.
            if (day != days.lastOrNull()?.start) {
                flush()
                days.add(Day(day, mutableListOf()))
            }
            val last = current.lastOrNull()
            // The gap is measured from the run's last item, not its first. Mine at 12:00:00,
            // 12:00:08 and 12:00:17 form one group. A fourth at 12:00:30 is 13 s after 12:00:17,
            // so it starts a new group.
            if (last != null && joins(last, item)) current.add(item) else { flush(); current = mutableListOf(item) }
        }
        // Emits the trailing run, which no later day change or break would flush.
        flush()

        val out = mutableListOf<ChatRow>()
        // Days [D1(a,b), D2(c)] become D2-header, c, D1-header, b, a.
        for (day in days.asReversed()) {
            out.add(ChatRow.Day(day.start, dayLabel(day.start, today)))
            for (group in day.groups.asReversed()) out.add(ChatRow.Group(group))
        }
        return out
    }

    /** Reorders rows so that each day header is emitted after its own groups instead of before them. */
    fun bottomUp(rows: List<ChatRow>): List<ChatRow> {
        val out = ArrayList<ChatRow>(rows.size)
        var pendingDay: ChatRow.Day? = null
        for (row in rows) {
            when (row) {
                is ChatRow.Day -> {
                    // Example: [Day2, g1, g2, Day1, g3] becomes [g1, g2, Day2, g3, Day1]. Group
                    // rows before any header pass through unchanged.
                    pendingDay?.let { out.add(it) } // close the previous (newer) day first
                    pendingDay = row
                }
                is ChatRow.Group -> out.add(row)
            }
        }
        pendingDay?.let { out.add(it) } // the oldest day's header closes the conversation
        return out
    }

    private fun joins(last: ChatItem, item: ChatItem): Boolean {
        // A gesture with no kind never joins a neighbour on either side.
        val k1 = last.event.kind ?: return false
        val k2 = item.event.kind ?: return false
        // A note is a standalone message: it never merges into a group.
        if (k1 == GestureKind.NOTE || k2 == GestureKind.NOTE) return false
        return last.isMine == item.isMine &&
            secondsBetween(last.event.createdAt, item.event.createdAt) <= 10.0
    }

    /**
     * Millisecond precision. Items arrive sorted by time, so this is never negative here.
     */
    private fun secondsBetween(a: Instant, b: Instant): Double =
        (b.toEpochMilli() - a.toEpochMilli()).toDouble() / 1000.0

    /**
     * Only exact matches give Today or Yesterday. Future days and anything older fall through to
     * Date, which records only whether the year matches today's.
     */
    fun dayLabel(day: LocalDate, today: LocalDate): DayLabel = when (day) {
        today -> DayLabel.Today
        today.minusDays(1) -> DayLabel.Yesterday
        else -> DayLabel.Date(day.year == today.year)
    }

    /** A group is centered when its first gesture is a hug, vibe, question, thumb kiss, game, letter or couple moment. */
    fun isCentered(group: ChatGroup): Boolean = with(group.first.event) {
        // Only the first gesture is inspected, so later gestures in the group never change the
        // result.
        isHug || isVibe || questionDay != null || isThumbKiss || gameId != null || letterId != null || isCoupleMoment
    }
}
