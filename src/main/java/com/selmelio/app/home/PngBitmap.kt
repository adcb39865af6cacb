/*
 * Turns PNG bytes into a Compose image. A sample of 2 halves each dimension, so the image keeps a
 * quarter of its pixels.
 */
package com.selmelio.app.home

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Decodes the PNG downsampled by the given inSampleSize; null if it can't be decoded
fun decodePngBitmap(bytes: ByteArray, sample: Int): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
        inSampleSize = sample
    })?.asImageBitmap()
