/*
 * Builds the Android frame source for hatch films. Fonts and one WIDTH by HEIGHT ARGB bitmap are
 * created once. Each call then draws the film at time t into that bitmap, with facts, wrap and
 * look read fresh from their lambdas. The frame index is ignored, so only t decides what is drawn.
 */
@file:JvmName("HatchFilmJobKt")

package com.selmelio.app.pet

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.R
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.HatchFilm
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawHatchFilm
import com.selmelio.core.model.Hue

/**
 * Draws hatch film frames into one backing bitmap, which every frame reuses
 * and returns.
 *
 * Each frame points a fresh [CanvasDrawScope] at the bitmap's Canvas and draws
 * between a canvas save/restore pair; the scope puts its previous draw params
 * back afterwards.
 */
fun platformFrames(
    context: Context,
    facts: () -> HatchFilm.Facts,
    wrap: () -> EggWrap,
    look: () -> PetLook,
): HatchFrameSource {
    // checkNotNull makes a missing font fail here, when the source is built, rather than
    // mid-render.
    val fonts = HatchFilmFonts(
        checkNotNull(ResourcesCompat.getFont(context, R.font.bagel_fat_one_regular)),
        checkNotNull(ResourcesCompat.getFont(context, R.font.gaegu_bold)),
    )
    // Sized from HatchFilmJob's constants so every frame matches the dimensions the encoder is
    // started with.
    val bitmap = Bitmap.createBitmap(HatchFilmJob.WIDTH, HatchFilmJob.HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(android.graphics.Canvas(bitmap))
    return HatchFrameSource { _, t ->
        val scope = CanvasDrawScope()
        // Density 1 makes one draw unit one bitmap pixel, so the film lays out the same on every
        // device. draw points the scope at the bitmap's canvas and puts its previous draw params
        // back afterwards.
        // The same canvas draws every frame, so save and restore keep any transform or clip
        // drawHatchFilm leaves from reaching the next frame.
        canvas.save()
        scope.draw(
            Density(1f),
            LayoutDirection.Ltr,
            canvas,
            Size(bitmap.width.toFloat(), bitmap.height.toFloat()),
        ) {
            drawHatchFilm(t, facts(), Hue.MINT, wrap(), look(), fonts)
        }
        canvas.restore()
        // Always the same bitmap, with each frame drawn over the previous one, so it must be
        // consumed before the next call.
        bitmap
    }
}
