/*
 * Schedules and cancels the widget refresh worker under three unique-work names, all requiring a
 * network: a partner-only one-off that always replaces, a general one-off that is kept or replaced
 * depending on retry state, and a 30-minute periodic job. A process-wide flag lets the foreground
 * hook attach once, after which every lifecycle start requests a general refresh.
 */
@file:JvmName("WidgetRefreshWorkerKt")

package com.selmelio.app.widget

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Input key marking a partner-only refresh. */
const val PARTNER_ONLY: String = "partnerOnly"

/** WorkManager unique-work names for the widget refresh. */
const val WIDGET_PARTNER_WORK: String = "selmelio.widget.refresh.partner"
const val WIDGET_PERIODIC_WORK: String = "selmelio.widget.periodic"
const val WIDGET_REFRESH_WORK: String = "selmelio.widget.refresh"

// Guards against registering the foreground/lifecycle hook twice for the same process.
private var widgetForegroundAttached = false

/**
 * Only partner-only requests carry input data, and the worker reads a missing key as false.
 */
fun widgetRefreshRequest(partnerOnly: Boolean): OneTimeWorkRequest =
    OneTimeWorkRequestBuilder<WidgetRefreshWorker>()
        .setConstraints(connected)
        .apply { if (partnerOnly) setInputData(workDataOf(PARTNER_ONLY to true)) }
        .build()

private val connected = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

/** Request an immediate refresh when online; WorkManager queues it if we are offline. */
fun refreshWidgetNow(context: Context, partnerOnly: Boolean = false) {
    val request = widgetRefreshRequest(partnerOnly)
    // Partner-only work uses its own name, so it never replaces or blocks the general refresh.
    if (partnerOnly) {
        // Always replace a pending partner-only request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WIDGET_PARTNER_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
        return
    }

    val applicationContext = context.applicationContext
    // The general path runs inside WidgetWorkerDeps.serial because it blocks on the work-info
    // query below. The application context is captured so the task holds no shorter-lived context.
    WidgetWorkerDeps.serial.execute {
        // getInstance throws when WorkManager is not initialized, and the request is then dropped
        // silently.
        val manager = try {
            WorkManager.getInstance(applicationContext)
        } catch (_: Throwable) {
            return@execute
        }
        // Replace a queued request that has already been attempted; otherwise keep the queued one.
        val policy = try {
            // For example, a general refresh that failed once sits ENQUEUED with runAttemptCount 1
            // while it waits out its retry backoff, so this fresh request replaces it. A request
            // that has never run, or one that is RUNNING, is kept and this one is discarded.
            manager.getWorkInfosForUniqueWork(WIDGET_REFRESH_WORK)
                .get()
                .filterNot { it.state.isFinished }
                .any { info ->
                    info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0
                }
                .let { retryPending ->
                    if (retryPending) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
                }
        } catch (_: Throwable) {
            // If the query fails, keep any queued request.
            ExistingWorkPolicy.KEEP
        }
        // Enqueue errors are swallowed so no caller, including the lifecycle observer, sees one.
        try {
            manager.enqueueUniqueWork(WIDGET_REFRESH_WORK, policy, request)
        } catch (_: Throwable) {
        }
    }
}

/** Schedule a periodic refresh so the widget updates even with the app closed. */
fun schedulePeriodicWidgetRefresh(context: Context) {
    // KEEP below means repeated calls leave an existing 30-minute schedule and its timing
    // untouched.
    val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(
        30,
        TimeUnit.MINUTES,
    ).setConstraints(connected).build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WIDGET_PERIODIC_WORK,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
    )
}

/** Cancels the periodic refresh and any pending one-off refreshes. */
fun cancelPeriodicWidgetRefresh(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(WIDGET_PERIODIC_WORK)
    WorkManager.getInstance(context).cancelUniqueWork(WIDGET_REFRESH_WORK)
    WorkManager.getInstance(context).cancelUniqueWork(WIDGET_PARTNER_WORK)
}

/** Refresh the widget every time the app comes to the foreground. */
fun attachWidgetForeground(context: Context) {
    // Only the flag check and set are locked, so a second caller returns before adding another
    // observer.
    synchronized(WidgetRefreshWorker::class.java) {
        if (widgetForegroundAttached) return
        widgetForegroundAttached = true
    }
    observeWidgetForeground(context, ProcessLifecycleOwner.get().lifecycle)
}

internal fun observeWidgetForeground(context: Context, lifecycle: Lifecycle) {
    val appContext = context.applicationContext
    lifecycle.addObserver(
        object : DefaultLifecycleObserver {
            // Fires on each move to STARTED, and at once if the lifecycle is already started when
            // the observer is added, so attaching while in the foreground refreshes immediately.
            override fun onStart(owner: LifecycleOwner) {
                try {
                    refreshWidgetNow(appContext)
                } catch (_: Throwable) {
                }
            }
        },
    )
}
