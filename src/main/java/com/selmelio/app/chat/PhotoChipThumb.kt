package com.selmelio.app.chat

import androidx.compose.ui.graphics.ImageBitmap

// Decodes the photo chip's thumbnail at 64dp for the given screen density.
internal suspend fun photoChipThumb(bytes: ByteArray, density: Float): ImageBitmap? =
  decodeThumb(bytes, (64f * density).toInt())
