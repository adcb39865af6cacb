/*
 * Draws a square doodle pad that turns touch drags into points on a DoodlePad and shows a fading
 * placeholder while the pad is empty. The caller owns the pad state: it passes the current pad in,
 * lets the pointer handler read the newest one through latest, and receives each extended pad
 * through update. Each point is built on latest() rather than the composed pad, so fast drags
 * never drop points added since the last recomposition.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.rules.DoodlePad

@Composable
private fun Canvas(
    pad: DoodlePad,
    busy: Boolean,
    side: Dp,
    modifier: Modifier,
    onTouch: () -> Unit,
    update: (DoodlePad) -> Unit,
    latest: () -> DoodlePad
) {
    // Touch positions are divided by this pixel side, so a touch at 150 px on a 300 px side is
    // stored as 0.5.
    val sidePx = with(LocalDensity.current) { side.toPx().toDouble() }
    val title = stringResource(R.string.turn_pad)
    val stateText = stringResource(if (pad.isEmpty()) R.string.turn_pad_empty else R.string.turn_pad_has)
    val hint = stringResource(R.string.turn_pad_hint)
    val placeholderAlpha by animateFloatAsState(
        if (pad.isEmpty()) 1f else 0f,
        tween(150),
        label = "placeholder"
    )
    // rememberUpdatedState lets the gesture loop call the newest lambdas without restarting
    // pointerInput, whose only keys are sidePx and busy.
    val touch by rememberUpdatedState(onTouch)
    val push by rememberUpdatedState(update)
    Box(
        modifier = modifier
            .size(side)
            .testTag("doodle-canvas")
            .pointerInput(sidePx, busy) {
                // While busy, no gestures are awaited at all, and because busy is a key, toggling
                // it restarts the handler.
                if (busy) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // touch fires once per press, before the first point is pushed.
                    touch()
                    // Points are stored relative to the canvas side length.
                    push(latest().withPoint(down.position.x / sidePx, down.position.y / sidePx))
                    drag(down.id) { change ->
                        change.consume()
                        push(latest().withPoint(change.position.x / sidePx, change.position.y / sidePx))
                    }
                }
            }
            .semantics {
                contentDescription = title
                // State and hint are read together as one announcement.
                stateDescription = "$stateText. $hint"
            }
    ) {
        DoodleDrawing(pad.doodle, Modifier.fillMaxSize(), 22.dp, 4.dp, 3.dp)
        // Once the 150 ms fade reaches zero, the placeholder leaves composition entirely.
        if (placeholderAlpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = placeholderAlpha }
                    .semantics { hideFromAccessibility() },
                contentAlignment = Alignment.Center
            ) {
                // The placeholder text keeps the hand style's color at 35% alpha.
                val style = SelmelioType.hand(26f)
                InkText(
                    stringResource(R.string.turn_draw_here),
                    style.copy(color = style.color.copy(alpha = 0.35f))
                )
            }
        }
    }
}
