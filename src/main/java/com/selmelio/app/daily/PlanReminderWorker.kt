/*
 * Posts one plan reminder when its WorkManager job comes due. The body text was fixed when the
 * reminder was scheduled; the reminder's own "plan-" tag becomes the notification tag, so a
 * rescheduled reminder for the same plan replaces the earlier notification.
 */
package com.selmelio.app.daily

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.selmelio.app.home.Tab
import com.selmelio.app.push.PushChannel
import com.selmelio.app.push.PushMapper
import com.selmelio.app.push.PushNotice
import com.selmelio.app.push.PushNotifier

/**
 * Shows the reminder scheduled by [WorkReminderScheduler] as a "plan" notification. A job without
 * a body has nothing to show and ends as success.
 */
class PlanReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val body = inputData.getString("body")?.takeIf { it.isNotBlank() }
            ?: return ListenableWorker.Result.success()
        val tag = tags.firstOrNull { it.startsWith("plan-") && it != "plan-" } ?: "plan-"
        PushNotifier.post(
            applicationContext,
            PushNotice(
                title = null,
                text = body,
                channel = PushMapper.channelFor(EVENT) ?: PushChannel.NUDGES,
                tag = tag,
                group = null,
                silent = false,
                tab = PushMapper.tabFor(EVENT) ?: Tab.Home,
            ),
            EVENT,
        )
        return ListenableWorker.Result.success()
    }

    private companion object {
        const val EVENT = "plan"
    }
}
