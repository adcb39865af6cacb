/*
 * Contract for capturing a chat voice memo (start with an onLimit callback, then stop to get the
 * clip or cancel to discard it), a recorder that never starts, and the MediaRecorder one the app
 * uses. Memos stop on their own at MAX_MS.
 */
package com.selmelio.app.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.selmelio.app.pet.Recorded
import java.io.File

/** Recorder for voice memos. */
interface MemoRecorder {
    /** Starts recording. Returns false when recording did not start. */
    fun start(onLimit: () -> Unit): Boolean

    /** Ends recording. Null when nothing usable was recorded. */
    fun stop(): Recorded?

    /** Discards the current recording. */
    fun cancel()

    companion object {
        const val MAX_MS = 30_000
        const val MIN_MS = 500
    }
}

/** A recorder that refuses to start, for models built without a microphone. */
object NoMemoRecorder : MemoRecorder {
    override fun start(onLimit: () -> Unit): Boolean = false
    override fun stop(): Recorded? = null
    override fun cancel() {}
}

/** Records AAC in an MPEG-4 file under the cache dir, read back and deleted on stop. */
class MediaMemoRecorder(private val context: Context) : MemoRecorder {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    override fun start(onLimit: () -> Unit): Boolean {
        if (recorder != null) return false
        val out = File(context.cacheDir, "memo-${System.nanoTime()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setMaxDuration(MemoRecorder.MAX_MS)
            r.setOutputFile(out.absolutePath)
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) onLimit()
            }
            r.prepare()
            r.start()
            recorder = r
            file = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            r.release()
            out.delete()
            false
        }
    }

    override fun stop(): Recorded? {
        val r = recorder ?: return null
        val out = file
        recorder = null
        file = null
        val duration = (SystemClock.elapsedRealtime() - startedAt).coerceAtMost(MemoRecorder.MAX_MS.toLong())
        // stop throws when nothing was captured yet.
        val stopped = try {
            r.stop()
            true
        } catch (e: Exception) {
            false
        } finally {
            r.release()
        }
        try {
            if (!stopped || out == null || duration < MemoRecorder.MIN_MS) return null
            return Recorded(out.readBytes(), duration)
        } catch (e: Exception) {
            return null
        } finally {
            out?.delete()
        }
    }

    override fun cancel() {
        val r = recorder ?: return
        recorder = null
        try {
            r.stop()
        } catch (e: Exception) {
            // Nothing captured yet.
        } finally {
            r.release()
        }
        file?.delete()
        file = null
    }
}
