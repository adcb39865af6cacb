/*
 * Draws the voice-memo bar in the chat composer from a ComposerState snapshot. Its flags pick each
 * part: memoRecording chooses a pulsing red dot or a mic icon and a live or stored clock,
 * memoWarning turns the clock red and shows the seconds left, and sending disables cancel.
 * Decorative parts are hidden from screen readers, so the spoken content comes down to the cancel
 * label and, when not recording, the clock.
 */
package com.selmelio.app.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker

/**
 * Dark colour shared by the cancel ring outline, the clock text and the faded hint.
 */
private val Ink = Color(0xFF2B1236)

// The memo bar draws the cancel control, the recording indicator, the memo clock and the
// optional hint or warning text.
@Composable
private fun MemoBar(state: ComposerState, modifier: Modifier, onCancel: () -> Unit) {
    val reduceMotion = rememberAnimationsOff()
    val cancelLabel = stringResource(R.string.chat_memo_cancel)
    // At large font scales the side hint is dropped to leave room for the cancel target and the clock.
    val smallish = LocalDensity.current.fontScale <= 1.3f

    // While recording with animations on, alpha swings from 0.55 to 1 over 500 ms and back, so one
    // full pulse takes 1000 ms. Otherwise the dot stays fully opaque at 1f.
    val dotAlpha = if (!reduceMotion && state.memoRecording) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            initialValue = 0.55f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
            label = "dotAlpha",
        ).value
    } else {
        1f
    }

    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .sticker(Color(0xFFFFFBEA), radius = 20.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48 dp box is the touch target around the 24 dp visible circle. Cancel is disabled
        // while state.sending is true.
        Box(
            Modifier
                .size(48.dp)
                .clickable(enabled = !state.sending, role = Role.Button, onClick = onCancel)
                .semantics(mergeDescendants = false) { contentDescription = cancelLabel },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFD23F))
                    .border(2.5.dp, Ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
        // The red dot shows only while recording and the mic icon shows otherwise. Neither is
        // announced.
        if (state.memoRecording) {
            Box(
                Modifier
                    .size(12.dp)
                    .graphicsLayer { alpha = dotAlpha }
                    .clip(CircleShape)
                    .background(Color(0xFFFF4D3D))
                    .clearAndSetSemantics { },
            )
        } else {
            Image(painterResource(R.drawable.ic_mic), contentDescription = null, modifier = Modifier.size(16.dp))
        }
        // A stored memo's duration is used when not recording. With no memo the clock reads
        // clock(0).
        val shownMs = if (state.memoRecording) state.memoElapsedMs else state.memo?.durationMs ?: 0L
        // Mute the live clock to screen readers while recording.
        val clockSemantics = if (state.memoRecording) Modifier.clearAndSetSemantics { } else Modifier
        // "tnum" gives every digit the same width, so the clock does not shift sideways as it
        // ticks.
        InkText(
            clock(shownMs),
            SelmelioType.body(15f, FontWeight.W900).copy(
                color = if (state.memoWarning) Color(0xFFFF4D3D) else Ink,
                fontFeatureSettings = "tnum",
            ),
            modifier = clockSemantics,
        )
        // The weighted spacer takes the free width and pushes the trailing text to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        // The warning wins over the hint and can show even when not recording. The hint needs both
        // recording and fontScale ≤ 1.3, so at a scale of 1.5 it is dropped.
        if (state.memoWarning) {
            InkText(
                stringResource(R.string.chat_memo_left, state.memoSecondsLeft),
                SelmelioType.body(13f, FontWeight.W900).copy(color = Color(0xFFFF4D3D)),
                modifier = Modifier.padding(end = 10.dp),
            )
        } else if (state.memoRecording && smallish) {
            InkText(
                stringResource(R.string.chat_memo_tap_send),
                SelmelioType.hand(18f).copy(color = Ink.copy(alpha = 0.7f)),
                modifier = Modifier
                    .padding(end = 10.dp)
                    .clearAndSetSemantics { },
            )
        }
    }
}
