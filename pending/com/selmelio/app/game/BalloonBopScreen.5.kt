/*
 * Shows the end-of-game overlay by drawing a translucent scrim and then a centred, scrollable
 * column that holds the end card, which fades in and, unless `off` is set, slides up as well. Two
 * Animatables drive the card's graphics layer, and a single launched effect starts their
 * animations.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// End-of-game overlay: dims the screen with the ink() colour and brings the end card in.
// With `off` set the card is already in place and only fades in; otherwise it fades and slides up.
@Composable
fun EndOverlay(
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    actions: GameActions,
    off: Boolean,
) {
    // The slide value is a fraction of a 600dp downward offset, so 1 starts the card fully below
    // its place and 0 leaves it in place.
    val slide = remember { Animatable(if (off) 0f else 1f) }
    val fade = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs once per entry into composition, so a later change to `off`
    // does not restart it.
    LaunchedEffect(Unit) {
        if (off) {
            fade.animateTo(1f, tween(150))
            return@LaunchedEffect
        }
        fade.snapTo(0f)
        // Both animations run at once with their default specs, and the scope finishes only when
        // both are done.
        coroutineScope {
            launch { fade.animateTo(1f) }
            launch { slide.animateTo(0f) }
        }
    }
    Box(
        Modifier.fillMaxSize().background(ink().copy(alpha = 0.35f)))
    // Safe-drawing insets keep the card clear of system bars, and the vertical scroll lets a tall
    // card still be reached on short screens.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier.graphicsLayer {
                // For example, a slide value of 0.5 moves the card down by 300dp, converted to
                // pixels for the current density.
                translationY = slide.value * 600.dp.toPx()
                alpha = fade.value
            },
            contentAlignment = Alignment.TopStart,
        ) {
            GameEndCard(couple.partner.name, couple.partner.id, state, env, actions)
        }
    }
}
