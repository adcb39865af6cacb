/*
 * Runs a suspend clear callback, closes the sheet when it returns true, then resets the clearing
 * flag whether it returned true or false.
 */
package com.selmelio.app.home

import androidx.compose.runtime.MutableState

private suspend fun moodPickerClear(
    onClear: suspend () -> Boolean,
    onClose: () -> Unit,
    clearing: MutableState<Boolean>,
) {
    val cleared = onClear()
    if (cleared) onClose()
    clearing.value = false
}
