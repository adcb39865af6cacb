/*
 * Serves as the cleanup result of a Compose DisposableEffect, writing false to the shared
 * question-open state when disposed.
 */
package com.selmelio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Closes the question when the effect leaves composition. */
internal class QuestionOpenDisposable(private val questionOpenState: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        questionOpenState.value = false
    }
}
