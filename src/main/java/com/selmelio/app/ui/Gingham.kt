/*
 * Draws a gingham backdrop on a Canvas that fills its parent. The remembered draw lambda paints
 * the field colour and then half-cell stripes in both directions. With the default translucent
 * stripe colour, crossings are painted twice and come out darker. The canvas's semantics are
 * replaced by only the test tag.
 */
package com.selmelio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Semantics test tag applied to the gingham backdrop. */
const val GINGHAM_TAG = "gingham"

/**
 * A gingham backdrop filling the available space.
 *
 * - [base]   the field colour.
 * - [stripe] the check colour.
 * - [cell]   the size of one gingham cell.
 *
 * The check is drawn as stripes half a cell wide over the field colour.
 */
@Composable
fun Gingham(
    modifier: Modifier = Modifier,
    base: Color = Color(0xFFFFE3EE),
    stripe: Color = Color(0xFFFF5FA2).copy(alpha = 0.16f),
    /** Size of one gingham cell. */
    cell: Dp = 30.dp,
) {
    // One vertical + one horizontal stripe per cell: the check, not a flat fill. The draw
    // block is remembered and rebuilt only when a colour or the cell size changes.
    val draw: DrawScope.() -> Unit = remember(base, stripe, cell) {
        {
            // Fill first so the stripes blend over the field colour.
            drawRect(base)
            // Each stripe is half a cell wide, for example 15.dp in pixels for the default 30.dp
            // cell, which leaves an equal gap.
            val half = cell.toPx() / 2f
            // Vertical stripes.
            var x = 0f
            // A stripe starting at or past the width is not drawn, so the last stripe may run
            // beyond the edge.
            while (x < size.width) {
                drawRect(stripe, topLeft = Offset(x, 0f), size = Size(half, size.height))
                // Stripe starts step by one cell: 0, 30, 60 dp for the default.
                x += cell.toPx()
            }
            // Horizontal stripes.
            var y = 0f
            while (y < size.height) {
                // Full-width bands cross the vertical stripes, so the stripe colour is painted
                // twice at each crossing.
                drawRect(stripe, topLeft = Offset(0f, y), size = Size(size.width, half))
                y += cell.toPx()
            }
        }
    }

    // The caller's modifier comes before fillMaxSize, so its constraints bound the area the
    // backdrop fills.
    Canvas(
        modifier
            .fillMaxSize()
            .clearAndSetSemantics { testTag = GINGHAM_TAG },
        onDraw = draw,
    )
}
