/*
 * Draws a thumb print: an upright oval pad in the fill colour with an outline, and nested ridge
 * ovals inside it in the line colour, the inner ones opening at the bottom like a real print.
 */
package com.selmelio.app.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * A thumb print centred on [center] that fits a square of [side] pixels. A transparent [fill]
 * leaves only the ridges.
 */
fun DrawScope.thumbPrint(center: Offset, side: Float, fill: Color, line: Color) {
    // The pad is a little narrower than tall, like a thumb.
    val w = side * 0.74f
    val h = side * 0.92f
    val stroke = side * 0.045f
    val topLeft = Offset(center.x - w / 2f, center.y - h / 2f)
    if (fill.alpha > 0f) drawOval(fill, topLeft, Size(w, h))
    drawOval(line, topLeft, Size(w, h), style = Stroke(stroke))
    // Four ridges shrink toward the core; each leaves a gap at the bottom that widens inward.
    for (i in 1..4) {
        val k = 1f - i * 0.19f
        val rw = w * k
        val rh = h * k
        val gap = 30f + i * 14f
        drawArc(
            line,
            startAngle = 90f + gap / 2f,
            sweepAngle = 360f - gap,
            useCenter = false,
            topLeft = Offset(center.x - rw / 2f, center.y - rh / 2f),
            size = Size(rw, rh),
            style = Stroke(stroke * 0.8f, cap = StrokeCap.Round),
        )
    }
}
