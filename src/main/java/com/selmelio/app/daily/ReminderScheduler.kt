/*
 * Contract for one-shot reminders kept by name, so a pending reminder can be listed or cancelled
 * by that name.
 */
package com.selmelio.app.daily

import java.time.Duration

/// Schedules named one-shot reminders after a delay.
interface ReminderScheduler {
    fun enqueue(name: String, delay: Duration, body: String)
    fun scheduled(): Set<String>
    fun cancel(name: String)
}
