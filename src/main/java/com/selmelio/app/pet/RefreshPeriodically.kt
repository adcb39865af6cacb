/*
 * Each 15-second gap is measured from the end of a refresh, and a throwing onRefresh ends the
 * loop.
 */
package com.selmelio.app.pet

import kotlinx.coroutines.delay

// Refreshes once right away, then every 15 seconds until cancelled.
suspend fun refreshPeriodically(onRefresh: suspend () -> Unit) {
    onRefresh()
    while (true) {
        delay(15_000)
        onRefresh()
    }
}
