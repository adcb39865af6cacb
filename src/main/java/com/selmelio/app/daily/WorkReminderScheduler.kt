/*
 * Schedules reminders as uniquely named one-shot PlanReminderWorker jobs carrying the body text;
 * cancel uses the same unique name, and scheduled() rebuilds pending names from work tags.
 */
package com.selmelio.app.daily

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Plan reminders as one-shot WorkManager requests.
 */
internal class WorkReminderScheduler(private val context: Context) : ReminderScheduler {

    private val work get() = WorkManager.getInstance(context)

    /**
     * Negative delays clamp to zero, so Duration.ofMinutes(-5) becomes 0 ms and the reminder runs
     * at once.
     */
    override fun enqueue(name: String, delay: Duration, body: String) {
        val request = OneTimeWorkRequestBuilder<PlanReminderWorker>()
            .setInitialDelay(delay.toMillis().coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf("body" to body))
            // The shared "plan-" tag lets [scheduled] find pending reminders;
            // the name tag tells them apart.
            .addTag("plan-")
            .addTag(name)
            .build()
        // REPLACE so the newest schedule for a name wins.
        work.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
    }

    override fun cancel(name: String) {
        work.cancelUniqueWork(name)
    }

    /**
     * Blocks until WorkManager answers; of unfinished work it returns only tags starting with
     * "plan-" other than the bare shared tag, so a name without that prefix is never listed.
     */
    override fun scheduled(): Set<String> =
        work.getWorkInfosByTag("plan-").get()
            .filterNot { it.state.isFinished || it.state == WorkInfo.State.CANCELLED }
            .flatMap { info -> info.tags.filter { it.startsWith("plan-") && it != "plan-" } }
            .toSet()
}
