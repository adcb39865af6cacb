/*
 * The MediaRecorder squeak recorder the app uses: AAC in an MPEG-4 file under the cache dir, read
 * back and deleted on stop. A squeak stops on its own at SqueakRecorder.MAX_MS, and a take shorter
 * than MIN_MS is dropped.
 */
package com.selmelio.app.pet

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Records a squeak from the microphone; one take at a time. */
class MediaSqueakRecorder(private val context: Context) : SqueakRecorder {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    override fun start(onLimit: () -> Unit): Boolean {
        if (recorder != null) return false
        val out = File(context.cacheDir, "squeak-${System.nanoTime()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setMaxDuration(SqueakRecorder.MAX_MS)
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
        val duration = (SystemClock.elapsedRealtime() - startedAt).coerceAtMost(SqueakRecorder.MAX_MS.toLong())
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
            if (!stopped || out == null || duration < SqueakRecorder.MIN_MS) return null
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
