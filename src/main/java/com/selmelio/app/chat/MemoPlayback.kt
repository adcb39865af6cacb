/*
 * Plays one voice memo at a time through a shared AudioOut and remembers which memo is playing and
 * since when, so every MemoPlayer on screen can tell whether it is the active one. The playing key
 * is Compose state, so players recompose when it changes.
 */
package com.selmelio.app.chat

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selmelio.app.pet.AudioOut

/** Memo playback over [out], which squeaks share too. */
class MemoPlayback(private val out: AudioOut) {
    /** The memo now playing, or null. */
    var playingKey: String? by mutableStateOf(null)
        private set

    private var startedAt = 0L

    /** Milliseconds since the current memo started; 0 when nothing plays. */
    fun elapsed(): Long = if (playingKey == null) 0L else SystemClock.elapsedRealtime() - startedAt

    /** Plays [bytes] as [key], or stops it when [key] is already playing. */
    fun toggle(key: String, bytes: ByteArray, durationMillis: Long) {
        if (playingKey == key) {
            stop()
            return
        }
        out.play(bytes)
        startedAt = SystemClock.elapsedRealtime()
        playingKey = key
    }

    /** Marks [key] as played to its end; a different memo playing meanwhile is left alone. */
    fun finish(key: String) {
        if (playingKey == key) playingKey = null
    }

    /** Stops the output and forgets the memo. */
    fun stop() {
        playingKey = null
        out.stop()
    }

    /** Forgets the memo without touching the output, which someone else is taking over. */
    fun forget() {
        playingKey = null
    }
}
