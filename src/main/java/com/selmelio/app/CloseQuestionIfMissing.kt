/*
 * Keeps the panel state in step with whether a question exists, in one direction.
 */
package com.selmelio.app

import androidx.compose.runtime.MutableState

/** Closes the question panel when there is no question. */
internal suspend fun closeQuestionIfMissing(hasQuestion: Boolean, questionOpen: MutableState<Boolean>) {
    // This never reopens the panel when a question comes back.
    if (!hasQuestion) questionOpen.value = false
}
