package com.selmelio.app.me

import androidx.compose.ui.graphics.ImageBitmap
import com.selmelio.app.chat.decodeThumb

/**
 * Decodes one tile from its encoded [bytes] at [px]; meant to run off the main thread.
 */
suspend fun decodeScrapbookThumb(bytes: ByteArray, px: Int): ImageBitmap? = decodeThumb(bytes, px)
