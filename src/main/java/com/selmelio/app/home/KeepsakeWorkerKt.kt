/*
 * Enqueues and cancels the keepsake worker as one unique work item, so both functions act on the
 * same queued run through KEEPSAKE_WORK_NAME.
 */
@file:JvmName("KeepsakeWorkerKt")

package com.selmelio.app.home

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.Instant
import java.util.concurrent.TimeUnit

/** Schedules the keepsake worker for [at], replacing any queued run. */
fun scheduleKeepsake(context: Context, at: Instant) {
    // Needs a connected network; the 30-second exponential backoff applies when the worker returns
    // retry.
    val request = OneTimeWorkRequest.Builder(KeepsakeWorker::class.java)
        .setInitialDelay(at.untilMillis(Instant.now()), TimeUnit.MILLISECONDS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // REPLACE cancels any earlier run under this name, so only the latest time stays scheduled.
    WorkManager.getInstance(context).enqueueUniqueWork(KEEPSAKE_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
}

fun cancelKeepsake(context: Context) {
    WorkManager.getInstance(context).cancelUniqueWork(KEEPSAKE_WORK_NAME)
}

const val KEEPSAKE_WORK_NAME = "selmelio.keepsake"
