/*
 * Holds a pet sticker's callbacks, and both callbacks default to doing nothing.
 */
package com.selmelio.app.home

class StickerPetActions(
    val onMenu: () -> Unit = {},
    val onOpen: (StickerMode) -> Unit = {},
)
