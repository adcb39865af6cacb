/*
 * Builds a page outline by walking the top edge in 8 dp steps, then running down the right side,
 * across the bottom and closing up the left edge.
 */
package com.selmelio.app.daily

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.LayoutDirection

// A page with a jagged torn top edge (teeth every 8 dp, depths taken from [Teeth]) and
// rounded bottom corners.
internal class TornPageShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: androidx.compose.ui.unit.Density,
    ): Outline {
        val scale = density.density
        val width = size.width
        val height = size.height
        val path = Path()
        path.moveTo(0f, 0f)
        var x = 0f
        var index = 0
        while (x < width) {
            // The last step is clamped to the width, so the teeth end exactly on the right edge.
            x = minOf(x + 8f * scale, width)
            // Even steps dip by a Teeth value scaled to pixels and odd steps return to the top,
            // for example index 2 at density 2 gives 5 × 2 = 10 px.
            val depth =
                if (index % 2 == 0) Teeth[index % Teeth.size] * scale
                else 0f
            path.lineTo(x, depth)
            index += 1
        }
        val tail = 12f * scale
        path.lineTo(width, height - tail)
        path.quadraticTo(width, height, width - tail, height)
        val sag = 10f * scale
        path.lineTo(sag, height)
        path.quadraticTo(0f, height, 0f, height - sag)
        path.close()
        return Outline.Generic(path)
    }

    private companion object {
        val Teeth = listOf(4f, 3f, 5f, 4f, 3f, 5f, 4f)
    }
}
