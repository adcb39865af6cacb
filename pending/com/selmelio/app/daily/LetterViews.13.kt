/*
 * Draws the letter reader as one full-screen stack: a gingham backdrop, the sealed envelope, the
 * opened page, a heart burst, a close button, and the photo and delete-confirm overlays. The
 * animatable `enter` drives a crossfade between the envelope and the page, while `opened` decides
 * which of them are composed at all. Both open controls pass the same arguments to `openLetter`.
 * The caller owns the `MutableState` holders. This code only sets and clears them, and each
 * overlay appears while its holder is set.
 */
package com.selmelio.app.daily

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.chat.PhotoViewer
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.home.pressScale
import com.selmelio.app.ui.Gingham
import com.selmelio.core.model.Letter
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the letter reader: the sealed envelope, the opened page, the close
 * button and the photo and delete-confirm overlays.
 */
@Composable
internal fun LetterReaderContent(
    enter: Animatable<Float, AnimationVector1D>,
    opened: MutableState<Boolean>,
    sender: String,
    letter: Letter,
    canOpen: Boolean,
    openProgress: Animatable<Float, AnimationVector1D>,
    onOpen: () -> Unit,
    hostView: View,
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    burstState: MutableState<Boolean>,
    isOwner: Boolean,
    recipient: String,
    loader: MediaLoader?,
    playback: MemoPlayback,
    confirmState: MutableState<Boolean>,
    photoState: MutableState<ByteArray?>,
    closeLabel: String,
    onBack: () -> Unit,
    onDelete: () -> Unit,
) {
    // Children are drawn in order, so later ones sit on top. The close button comes after both
    // pages so it stays above them, and the photo viewer and dialog come last.
    Box(modifier = Modifier.fillMaxSize()) {
        Gingham(base = Color(0xFFFFF4F8), stripe = Color(0xFFFF5FA2).copy(alpha = 0.1f))
        // Clamped so envelope and page alpha stay within 0..1 even if `enter` overshoots. For
        // example, a value of 0.5 fades the envelope to half and moves it 130dp down.
        val t = enter.value.coerceIn(0f, 1f)

        // The sealed envelope, shown until the page has fully come in.
        if (!opened.value || t < 1f) {
            // The envelope stays composed while the letter is unopened or the entry is still
            // running. During the transition it overlaps the page, and it is dropped once `opened`
            // is true and `t` reaches 1.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .graphicsLayer {
                        // At t = 0.25 the envelope is 75% opaque and shifted 65dp down.
                        alpha = 1f - t
                        translationY = 260.dp.toPx() * t
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                InkText(
                    stringResource(R.string.letters_sealed_from, sender),
                    SelmelioType.shout(26f).copy(textAlign = TextAlign.Center),
                    modifier = Modifier
                        .padding(top = 64.dp)
                        .semantics { heading() },
                )
                val writtenStyle = SelmelioType.body(14f)
                // The date line reuses the body colour at 65% alpha, so it reads quieter than the
                // heading.
                InkText(writtenOf(letter), writtenStyle.copy(color = writtenStyle.color.copy(alpha = 0.65f)))

                val openA11y = stringResource(R.string.letters_a11y_open)
                val pressSource = remember { MutableInteractionSource() }
                // Passing `canOpen` as `enabled` keeps the envelope from shrinking under a press
                // that cannot open it.
                val press = pressScale(pressSource, pressedScale = 0.96f, enabled = canOpen)
                // Height follows width through the aspect ratio: at the full 250dp the box is
                // about 168dp tall. It is then tilted 3 degrees counter-clockwise.
                Box(
                    modifier = Modifier
                        .padding(vertical = 10.dp)
                        .widthIn(max = 250.dp)
                        .aspectRatio(1.4880953f)
                        .rotate(-3f),
                ) {
                    // Drawn before the envelope and offset 5dp right and down, so it shows as a
                    // hard shadow behind it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .offset(5.dp, 5.dp)
                            .background(Ink, shape = RoundedCornerShape(13.dp)),
                    )
                    // Takes `openProgress.value` directly, so the envelope recomposes on each
                    // frame of that animation. The click has no ripple, and the press scale
                    // supplies the feedback.
                    LetterEnvelope(
                        Color(0xFFFFFBEA),
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { scaleX = press; scaleY = press }
                            .semantics { contentDescription = openA11y; role = Role.Button }
                            .clickable(interactionSource = pressSource, indication = null, role = Role.Button) {
                                // `canOpen` is handed to `openLetter` instead of disabling the
                                // click, so taps always reach it.
                                openLetter(openProgress, onOpen, hostView, scope, opening,
                                    canOpen, enter, opened, burstState)
                            },
                        openProgress.value,
                        4.dp,
                        false,
                    )
                }
                // Its semantics are cleared so a screen reader meets the open action only once, on
                // the envelope.
                PillButton(
                    stringResource(R.string.letters_open_it),
                    onClick = { openLetter(openProgress, onOpen, hostView, scope, opening,
                        canOpen, enter, opened, burstState) },
                    modifier = Modifier
                        .widthIn(max = 240.dp)
                        .clearAndSetSemantics { },
                    fill = Color(0xFF3DDC97),
                )
                Spacer(Modifier.size(64.dp))
            }
        }

        // The opened page, rising in as the envelope leaves.
        if (opened.value) {
            // The page fades in with `t` but scales and slides with the raw `enter` value. At
            // enter = 0.4 it is 40% opaque, scaled to 0.91 and lowered 240dp. At 1 it sits at full
            // size in place.
            Column(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        alpha = t
                        val scale = enter.value * 0.15f + 0.85f
                        scaleX = scale
                        scaleY = scale
                        translationY = 400.dp.toPx() * (1f - enter.value)
                    }
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(start = 20.dp, top = 64.dp, end = 20.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shown only to the owner and only while `letter.isOpened` is false. It holds the
                // opening-time chip and the delete action.
                if (isOwner && !letter.isOpened) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // With two weight-1 children, the non-filling chip takes at most half the
                        // row. The spacer pushes the delete action to the end.
                        Chip(stringResource(R.string.letters_opens_for, opensOf(letter), sender),
                            Modifier.weight(1f, fill = false), fill = Color(0xFFFFD23F))
                        Spacer(Modifier.weight(1f))
                        InkText(
                            stringResource(R.string.letters_delete),
                            SelmelioType.body(14f, FontWeight.Black),
                            Modifier
                                .heightIn(min = 44.dp)
                                .sticker(Color.White, 16.dp, 2.dp)
                                .clickable(role = Role.Button) { confirmState.value = true }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        )
                    }
                }
                // A tapped photo's bytes land in `photoState`, which opens the viewer below.
                LetterPaper(letter, isOwner, sender, recipient, loader, playback) {
                    photoState.value = it
                }
            }
        }

        // `HeartBurst` clears the flag itself through its callback, which removes it.
        if (burstState.value) {
            HeartBurst { burstState.value = false }
        }

        // Close button, top right, inside the safe drawing area.
        Box(Modifier
            .align(Alignment.TopEnd)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        ) {
            // The stock semantics are replaced with a label, a button role and an accessibility
            // click that calls `onBack` and reports it handled. The visible `clickable` adds no
            // ripple.
            Canvas(
                Modifier
                    .size(44.dp)
                    .clearAndSetSemantics {
                        contentDescription = closeLabel
                        role = Role.Button
                        onClick { onBack(); true }
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    )
                    .padding(horizontal = 2.dp, vertical = 3.dp)
                    .sticker(Color.White, 14.dp, 2.dp),
            ) {
                // Two strokes run 7dp each way from the centre, crossing as a 14dp-wide X with
                // round caps.
                val cx = size.width / 2f
                val cy = size.height / 2f
                val reach = 7.dp.toPx()
                val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                drawLine(Ink, Offset(cx - reach, cy - reach), Offset(cx + reach, cy + reach), stroke.width, stroke.cap)
                drawLine(Ink, Offset(cx + reach, cy - reach), Offset(cx - reach, cy + reach), stroke.width, stroke.cap)
            }
        }

        // Dismissing the viewer sets the state back to null, which removes it on the next
        // recomposition.
        photoState.value?.let { PhotoViewer(it) { photoState.value = null } }
        if (confirmState.value) {
            // Dismissing outside the dialog lowers `confirmState`. The dialog body also receives
            // that state along with `onBack` and `onDelete`.
            Dialog(onDismissRequest = { confirmState.value = false }) {
                ConfirmDialogContent(sender, onBack, onDelete, confirmState)
            }
        }
    }
}
