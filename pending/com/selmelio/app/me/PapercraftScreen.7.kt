/*
 * Builds the export controls of a papercraft screen from a PapercraftModel: a failure card with a
 * retry button, a share button, a print button and two notes, plus a helper that draws a plate
 * behind a mood chip. The model's failed flag shows the card and moves focus to it, busy disables
 * both buttons, and exporting decides which button gets its busy flag set. The off flag swaps the
 * springy card entrance for a plain fade, and large stacks the buttons in a column instead of
 * sharing one row.
 */
package com.selmelio.app.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkText
import com.selmelio.app.design.sticker

// Backing plate drawn behind a mood chip, shifted 3dp down; pill-shaped unless [boxy].
private fun DrawScope.drawMoodChipPlate(lifted: Boolean, color: Color, boxy: Boolean) {
    // When not lifted nothing is drawn, so the chip sits with no plate.
    if (lifted) {
        val topLeft = Offset(0f, 3.dp.toPx())
        // Half the height gives fully round ends, e.g. a 40px tall chip gets a 20px radius; boxy
        // uses a fixed 18dp corner instead.
        val radius = if (boxy) 18.dp.toPx() else size.height / 2f
        // The plate keeps the chip's full size, so after the 3dp shift its bottom edge lies 3dp
        // below the chip's bounds.
        drawRoundRect(color, topLeft, size, CornerRadius(radius, radius))
    }
}

@Composable
private fun Controls(model: PapercraftModel, off: Boolean, large: Boolean) {
    // remember keeps one requester across recompositions, so the effect and the headline's
    // modifier always refer to the same object.
    val focusRequester = remember { FocusRequester() }
    // Move focus to the "smudged" headline when an export fails;
    // `runCatching` swallows a focus target that is not attached yet.
    LaunchedEffect(model.failed) {
        // The effect restarts only when failed changes, and it requests focus only on the change
        // to true; clearing the failure leaves focus where it is.
        if (model.failed) runCatching { focusRequester.requestFocus() }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With off only a 200ms fade plays; otherwise the card also slides in on a bouncy spring
        // from a quarter of its height below. Exit is always the 200ms fade.
        AnimatedVisibility(
            visible = model.failed,
            enter = if (off) fadeIn(tween(200))
            else fadeIn() +
                slideInVertically(spring(dampingRatio = 0.6f, stiffness = 300f)) { it / 4 },
            exit = fadeOut(tween(200)),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .sticker(Color.White, 18.dp)
                    .padding(14.dp)
                    .testTag("paper-smudged")
                    // Announce the failure to accessibility services right away.
                    .semantics { liveRegion = LiveRegionMode.Assertive },
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Focus target of the failure effect above.
                InkText(
                    stringResource(R.string.paper_smudged),
                    SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
                    Modifier.focusRequester(focusRequester).focusable(),
                )
                // The retry button calls model.retry directly; the card stays until model.failed
                // turns false.
                val tryAgainText = stringResource(R.string.paper_try_again)
                SoftButton(
                    text = tryAgainText,
                    color = Color(0xFFFFF4C8),
                    onClick = model::retry,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // These strings are resolved here because stringResource is composable and cannot be
        // called inside the non-composable semantics blocks below.
        val busyHintText = stringResource(R.string.paper_busy_hint)
        val shareHintText = stringResource(R.string.paper_share_hint)

        // The buttons are lambdas taking a modifier so the same button can be placed with a weight
        // inside the Row or with no weight inside the Column.
        val shareButton: @Composable (Modifier) -> Unit = { weightModifier ->
            val shareText = stringResource(R.string.paper_share)
            val descriptionModifier = Modifier.semantics {
                // While busy the button reports the busy hint as its state, alongside being
                // disabled.
                if (model.busy) stateDescription = busyHintText
                // A null action only relabels the click for accessibility services; clicks still
                // go to model::share through PillButton.
                onClick(label = shareHintText, action = null)
            }
            PillButton(
                shareText, model::share,
                weightModifier.then(descriptionModifier),
                enabled = !model.busy, busy = model.exporting == PapercraftModel.Export.SHARE,
                iconSpacing = 8.dp,
                icon = { InkText("↗", SelmelioType.hand(18f)) },
            )
        }
        // Unlike share, print gets no custom click label, only the busy state description.
        val printButton: @Composable (Modifier) -> Unit = { weightModifier ->
            val printText = stringResource(R.string.paper_print)
            val descriptionModifier = Modifier.semantics {
                if (model.busy) stateDescription = busyHintText
            }
            PillButton(
                printText, model::print,
                weightModifier.then(descriptionModifier),
                Color(0xFFFFD23F), enabled = !model.busy,
                busy = model.exporting == PapercraftModel.Export.PRINT,
                iconSpacing = 8.dp,
                icon = { InkText("⎙", SelmelioType.hand(18f)) },
            )
        }

        // Large stacks the buttons start-aligned at their own widths; the Row splits its width
        // equally, each button getting half after the 12dp gap.
        if (large) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                shareButton(Modifier)
                printButton(Modifier)
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                shareButton(Modifier.weight(1f))
                printButton(Modifier.weight(1f))
            }
        }

        // Quiet notes below the buttons.
        Note(
            model.noPrinter,
            stringResource(R.string.paper_no_printer),
            Color(0xFF2B1236),
            off,
        )
        Note(
            model.snipped,
            stringResource(R.string.paper_snipped),
            Color(0xFF2F4BFF),
            off,
        )
    }
}
