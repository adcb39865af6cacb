/*
 * The MediaCodec film encoder the app uses: an H.264 encoder fed YUV 4:2:0 images converted from
 * each ARGB frame, muxed into an MPEG-4 file. Frames keep the presentation time they are written
 * with. A device without an H.264 encoder fails at start with NoH264Encoder.
 */
package com.selmelio.app.pet

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException

/** Thrown by [FilmEncoder.start] when the device has no H.264 encoder for the film's size. */
class NoH264Encoder : IOException("no H.264 encoder")

/** Encodes bitmap frames into an H.264 mp4; one film per instance. */
class MediaCodecFilmEncoder : FilmEncoder {
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var muxing = false
    private var width = 0
    private var height = 0
    private var pixels = IntArray(0)
    private val info = MediaCodec.BufferInfo()

    override fun start(file: File, width: Int, height: Int, fps: Int) {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
            ?: throw NoH264Encoder()
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        val encoder = MediaCodec.createByCodecName(name)
        codec = encoder
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            abort()
            throw if (e is IOException) e else IOException(e)
        }
        this.width = width
        this.height = height
        pixels = IntArray(width * height)
    }

    override fun write(frame: Bitmap, ptsUs: Long) {
        val encoder = checkNotNull(codec)
        var index = encoder.dequeueInputBuffer(TIMEOUT_US)
        // No free input buffer yet: move finished output along until one frees up.
        while (index < 0) {
            drain(false)
            index = encoder.dequeueInputBuffer(TIMEOUT_US)
        }
        val image = checkNotNull(encoder.getInputImage(index))
        frame.getPixels(pixels, 0, width, 0, 0, width, height)
        val y = image.planes[0]
        val u = image.planes[1]
        val v = image.planes[2]
        val yb = y.buffer
        val ub = u.buffer
        val vb = v.buffer
        for (row in 0 until height) {
            for (col in 0 until width) {
                val c = pixels[row * width + col]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                yb.put(row * y.rowStride + col * y.pixelStride, (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte())
                // One chroma sample for each 2×2 block, taken from its top-left pixel.
                if (row % 2 == 0 && col % 2 == 0) {
                    val cu = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val cv = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    ub.put((row / 2) * u.rowStride + (col / 2) * u.pixelStride, cu.toByte())
                    vb.put((row / 2) * v.rowStride + (col / 2) * v.pixelStride, cv.toByte())
                }
            }
        }
        encoder.queueInputBuffer(index, 0, width * height * 3 / 2, ptsUs, 0)
        drain(false)
    }

    override fun finish() {
        val encoder = checkNotNull(codec)
        var index = encoder.dequeueInputBuffer(TIMEOUT_US)
        while (index < 0) {
            drain(false)
            index = encoder.dequeueInputBuffer(TIMEOUT_US)
        }
        encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        drain(true)
        encoder.stop()
        encoder.release()
        codec = null
        val out = checkNotNull(muxer)
        muxer = null
        // A muxer that never got a track has nothing to close the file with.
        if (!muxing) {
            out.release()
            throw IOException("no frames encoded")
        }
        out.stop()
        out.release()
        muxing = false
    }

    override fun abort() {
        codec?.let { c ->
            runCatching { c.stop() }
            c.release()
        }
        codec = null
        muxer?.let { m ->
            if (muxing) runCatching { m.stop() }
            m.release()
        }
        muxer = null
        muxing = false
    }

    // Moves encoded output to the muxer; with endOfStream it waits for the last buffer.
    private fun drain(endOfStream: Boolean) {
        val encoder = checkNotNull(codec)
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val out = checkNotNull(muxer)
                    track = out.addTrack(encoder.outputFormat)
                    out.start()
                    muxing = true
                }
                index >= 0 -> {
                    val data = checkNotNull(encoder.getOutputBuffer(index))
                    // The codec config already went to the muxer with the output format.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                    if (info.size > 0 && muxing) {
                        data.position(info.offset)
                        data.limit(info.offset + info.size)
                        checkNotNull(muxer).writeSampleData(track, data, info)
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    companion object {
        const val BIT_RATE = 6_000_000
        const val TIMEOUT_US = 10_000L
    }
}
