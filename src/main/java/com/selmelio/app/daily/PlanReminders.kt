/*
 * Keeps one device reminder per upcoming countdown. reschedule replaces the whole set from the
 * current countdowns, cancelling reminders whose plan is gone, and clear cancels them all.
 */
package com.selmelio.app.daily

import com.selmelio.core.rules.Countdown
import java.time.Duration
import java.time.Instant

/**
 * Plan reminders on top of a [ReminderScheduler]. Each countdown gets a reminder named
 * "plan-" plus its id, due at the countdown's date, whose body is the countdown's emoji and title.
 */
class PlanReminders(
    private val scheduler: ReminderScheduler,
    private val now: () -> Instant = { Instant.now() },
) {
    /** Schedule a reminder for every countdown still ahead, and cancel the rest. */
    fun reschedule(countdowns: List<Countdown>) {
        val at = now()
        val wanted = countdowns.filter { it.date.isAfter(at) }.associateBy { NAME_PREFIX + it.id }
        for (name in scheduler.scheduled()) {
            if (name !in wanted) scheduler.cancel(name)
        }
        for ((name, countdown) in wanted) {
            scheduler.enqueue(name, Duration.between(at, countdown.date), "${countdown.emoji} ${countdown.title}".trim())
        }
    }

    /** Cancel every plan reminder. */
    fun clear() {
        scheduler.scheduled().forEach(scheduler::cancel)
    }

    private companion object {
        const val NAME_PREFIX = "plan-"
    }
}
