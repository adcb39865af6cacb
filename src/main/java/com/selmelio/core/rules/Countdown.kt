/*
 * Holds a countdown target and turns it into day counts and display text. Both phrase and short
 * call days with the same instant and zone, so they always agree on which day is today. The
 * optional type, milestone flag, count and unit are carried as data and are not read here.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.PlanDate
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * A date to count down to - a `PlanDate`, or a milestone derived from another date.
 * Pure date math on calendar days.
 */
data class Countdown(
  val id: String,
  val title: String,
  val emoji: String,
  val date: Instant,
  val type: PlanDate.DateType? = null,
  val isMilestone: Boolean = false,
  /** For milestones: how many `unit`s the date marks. */
  val count: Int? = null,
  val unit: CountdownUnit? = null,
) {
  /** Whole calendar days from `from` until the date in `zone` - negative once it has passed. */
  fun days(from: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): Int =
      ChronoUnit.DAYS.between(from.atZone(zone).toLocalDate(), date.atZone(zone).toLocalDate()).toInt()

  /** The countdown line. */
  fun phrase(from: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    // Both instants become local dates before the difference is taken, so 23:00 to 01:00 the next
    // day counts as 1.
    val d = days(from, zone)
    return when (d) {
      0 -> "today!! $emoji $title"
      1 -> "tomorrow: $title $emoji"
      else -> "$d days till $title $emoji"
    }
  }

  /** The short word: "today", "tomorrow", or the bare count ("14 days"). */
  fun short(from: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String =
      when (val d = days(from, zone)) {
        0 -> "today"
        1 -> "tomorrow"
        else -> "$d days"
      }
}
