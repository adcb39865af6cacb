/*
 * Draws an ink-outlined switch: a rounded track that fills pink when on and a white knob that
 * slides to the on end. It is picture only; the row around it owns the toggle and its semantics.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * A switch face showing [on]. With [reduced] motion the knob jumps instead of sliding.
 */
@Composable
fun InkSwitch(on: Boolean, reduced: Boolean, modifier: Modifier = Modifier) {
    val ink = Color(0xFF2B1236)
    // 0 puts the knob at the off end, 1 at the on end.
    val t by animateFloatAsState(if (on) 1f else 0f, if (reduced) snap() else tween(180), label = "inkSwitch")
    Canvas(modifier.size(52.dp, 30.dp)) {
        val line = 3.dp.toPx()
        val r = size.height / 2f
        drawRoundRect(if (on) Color(0xFFFF5FA2) else Color.White, cornerRadius = CornerRadius(r, r))
        drawRoundRect(ink, cornerRadius = CornerRadius(r, r), style = Stroke(line))
        val knob = r - line * 1.5f
        val x = r + (size.width - 2 * r) * t
        drawCircle(Color.White, knob, Offset(x, r))
        drawCircle(ink, knob, Offset(x, r), style = Stroke(line))
    }
}
