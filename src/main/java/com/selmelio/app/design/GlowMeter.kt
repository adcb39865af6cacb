/*
 * Draws a rounded progress bar whose fill animates toward a percentage. A white pill track is
 * clipped to shape, the fill is drawn over it, and a bordered box is drawn last on top. The motion
 * springs into place, or jumps straight there when the system has animations turned off.
 */
package com.selmelio.app.design

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A full-width horizontal meter: a white pill track with a dark border, the fill
 * animating to [glow] percent (clamped to 0..100).
 */
@Composable
fun GlowMeter(
    glow: Double,
    modifier: Modifier = Modifier,
    fill: Color = Color(0xFFFF5FA2),
) {
    // Percent becomes a 0..1 fraction: 40 gives 0.4, 150 is clamped to 1.0 and -5 to 0.0.
    val targetFraction = (glow / 100.0).coerceIn(0.0, 1.0).toFloat()
    // Snapping when animations are off means the fill still reaches its target, just with no
    // motion.
    val fraction by animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = if (rememberAnimationsOff()) snap() else spring(dampingRatio = 0.8f, stiffness = 200f),
        label = "glow",
    )
    val pill = RoundedCornerShape(50)
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(16.dp)
            .clip(pill)
            .background(Color.White, pill),
    ) {
        // At zero no fill is drawn. Any positive value is at least 16dp wide, the bar's height, so
        // a tiny percentage shows as a round dot instead of a sliver.
        if (fraction > 0f) {
            Box(
                Modifier
                    .width(maxOf(16.dp, maxWidth * fraction))
                    .height(16.dp)
                    .background(fill, pill),
            )
        }
        // Drawn after the fill so the 3dp border sits on top of it at both ends.
        Box(
            Modifier
                .fillMaxWidth()
                .height(16.dp)
                .border(3.dp, Color(0xFF2B1236), pill),
        )
    }
}
