/*
 * Enqueues the outbox worker as one unique work item that needs a network, so gestures queued
 * while the app is closed or offline go out once a connection is there.
 */
@file:JvmName("OutboxWorkerKt")

package com.selmelio.app.visit

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Schedules [OutboxWorker] to drain the outbox as soon as the device is online. */
fun scheduleOutbox(context: Context) {
    // The 30-second exponential backoff applies when the worker returns retry.
    val request = OneTimeWorkRequest.Builder(OutboxWorker::class.java)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // APPEND_OR_REPLACE runs this request after one that is already running, so an entry queued
    // during a drain still gets its own pass.
    WorkManager.getInstance(context).enqueueUniqueWork(OUTBOX_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
}

const val OUTBOX_WORK_NAME = "selmelio.outbox"
