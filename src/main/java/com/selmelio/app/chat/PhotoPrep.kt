/*
 * Checks and shrinks picked photos before they are sealed and uploaded, and decodes photo bytes
 * into downsampled bitmaps for thumbnails and the viewer. All of it is CPU work meant to run off
 * the main thread.
 */
package com.selmelio.app.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.selmelio.core.api.Api
import java.io.ByteArrayOutputStream

/** Photo checks and the JPEG re-encode used before upload. */
object PhotoPrep {
    /** Longest edge, in pixels, of a photo that is sent. */
    const val MAX_EDGE = 1600

    /** Room left under the upload cap for the sealing envelope. */
    private const val ENVELOPE_SLACK = 1024

    /** Whether [bytes] decode as an image at all. */
    fun readable(bytes: ByteArray): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }

    /**
     * Re-encodes [bytes] as a JPEG no longer than [MAX_EDGE] on either side. Null when the image
     * cannot be decoded or still does not fit the upload cap at the lowest quality tried.
     */
    fun jpeg(bytes: ByteArray): ByteArray? {
        val bitmap = decode(bytes, MAX_EDGE) ?: return null
        val limit = Api.MAX_PHOTO_BYTES - ENVELOPE_SLACK
        try {
            for (quality in intArrayOf(85, 70, 55)) {
                val out = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                if (out.size() <= limit) return out.toByteArray()
            }
            return null
        } finally {
            bitmap.recycle()
        }
    }

    /** Decodes [bytes] so that neither side exceeds [maxPx]; null when they are not an image. */
    internal fun decode(bytes: ByteArray, maxPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Powers of two keep the decoder fast; the exact scale follows below.
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= maxPx || bounds.outHeight / (sample * 2) >= maxPx) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val longest = maxOf(decoded.width, decoded.height)
        if (longest <= maxPx) return decoded
        val scale = maxPx.toFloat() / longest
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }
}

/**
 * Prepares picked bytes for sending: first is the JPEG to attach, or null; when it is null,
 * second tells a photo that is too big (true) from one that cannot be read (false).
 */
internal fun preparePhoto(bytes: ByteArray): Pair<ByteArray?, Boolean> {
    if (!PhotoPrep.readable(bytes)) return Pair(null, false)
    val jpeg = PhotoPrep.jpeg(bytes)
    return Pair(jpeg, jpeg == null)
}

/** Decodes [bytes] with the longest side at most [maxPx]; null when they are not an image. */
fun decodeThumb(bytes: ByteArray, maxPx: Int): ImageBitmap? =
    PhotoPrep.decode(bytes, maxPx)?.asImageBitmap()
