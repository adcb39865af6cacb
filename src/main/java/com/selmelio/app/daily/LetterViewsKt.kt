/*
 * Animates nine emoji hearts rising and fading from the bottom centre, then calls onDone; one
 * shared progress value drives every heart through its own staggered time window.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

// ── Heart burst ─────────────────────────────────────────────────────────
//
// A slow little cloud of hearts drifting up the screen. Decorative only:
// it is hidden from accessibility services.

@Composable
internal fun HeartBurst(onDone: () -> Unit) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The 1800 ms run ends exactly when heart 8 finishes (start 400 ms plus 1400 ms), so
        // onDone fires only after every heart has faded.
        progress.animateTo(1f, tween(1800, easing = LinearEasing))
        onDone()
    }
    val hearts = listOf("💌", "💗", "✨")
    Box(
        modifier = Modifier.fillMaxSize().clearAndSetSemantics { },
        contentAlignment = Alignment.BottomCenter,
    ) {
        repeat(9) { i ->
            // Each heart starts 50 ms after the previous one and travels for 1400 ms.
            val local = ((progress.value * 1800 - i * 50) / 1400f).coerceIn(0f, 1f)
            // Cubic ease-out: local 0.5 gives 0.875, so hearts rise fast and then slow.
            val eased = 1f - (1f - local).let { it * it * it }
            // Heart i moves from +60 to 60-(17i+380) dp, for example -320 for heart 0 and -456 for
            // heart 8.
            val rise = 60f - (i * 17f + 380f) * eased
            // % binds before +, so sizes span 22 to 37 (heart 3 is 22+21%16=27).
            InkText(hearts[i % hearts.size],
                SelmelioType.body((22 + i * 7 % 16).toFloat()),
                Modifier
                    .offset(x = (-140 + (i * 53) % 280).dp, y = 0.dp)
                    .graphicsLayer { translationY = rise.dp.toPx(); alpha = 1f - local })
        }
    }
}
