/*
 * Contract for turning bitmaps into a video file: start, then write frames, then finish or abort.
 */
package com.selmelio.app.pet

import android.graphics.Bitmap

import java.io.File
import java.io.IOException

/** Encodes bitmap frames into a video file. */
interface FilmEncoder {
    /**
     * start can fail before any frame is written.
     */
    @Throws(NoH264Encoder::class, IOException::class)
    fun start(file: File, width: Int, height: Int, fps: Int)
    fun write(frame: Bitmap, ptsUs: Long)

    /** Completes the file. */
    fun finish()

    /** Tears the encoder down without completing the file. */
    fun abort()
}
