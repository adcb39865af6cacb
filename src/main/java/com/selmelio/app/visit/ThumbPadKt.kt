/*
 * Adapts ThumbScheduler to coroutines: each delayed block runs as a job in scope, and the handle
 * cancels that job.
 */
@file:JvmName("ThumbPadKt")

package com.selmelio.app.visit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A coroutine-backed scheduler bound to [scope]. */
fun coroutineThumbScheduler(scope: CoroutineScope): ThumbScheduler = object : ThumbScheduler {
    override fun after(ms: Long, block: () -> Unit): Cancellable {
        val job = scope.launch { delay(ms); block() }
        return Cancellable { job.cancel() }
    }
}
