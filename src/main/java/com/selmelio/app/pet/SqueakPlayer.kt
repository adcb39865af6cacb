/*
 * Plays squeak audio. Remote clips are fetched by key and opened with the couple opener on the io
 * dispatcher before reaching AudioOut, while local bytes go straight to it. memorySource lets a
 * player read a byte array by position.
 */
package com.selmelio.app.pet

import android.media.MediaDataSource
import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.SealContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Fetches and decrypts a squeak, then plays it through [AudioOut]. Any
 * failure is swallowed and nothing plays. */
class SqueakPlayer(
    private val api: Api,
    private val opener: () -> CoupleOpener?,
    private val out: AudioOut,
    private val io: CoroutineDispatcher,
) {
    suspend fun play(key: String) {
        // A missing opener or any exception during fetch or open yields null, so the method
        // returns without playing.
        val plain = try {
            withContext(io) {
                val bytes = api.media(key)
                opener()?.openMedia(bytes, SealContext.VOICE)
            }
        } catch (e: Exception) { null } ?: return
        out.play(plain)
    }

    fun playLocal(bytes: ByteArray) = out.play(bytes)

    fun stop() = out.stop()
}

/** Serves an in-memory byte array to the player as a random-access source, no temp file. */
fun memorySource(bytes: ByteArray): MediaDataSource =
    object : MediaDataSource() {
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= bytes.size) return -1
            // Copies at most what remains: with 10 bytes, position 8 and size 4, n is 2.
            val n = minOf(size, bytes.size - position.toInt())
            System.arraycopy(bytes, position.toInt(), buffer, offset, n)
            return n
        }
        override fun getSize(): Long = bytes.size.toLong()
        override fun close() {}
    }
