/*
 * Draws a full-screen gingham backdrop and, when soon is true, a centered two-line label that
 * springs in from 85% size. The scale lives in an Animatable kept across recompositions, driven by
 * a LaunchedEffect keyed on the animations-off setting, and read only at draw time through
 * graphicsLayer. The note's own semantics are cleared, so screen readers hear the merged
 * description rather than its text.
 */
package com.selmelio.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker

/** A "coming soon" backdrop. Touch does nothing. */
@Composable
fun PlaceholderScreen(soon: Boolean = false) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Box stacks children in call order, so the gingham is drawn first and sits beneath the
        // label.
        Gingham()
        if (soon) {
            val off = rememberAnimationsOff()
            // With animations off the value starts and stays at 1f; otherwise it begins at 0.85f
            // and grows.
            val scale = remember { Animatable(if (off) 1f else 0.85f) }
            // Keyed on off, so a change in that setting cancels and restarts the effect.
            LaunchedEffect(off) {
                // A medium-bouncy spring briefly overshoots past 1f before settling on it.
                if (!off) scale.animateTo(1f, spring(Spring.DampingRatioMediumBouncy))
            }
            val a11y = stringResource(R.string.soon_a11y)
            // The whole label scales in as one unit and is announced once.
            Column(
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .graphicsLayer {
                            // Reading scale.value inside the layer lambda means each frame only
                            // redraws, with no recomposition or relayout.
                            scaleX = scale.value; scaleY = scale.value
                        }
                        .semantics(mergeDescendants = true) { contentDescription = a11y },
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                InkText(
                    stringResource(R.string.soon),
                    SelmelioType.shout(28f),
                    Modifier
                        .rotate(-4f)
                        .sticker(Color(0xFFFFD23F), 24.dp, 4.dp)
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                )
                // Cleared semantics keep this line out of the accessibility tree.
                InkText(
                    stringResource(R.string.soon_note),
                    SelmelioType.hand(22f).copy(color = Color(0xFF2B1236).copy(alpha = 0.8f)),
                    Modifier.clearAndSetSemantics { },
                )
            }
        }
    }
}
