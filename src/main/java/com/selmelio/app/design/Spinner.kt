/*
 * Draws a small looping progress arc: an infinite transition turns the start angle from 0 to 360
 * degrees every 900 ms, and the canvas draws a 270 degree round-capped arc from that angle, or
 * from 0 when animations are off.
 */
package com.selmelio.app.design

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tiny ink-drawn spinner arc. The arc stays still when animations are off. */
@Composable
fun InkSpinner(size: Dp, color: Color = Color(0xFF2B1236), modifier: Modifier = Modifier) {
    val off = rememberAnimationsOff()
    // Restart with linear easing hides the jump from 360 back to 0, since both angles point the
    // same way.
    val rot = rememberInfiniteTransition(label = "spin").animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
        label = "turn",
    )
    Canvas(modifier.size(size)) {
        val sw = 3.dp.toPx()
        // The arc box is inset by half the stroke on each side, so on a 24 dp canvas the 21 dp
        // path plus its 3 dp stroke fills the edges exactly.
        drawArc(
            color = color,
            startAngle = if (off) 0f else rot.value,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = Offset(sw / 2, sw / 2),
            size = Size(this.size.width - sw, this.size.height - sw),
            style = Stroke(width = sw, cap = StrokeCap.Round),
        )
    }
}
