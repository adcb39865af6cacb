/*
 * Drives a periodic refresh; the wait comes first, so the first call lands five seconds after
 * start.
 */
package com.selmelio.app.pair

import kotlinx.coroutines.delay

/** The refresh heartbeat: calls [onRefresh] every 5 seconds until the calling coroutine is
 * cancelled.
 */
suspend fun pairScreenRefresh(onRefresh: () -> Unit) {
    while (true) {
        delay(5000)
        onRefresh()
    }
}
