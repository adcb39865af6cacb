/*
 * Sends the draft to a suspending answer callback and resets the sheet's editing state only when
 * it reports success.
 */
package com.selmelio.app.daily

import android.view.View

import androidx.compose.runtime.MutableState

/**
 * Submits the draft answer; on success it confirms with haptic feedback,
 * leaves edit mode and clears the draft.
 */
internal suspend fun answerQuestionSheet(
    onAnswer: suspend (String) -> Boolean,
    view: View,
    confirmHaptic: Int,
    draft: MutableState<String>,
    editing: MutableState<Boolean>,
) {
    // On false, the draft and edit mode are kept so the user can retry.
    if (onAnswer(draft.value)) {
        @Suppress("DEPRECATION")
        view.performHapticFeedback(confirmHaptic)
        editing.value = false
        draft.value = ""
    }
}
