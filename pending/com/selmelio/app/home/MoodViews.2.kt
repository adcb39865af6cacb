/*
 * Renders a tappable mood sticker for an optional vibe and reports taps through onClick. The outer
 * box keeps at least a 48 dp touch target, shrinks while pressed through the shared interaction
 * source, and gives a haptic tick on touch. It also replaces all inner semantics with one button
 * description. The inner 38 dp sticker is tinted by the vibe and crossfades its pixel art when the
 * vibe changes.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.label

// Mood sticker button: draws the sticker, scales it while pressed
// and sets its accessibility semantics.
@Composable
fun MoodStickerButton(
    vibe: Vibe?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag drives both the press scale and the choice between an instant snap and a 180 ms
    // crossfade.
    val reduceMotion = rememberAnimationsOff()
    val haptic = LocalView.current
    // Own source shared with the touch handler so the press shrink works.
    val interaction = remember { MutableInteractionSource() }
    val scale = pressScale(interaction, 0.94f, reduceMotion)
    // A null vibe picks the empty-sticker description, so screen readers never read a missing
    // label.
    val a11yLabel = if (vibe != null) {
        stringResource(R.string.vibe_sticker_a11y, vibe.label)
    } else {
        stringResource(R.string.vibe_sticker_empty_a11y)
    }
    val actionLabel = stringResource(R.string.vibe_sticker_hint)
    Box(
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .testTag("mood_sticker")
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clearAndSetSemantics {
                contentDescription = a11yLabel
                role = Role.Button
                onClick(label = actionLabel) {
                    onClick()
                    true
                }
            }
            .clickable(interactionSource = interaction, indication = null) {
                haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .sticker(
                    vibe?.tint ?: Color.White,
                    14.dp,
                    2.dp,
                    3.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Crossfade(
                targetState = vibe,
                animationSpec = if (reduceMotion) snap() else tween(180),
                label = "vibe",
            ) { current ->
                PixelSticker(vibe = current, modifier = Modifier.size(24.dp))
            }
        }
    }
}
