/*
 * Holds the letters sheet flags as Compose state, so changing them recomposes readers. A two-item
 * list Saver keeps them across recreation.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue

/** Whether the letters sheet is open and whether a letter is being composed. */
class LettersNav(
    sheetOpen: Boolean = false,
    composing: Boolean = false,
) {
    var sheetOpen by mutableStateOf(sheetOpen)
    var composing by mutableStateOf(composing)

    companion object {
        // Restore reads the items by position, so save must keep the order sheetOpen, then
        // composing.
        val Saver: Saver<LettersNav, Any> = listSaver(
            save = { listOf(it.sheetOpen, it.composing) },
            restore = { LettersNav(it[0] as Boolean, it[1] as Boolean) },
        )
    }
}
