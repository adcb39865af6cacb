/*
 * Draws two cards for the pairing screen. CodeCard branches on whether state.invite holds a code:
 * with none it shows only a get-code button, and with one it shows the code, the wrap picker, a
 * share button and a new-link button. WarningCard slides a dismissible notice in and out, and
 * remembers the last warning so its text stays available while the card leaves. Both take
 * reduceMotion to swap timed animations for instant ones. Every action goes out through caller
 * callbacks, and the only state kept here is the remembered warning.
 */
package com.selmelio.app.pair

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.art.EggWrap

/** Invite code card: a get-code button, or the code with the wrap picker and share actions. */
@Composable
private fun CodeCard(
    state: PairState,
    onGetCode: () -> Unit,
    enabled: Boolean,
    reduceMotion: Boolean,
    wrap: EggWrap,
    onWrapChange: (EggWrap) -> Unit,
    shared: Boolean,
    onShare: () -> Unit,
    shareBusy: Boolean,
    sharing: Boolean,
) {
    StickerCard(
        containerColor = SelmelioColors.Pink,
        glowing = false,
        instant = reduceMotion,
        onClick = null,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null invite and an invite with a null code both lead to the get-code branch.
            val code = state.invite?.code
            if (code == null) {
                // Only this button appears in this branch, so it takes state.busy directly,
                // without the sharing check used on the new-link button below.
                PillButton(
                    text = stringResource(R.string.pair_get_code),
                    onClick = onGetCode,
                    enabled = enabled,
                    busy = state.busy,
                )
            } else {
                InkText(
                    text = stringResource(R.string.pair_your_code),
                    style = SelmelioType.body(14f, FontWeight.Black),
                )
                // Joining the characters with spaces makes a screen reader spell the code one
                // character at a time, so "AB12" goes into the format string as "A B 1 2".
                val codeA11y = stringResource(
                    R.string.pair_code_a11y,
                    code.toList().joinToString(" "),
                )
                // Keyed on the code string, so a fresh code fades over the old one in 200 ms,
                // while snap() swaps it at once under reduceMotion.
                Crossfade(
                    targetState = code,
                    animationSpec = if (reduceMotion) snap() else tween(200),
                    label = "code",
                ) { shown ->
                    SelectionContainer {
                        InkText(
                            text = shown,
                            style = SelmelioType.shout(52f).copy(
                                letterSpacing = 4.sp,
                                textAlign = TextAlign.Center,
                            ),
                            modifier = Modifier.semantics {
                                contentDescription = codeA11y
                            },
                        )
                    }
                }

                // The selected wrap is not stored here; the picker shows the wrap it is given and
                // reports changes through onWrapChange.
                WrapPicker(wrap, onWrapChange, reduceMotion)

                // The label changes to the share-again text once the caller passes shared as true,
                // and the spinner follows shareBusy, not state.busy.
                PillButton(
                    text = stringResource(if (shared) R.string.pair_share_again else R.string.pair_share),
                    onClick = onShare,
                    enabled = enabled,
                    busy = shareBusy,
                )
                val newLinkA11y = stringResource(R.string.pair_new_link_a11y)
                // Reuses onGetCode, so it asks for a fresh code the same way the first button
                // does.
                PillButton(
                    text = stringResource(R.string.pair_new_link),
                    onClick = onGetCode,
                    modifier = Modifier.semantics {
                        contentDescription = newLinkA11y
                    },
                    containerColor = Color.White,
                    enabled = enabled,
                    // The share in flight keeps this button out of its busy state.
                    busy = state.busy && !sharing,
                )
                InkText(
                    text = stringResource(R.string.pair_works_14),
                    style = SelmelioType.body(13f, FontWeight.ExtraBold),
                    modifier = Modifier.alpha(0.8f),
                )
            }
        }
    }
}

/**
 * Shows a warning with a dismiss button while warning is non-null. Dismissing only calls
 * onDismiss, so the card hides only when the caller then passes null.
 */
@Composable
fun WarningCard(warning: Warning?, onDismiss: () -> Unit, reduceMotion: Boolean) {
    // Hold the last non-null warning so the dismiss exit animation has its text.
    var held by remember { mutableStateOf(warning) }
    // Runs on every recomposition with a non-null warning, so held always tracks the newest one.
    // When warning turns null, held keeps its old value.
    if (warning != null) held = warning
    // Visibility follows warning, not held. No exit transition is given, so AnimatedVisibility
    // uses its default exit even under reduceMotion.
    AnimatedVisibility(
        visible = warning != null,
        enter = if (reduceMotion) EnterTransition.None else
            fadeIn(tween(180)) + slideInVertically(tween(180)) { -it / 4 },
    ) {
        // held is null only if no warning has arrived since this card entered composition, and
        // then nothing is drawn.
        val w = held ?: return@AnimatedVisibility
        StickerCard(
            containerColor = SelmelioColors.Paper,
            glowing = true,
            instant = reduceMotion,
            modifier = Modifier.semantics(mergeDescendants = true) {
                // With mergeDescendants, the card is read as one node with this prefixed text.
                contentDescription = "Heads up. ${w.text}"
            },
            onClick = null,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Shows a fixed 22 dp "!" badge inside a circular ink border.
                Text(
                    text = "!",
                    style = SelmelioType.shout(15f),
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.5.dp, InkStroke, androidx.compose.foundation.shape.CircleShape),
                    textAlign = TextAlign.Center,
                )
                // weight(1f) gives the text all width left over by the badge and button, so a long
                // warning wraps instead of pushing the button off the row.
                InkText(
                    text = w.text,
                    style = SelmelioType.body(14f, FontWeight.ExtraBold),
                    modifier = Modifier.weight(1f),
                )
                // The wrapper Box carries the spoken dismiss label for the button inside it.
                Box(
                    modifier = Modifier.semantics { contentDescription = "Got it. Dismiss this message" },
                ) {
                    PillButton(
                        text = "Got it",
                        onClick = onDismiss,
                        fill = false,
                        containerColor = SelmelioColors.Paper,
                        modifier = Modifier.padding(0.dp),
                    )
                }
            }
        }
    }
}
