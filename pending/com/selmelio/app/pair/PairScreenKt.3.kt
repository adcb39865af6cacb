/*
 * Draws one egg-wrap choice as a radio-style tile that grows and tilts while selected, shrinks
 * while pressed, and reports a pick only when an unselected tile is tapped. The scale and tilt
 * animations share one spec factory keyed on off, so both snap together instead of springing when
 * off is true. The press interaction source feeds both the press scale and the selectable
 * modifier, tying the shrink to real touches. The inner canvas clears its own semantics so
 * accessibility reads only the tile's description.
 */
package com.selmelio.app.pair

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.sticker
import com.selmelio.app.home.pressScale
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.EggWrap
import com.selmelio.core.model.Hue

/* Selectable egg wrap tile; grows and tilts while selected, snaps instead of springing when motion is off */
@Composable
private fun WrapTile(
    wrap: EggWrap,
    selected: Boolean,
    width: Dp,
    height: Dp,
    onPick: (EggWrap) -> Unit,
    off: Boolean,
) {
    val haptic = LocalHapticFeedback.current
    val press = remember { MutableInteractionSource() }
    // Press scaling uses the same interaction source passed to selectable below, so it follows the
    // taps that selectable handles.
    val pressScale = press.pressScale(0.94f, off)
    // remember(off) rebuilds the factory only when off flips; each call returns either snap or a
    // spring of stiffness 400 with the given damping ratio.
    val motion: (Float) -> FiniteAnimationSpec<Float> = remember(off) {
        { dampingRatio -> if (off) snap() else spring(dampingRatio = dampingRatio, stiffness = 400f) }
    }
    val scale by animateFloatAsState(
        if (selected) 1.08f else 1f,
        motion(0.5f),
        label = "wrapScale",
    )
    val tilt by animateFloatAsState(
        targetValue = if (selected) -4f else 0f,
        animationSpec = motion(0.5f),
        label = "wrapTilt",
    )
    // getValue throws if wrapNames has no entry for this wrap, so every wrap shown here needs a
    // name resource.
    val a11y = stringResource(R.string.pair_wrap_tile_a11y, stringResource(wrapNames.getValue(wrap)))
    Box(
        modifier = Modifier
            .size(width = width, height = height)
            .graphicsLayer {
                // Selection and press scales multiply, so with a press scale of 0.94 a pressed
                // selected tile lands near 1.08 × 0.94 ≈ 1.015.
                scaleX = scale * pressScale
                scaleY = scale * pressScale
                // Selected tiles rotate to -4 degrees, which is counterclockwise in graphicsLayer.
                rotationZ = tilt
            }
            .sticker(
                Color(if (selected) 0xFFFFD23F else 0xFFFFF4F8),
                14.dp,
                if (selected) 3.dp else 0.dp,
            )
            .selectable(
                selected = selected,
                interactionSource = press,
                indication = null,
                role = Role.RadioButton,
                onClick = {
                    if (!selected) {
                        // Tapping the already selected tile skips both the haptic and onPick, so
                        // reselecting never reports the same wrap again.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onPick(wrap)
                    }
                },
            )
            .semantics(mergeDescendants = false) {
                // TalkBack announces the wrap name
                contentDescription = a11y
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(modifier = Modifier
            .fillMaxSize()
            .padding(5.dp)
            .clearAndSetSemantics { },
        ) {
            // The preview always uses MINT and phase 0, so it stays still and looks the same
            // whatever hue the pair uses.
            drawEgg(Hue.MINT, wrap, true, phase = 0.0)
        }
    }
}
