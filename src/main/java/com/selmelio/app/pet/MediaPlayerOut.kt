/*
 * The MediaPlayer audio output the app uses. Each play stops what was playing and reads the new
 * clip straight from memory through memorySource, so no temp file is written.
 */
package com.selmelio.app.pet

import android.media.AudioAttributes
import android.media.MediaPlayer

/** Plays one clip at a time; a new [play] replaces the clip in progress. */
class MediaPlayerOut : AudioOut {
    private var player: MediaPlayer? = null

    override fun play(bytes: ByteArray) {
        stop()
        val p = MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            p.setDataSource(memorySource(bytes))
            // Released once the clip ends, unless a newer clip took its place meanwhile.
            p.setOnCompletionListener { done -> if (player === done) stop() }
            p.setOnErrorListener { failed, _, _ ->
                if (player === failed) stop()
                true
            }
            p.setOnPreparedListener { it.start() }
            p.prepareAsync()
        } catch (e: Exception) {
            // A clip the platform can't read plays nothing.
            stop()
        }
    }

    override fun stop() {
        val p = player ?: return
        player = null
        runCatching { p.stop() }
        p.release()
    }
}
