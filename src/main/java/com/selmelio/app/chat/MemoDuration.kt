/*
 * Measures how long a voice memo lasts from its bytes, for the player's readout and progress.
 */
package com.selmelio.app.chat

import android.media.MediaDataSource
import android.media.MediaMetadataRetriever

/** Length of an encoded memo in milliseconds; 0 when unknown. */
fun interface MemoDuration {
    fun millis(bytes: ByteArray): Long

    companion object {
        /** Reads the container's duration with MediaMetadataRetriever. */
        val Default = MemoDuration { bytes ->
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(BytesSource(bytes))
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            } catch (e: Exception) {
                0L
            } finally {
                retriever.release()
            }
        }
    }
}

/** Serves [bytes] to the retriever without a temp file. */
private class BytesSource(private val bytes: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= bytes.size) return -1
        val n = minOf(size.toLong(), bytes.size - position).toInt()
        System.arraycopy(bytes, position.toInt(), buffer, offset, n)
        return n
    }

    override fun getSize(): Long = bytes.size.toLong()

    override fun close() {}
}
