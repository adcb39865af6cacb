/*
 * Draws the chat composer's send control: a 48dp outer box takes clicks, press scaling and
 * accessibility semantics, and wraps a smaller bordered circle that shows either a spinner or an
 * arrow. Whether it can be pressed comes from the caller's enabled flag combined with
 * ComposerState.canSend. That one value drives the click handler, the disabled semantics, the fill
 * colour and the press animation, so they cannot disagree.
 */
package com.selmelio.app.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.rememberAnimationsOff

private val Ink = Color(0xFF2B1236)

/**
 * Diameter in dp of the visible circle, smaller than MIN_TOUCH so the outer box adds 1dp of hit
 * area on each side (48 - 46 = 2).
 */
private const val SEND_SIZE = 46

/** Minimum touch target. */
private const val MIN_TOUCH = 48

// Circular send button that scales on press, reports its state to
// accessibility, and shows a spinner while a message is being sent.
@Composable
internal fun SendButton(state: ComposerState, enabled: Boolean, onSend: () -> Unit) {
    val a11y = stringResource(R.string.chat_send_note)
    val sendingA11y = stringResource(R.string.chat_sending_a11y)
    // When animations are off, the scale target stays 1f, so the button never shrinks on press.
    val reducedMotion = rememberAnimationsOff()
    // Remembered so the same source feeds both clickable and collectIsPressedAsState across
    // recompositions; a fresh one each time would lose the pressed state.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val canPress = enabled && state.canSend
    // Shrinks to 0.92f only while pressed and able to act, so pressing a disabled button leaves
    // the scale at 1f.
    val scale by animateFloatAsState(
        targetValue = if (pressed && canPress && !reducedMotion) 0.92f else 1f,
        label = "send",
    )

    Box(
        modifier = Modifier
            .size(MIN_TOUCH.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = canPress,
                role = Role.Button,
                onClick = onSend,
            )
            .semantics {
                contentDescription = a11y
                // A state description is reported only while sending; otherwise just the content
                // description is announced.
                if (state.sending) stateDescription = sendingA11y
                if (!canPress) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(SEND_SIZE.dp)
                .clip(CircleShape)
                .background(if (canPress) Color(0xFF3DDC97) else Color(0xFFD9CDD3))
                .border(3.dp, Ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (state.sending) {
                InkSpinner(size = 20.dp)
            } else {
                // The icon's description is null because the outer box's semantics already carry
                // the button label.
                Image(
                    painter = painterResource(R.drawable.ic_arrow_up),
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                )
            }
        }
    }
}
