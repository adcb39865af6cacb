/*
 * Draws the chat composer's round voice-memo button and sends touch and accessibility clicks to
 * the same toggle callback. Its scale animates toward a target picked from three inputs: the
 * animations-off setting, the recording flag, and a local press flag that the tap detector sets.
 * The accessibility labels change with recording state, and a cancel action is offered only while
 * a memo is recording.
 */
package com.selmelio.app.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff

/**
 * Dark colour used for the button's 3 dp circular outline.
 */
private val Ink = Color(0xFF2B1236)

// Round record button: grows while a memo is recording, shrinks slightly while pressed.
@Composable
private fun MicButton(
    state: ComposerState,
    enabled: Boolean,
    onCancel: () -> Unit,
    onToggle: () -> Unit,
) {
    val recordingLabel = stringResource(R.string.chat_memo_record)
    val recordingActionLabel = stringResource(R.string.chat_memo_stop_send)
    val micLabel = stringResource(R.string.chat_memo_hint)
    val cancelLabel = stringResource(R.string.chat_memo_cancel)
    val animationsOff = rememberAnimationsOff()
    val memoRecording = state.memoRecording
    val pressed = remember { mutableStateOf(false) }
    // Keeps the latest onToggle reachable from the gesture coroutine, which restarts only when
    // enabled changes and would otherwise call a stale lambda.
    val currentToggle = rememberUpdatedState(onToggle)
    val scale =
        animateFloatAsState(
            targetValue =
                when {
                    // Order matters here: turning animations off overrides everything, and
                    // recording beats pressing, so a press during recording keeps the scale at
                    // 1.35.
                    animationsOff -> 1f
                    memoRecording -> 1.35f
                    pressed.value && enabled -> 0.92f
                    else -> 1f
                },
            animationSpec = if (animationsOff) snap() else spring(dampingRatio = 0.6f, stiffness = 500f),
            label = "mic",
        )
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .graphicsLayer {
                    // Scaling happens in the graphics layer, so layout stays 48 dp while the
                    // drawing grows to about 64.8 dp when recording and does not push neighbouring
                    // views.
                    scaleX = scale.value
                    scaleY = scale.value
                }
                .pointerInput(enabled) {
                    // When disabled, no gesture detector is installed, so taps do nothing and the
                    // press flag is never set.
                    if (!enabled) return@pointerInput
                    // tryAwaitRelease returns on both release and cancellation, so the press flag
                    // is cleared either way.
                    detectTapGestures(onPress = { pressed.value = true; tryAwaitRelease(); pressed.value = false },
                        onTap = { currentToggle.value() })
                }
                .semantics {
                    role = Role.Button
                    // While recording, the default click stops and sends the memo, and a separate
                    // custom action cancels it.
                    if (memoRecording) {
                        contentDescription = recordingActionLabel
                        customActions = listOf(
                            CustomAccessibilityAction(cancelLabel) { onCancel(); true },
                        )
                        onClick { currentToggle.value(); true }
                    } else {
                        contentDescription = recordingLabel
                        onClick(label = micLabel) { currentToggle.value(); true }
                    }
                    // Marks the node as disabled for assistive services when the button is
                    // disabled.
                    if (!enabled) disabled()
                },
        contentAlignment = Alignment.Center,
    ) {
        // The 46 dp circle sits centred in the 48 dp box, leaving 1 dp on each side.
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(if (memoRecording) Color(0xFFFF4D3D) else Color(0xFFFFD23F))
                    .border(3.dp, Ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Has no own description because the outer semantics already describes the button.
            Image(
                painter = painterResource(if (memoRecording) R.drawable.ic_stop else R.drawable.ic_mic),
                contentDescription = null,
                modifier = Modifier.size(if (memoRecording) 16.dp else 19.dp),
            )
        }
    }
}
