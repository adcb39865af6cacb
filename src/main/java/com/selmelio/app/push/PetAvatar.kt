/*
 * Renders a PetLook into a square ARGB bitmap by running Compose drawing code on a Canvas that
 * wraps the bitmap, then wraps the result as a platform Icon.
 */
package com.selmelio.app.push

import android.graphics.Bitmap
import android.graphics.drawable.Icon
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Mood

/**
 * The rasterised pet, rendered to a bitmap so it can serve as an icon.
 */
object PetAvatar {
    /** Pixel size the bitmap is rendered at. */
    const val SIZE = 256

    /** The mood's backdrop colour as ARGB. */
    private fun backdrop(mood: Mood): Long = when (mood) {
        // The when covers every Mood with no else branch, so adding a Mood value fails compilation
        // here until it gets a colour.
        Mood.RADIANT -> 0xFFFFD23FL
        Mood.HAPPY, Mood.SLEEPY -> 0xFFFFD9E6L
        Mood.MEH -> 0xFFD9CDD3L
        Mood.SCRUFFY -> 0xFFC9B89DL
        Mood.GREMLIN -> 0xFF8E9C63L
    }

    /** Draw the pet into a square bitmap on its mood's backdrop. */
    fun bitmap(look: PetLook): Bitmap {
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val size = Size(SIZE.toFloat(), SIZE.toFloat())
        // Density 1 makes one drawing unit one pixel, so the drawing size matches the 256 by 256
        // bitmap exactly.
        CanvasDrawScope().draw(
            density = Density(1f),
            layoutDirection = LayoutDirection.Ltr,
            canvas = Canvas(bitmap.asImageBitmap()),
            size = size,
        ) {
            // toInt keeps the low 32 bits of the Long, giving the ARGB Int that Color expects; the
            // backdrop is drawn first so the pet lands on top.
            drawRect(Color(backdrop(look.mood).toInt()))
            drawPet(look, 0.0)
        }
        return bitmap
    }

    /** The pet as an icon. */
    fun icon(look: PetLook): Icon = Icon.createWithBitmap(bitmap(look))
}
