/*
 * Three-way load state for a sticker preview, which carries the PNG bytes only once it is ready.
 */
package com.selmelio.app.home

// Load state of a sticker's PNG preview
sealed interface StickerTile {
    data object Loading : StickerTile
    data object Failed : StickerTile
    class Ready(val png: ByteArray) : StickerTile
}
