/*
 * Holds the sticker menu and mode as Compose state, so a composable that reads them recomposes
 * when they change. open and close both hide the menu, and the pet actions start a mode through
 * open.
 */
package com.selmelio.app.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Which sticker menu or mode is showing, and the pet actions that open them. */
class StickerHostState {
    var menu by mutableStateOf(false)
    var mode by mutableStateOf<StickerMode?>(null)

    // Opening the menu is ignored while a mode is showing.
    val actions = StickerPetActions({ if (mode == null) menu = true }) { start ->
        open(start)
    }

    fun open(mode: StickerMode) {
        menu = false
        this.mode = mode
    }

    fun close() {
        menu = false
        mode = null
    }
}
