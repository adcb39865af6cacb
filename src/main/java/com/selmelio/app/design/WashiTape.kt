/*
 * Draws a decorative tape strip as one filled path on a Canvas sized width by 18dp. The outline
 * runs along the top edge, zigzags down the right end, returns along the bottom, then zigzags up
 * the left end.
 */
package com.selmelio.app.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A strip of translucent washi tape, 18dp tall, with zigzag torn ends on both short sides, filled
 * with [tint] and rotated by [rotation] degrees.
 */
@Composable
fun WashiTape(
    width: Dp,
    modifier: Modifier = Modifier,
    tint: Color = Color(0xFFFF5FA2).copy(alpha = 0.7f),
    rotation: Float = 0f,
) {
    Canvas(
        modifier = modifier
            .size(width, 18.dp)
            .rotate(rotation)
            // Decorative only; hidden from accessibility services.
            .clearAndSetSemantics {},
    ) {
        // Depth of each nick, converted to pixels.
        val tear = 2.5.dp.toPx()
        // Splits the height into four segments, so at 18dp each bite is 4.5dp.
        val bite = size.height / 4f
        val shape = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            // On even i the midpoint is pulled in by the tear depth. For example, i = 0 goes to
            // (width minus tear, bite/2) and then back out to (width, bite).
            repeat(4) { i ->
                val nick = if (i % 2 == 0) tear else 0f
                lineTo(size.width - nick, i * bite + bite / 2f)
                lineTo(size.width, (i + 1) * bite)
            }
            lineTo(0f, size.height)
            // Walks upward from the bottom and mirrors the right end, so i = 3 runs through (0,
            // 3.5 bites) to (0, 3 bites).
            for (i in 3 downTo 0) {
                val fray = if (i % 2 == 0) tear else 0f
                val y = i * bite
                lineTo(fray, y + bite / 2f)
                lineTo(0f, y)
            }
            close()
        }
        // The path is filled in the tint colour, and the default tint's 0.7 alpha makes the tape
        // translucent.
        drawPath(shape, tint)
    }
}
