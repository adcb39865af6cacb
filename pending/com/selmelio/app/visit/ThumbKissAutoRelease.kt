/*
 * Suspends for a fixed ceiling, then hands the job and lift states it was given to letGo, ending a
 * hold that nobody lifted.
 */
package com.selmelio.app.visit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Delay before the automatic release, in milliseconds (8 seconds).
private const val THUMB_KISS_SAFETY_CEILING_MS = 8000L

/** Safety timer: lets go automatically once the delay has passed. */
internal suspend fun thumbKissAutoRelease(autoDelegate: MutableState<Job?>, liftDelegate: State<() -> Unit>) {
    // If the coroutine is cancelled during this delay, letGo is never reached.
    delay(THUMB_KISS_SAFETY_CEILING_MS)
    letGo(autoDelegate, liftDelegate)
}
