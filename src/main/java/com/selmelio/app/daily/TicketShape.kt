/*
 * Builds the ticket outline by subtracting two circles from a rounded rectangle, with every size
 * given in dp and multiplied by the density so the shape scales with the screen.
 */
package com.selmelio.app.daily

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.LayoutDirection

// A rounded "ticket": a rounded rectangle with a round notch cut into the left and the right
// edge at 42% of its height.
internal object TicketShape : Shape {
    override fun createOutline(size: Size, ld: LayoutDirection, d: androidx.compose.ui.unit.Density): Outline {
        val r = 20f * d.density                     // corner radius of the outer rectangle
        // Notch radius in dp turned into pixels; at density 2 it is 18 px.
        val notchR = 9f * d.density
        var out = Path().apply { addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(r))) }
        // Vertical centre of both notches.
        val notchY = size.height * 0.42f
        // Each circle is centred on an edge, so only its inner half overlaps the rectangle and a
        // semicircle is removed; each Difference result feeds the next.
        out = Path.combine(PathOperation.Difference, out, notch(notchY, notchR, 0f))
        out = Path.combine(PathOperation.Difference, out, notch(notchY, notchR, size.width))
        return Outline.Generic(out)
    }

    /**
     * Rect(center, radius) gives the circle's bounds, so the oval is a circle centred at (cx, y).
     */
    private fun notch(y: Float, r: Float, cx: Float): Path =
        Path().apply { addOval(androidx.compose.ui.geometry.Rect(Offset(cx, y), r)) }
}
