/*
 * Draws a one-shot confetti burst across the whole area. Each change of trigger to a positive
 * value restarts a linear animation from 0 to DURATION. Every frame the Canvas reads that value to
 * place, spin and fade PIECES pieces around the centre, with semantics cleared so accessibility
 * services skip it.
 */
package com.selmelio.app.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.math.cos
import kotlin.math.sin

// Lightweight multi-colour confetti burst. Deterministic math from constants (no Random call per piece);
// nothing is drawn when animations are off.
@Composable
fun Confetti(trigger: Int, modifier: Modifier = Modifier) {
    if (rememberAnimationsOff()) return
    // Starting at DURATION rather than 0 means nothing is drawn until the first positive trigger.
    val progress = remember { Animatable(DURATION) }
    LaunchedEffect(trigger) {
        // A trigger of 0 draws nothing, and restarting needs a new key value, because repeating
        // the same number does not relaunch the effect.
        if (trigger > 0) {
            progress.snapTo(0f)
            // Because 2.4 units take 2400 ms, p equals the elapsed seconds.
            progress.animateTo(DURATION, tween(durationMillis = 2400, easing = LinearEasing))
        }
    }
    val colors = remember {
        listOf(0xFFFFD23F, 0xFFFF5FA2, 0xFF3DDC97, 0xFFFF4D3D, 0xFFFFFFFF).map { Color(it) }
    }
    Canvas(modifier = modifier.fillMaxSize().clearAndSetSemantics { }) {
        val p = progress.value
        if (p >= DURATION) return@Canvas
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        for (i in 0 until PIECES) {
            val seed = i * 12.9898
            // The angle is in radians; for i = 1 the seed is 12.9898 and the angle is 12.9898 − 2
            // × 6.283 ≈ 0.424.
            val angle = seed % 6.283
            // The modulo binds before the addition, so the spread spans 180 to 400 dp; for i = 1,
            // 90.93 % 220 + 180 ≈ 271 dp.
            val spread = (180.0 + 7.0 * seed % 220.0).toFloat() * density
            val x = centerX + (cos(angle) * spread * p).toFloat()
            // Outward burst plus a quadratic fall.
            val y = centerY + (sin(angle) * spread * p).toFloat() + density * 260f * p * p
            // Alpha fades linearly from 1 at the start to 0 at DURATION.
            val color = colors[i % colors.size].copy(alpha = (1f - p / DURATION).coerceIn(0f, 1f))
            val w = 10f * density
            val h = 6f * density
            // Spins at 8 rad per second from a per-piece offset, and 57.29578 converts radians to
            // degrees for rotate.
            val rotation = (8f * p + seed).toFloat() * 57.29578f
            withTransform({ rotate(rotation, Offset(x, y)) }) {
                // Every third piece is an oval, and the rest are rectangles.
                if (i % 3 == 0) drawOval(color = color, topLeft = Offset(x - w / 2f, y - h / 2f), size = Size(w, h))
                else drawRect(color = color, topLeft = Offset(x - w / 2f, y - h / 2f), size = Size(w, h))
            }
        }
    }
}

private const val PIECES = 70
private const val DURATION = 2.4f
