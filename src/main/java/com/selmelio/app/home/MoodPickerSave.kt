/*
 * Hands the vibe and the note's current text to a suspend save callback; a false result leaves the
 * sheet open and the note untouched.
 */
package com.selmelio.app.home

import androidx.compose.runtime.MutableState
import com.selmelio.core.model.Vibe

/** Saves the picked vibe with the current note and closes the sheet once the save succeeds. */
private suspend fun moodPickerSave(
    onSet: suspend (Vibe, String) -> Boolean,
    vibe: Vibe,
    onClose: () -> Unit,
    note: MutableState<String>,
) {
    val saved = onSet(vibe, note.value)
    if (saved) onClose()
}
