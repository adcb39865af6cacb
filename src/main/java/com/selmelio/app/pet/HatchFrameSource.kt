package com.selmelio.app.pet

import android.graphics.Bitmap

/**
 * Where a film's frames come from.
 */
fun interface HatchFrameSource {
    /** One frame. Reusing the returned bitmap across calls is allowed. */
    fun frame(index: Int, t: Double): Bitmap
}
