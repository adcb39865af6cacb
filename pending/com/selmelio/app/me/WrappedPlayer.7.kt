/*
 * Lays out the end-of-wrapped action buttons (Done, Again and Save) and a failure notice above
 * them. Buttons reads the share model's printing and saveFailed flags once per composition. From
 * them it picks the Save label, icon and spoken description. It builds each button as a composable
 * lambda over a Modifier, so the same three can go in a column, a row or a mix. The arrangement
 * depends on whether there are cards, the large flag and the width BoxWithConstraints measures.
 * The Save click forwards to the share model, and Save stays disabled while no model is present.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.share.WrappedShareModel

/**
 * Vertical padding is added on top of the caller's modifier, so in any layout only the Done button
 * grows by this amount above and below.
 */
@Composable
private fun ButtonsDone(text: String, onClose: () -> Unit, padding: Dp, modifier: Modifier) =
    Button(RPButtonTier.TERTIARY, text, onClose, Icons.Rounded.Close, enabled = true, modifier.padding(vertical = padding))


/**
 * Always enabled; the caller's modifier alone decides whether it fills the width or shares a row
 * by weight.
 */
@Composable
private fun ButtonsAgain(text: String, onAgain: () -> Unit, modifier: Modifier) =
    Button(RPButtonTier.SECONDARY, text, onAgain, Icons.Rounded.Refresh, enabled = true, modifier)


// Disabled until a share model exists; the a11y label and click hint replace the visible label.
@Composable
private fun ButtonsSave(label: String, printing: Boolean, share: WrappedShareModel?, a11yLabel: String, hint: String, modifier: Modifier) =
    Button(RPButtonTier.PRIMARY, label, { share?.onShare() }, if (printing) Icons.Rounded.Check else Icons.Rounded.Download, enabled = share != null, modifier = modifier
        .testTag(Tag_WrappedSave)
        .semantics(mergeDescendants = true, properties = {
            contentDescription = a11yLabel
            role = Role.Button
            onClick(hint) { true }
        }))


/**
 * The large flag both forces the stacked layout and gives Done 6 dp of vertical padding, while
 * cards set to false hides everything except Done.
 */
@Composable
private fun Buttons(
    cards: Boolean,
    share: WrappedShareModel?,
    onClose: () -> Unit,
    onAgain: () -> Unit,
    large: Boolean,
) {
    val done = stringResource(R.string.wrapped_done)
    val again = stringResource(R.string.wrapped_again)
    // With a null share both flags read false, so a missing model shows the Save All label with
    // the Download icon.
    val printing = share?.printing == true
    val failed = share?.saveFailed == true
    val save =
        stringResource(
            when {
                // Printing is tested before failed, so when both are true the label reads as
                // printing; the smudged notice still appears because it tests failed alone.
                printing -> R.string.wrapped_printing
                failed -> R.string.wrapped_try_again
                else -> R.string.wrapped_save_all
            },
        )

    // The spoken label follows printing only; a failed state keeps the normal save description.
    val saveA11y =
        if (printing) stringResource(R.string.wrapped_printing_cards) else stringResource(R.string.wrapped_save_all_a11y)
    // The hint becomes the label of the semantics click action on Save; that action only returns
    // true, and the actual tap runs the onShare lambda given to Button.
    val hint = stringResource(R.string.wrapped_save_all_hint)

    val printFailed = stringResource(R.string.wrapped_print_failed_a11y)
    val smudgedLabel = stringResource(R.string.wrapped_ink_smudged)
    val pad = if (large) 6.dp else 0.dp

    // Each button is a lambda over a Modifier, so the when below can reuse it with fillMaxWidth or
    // weight without repeating its arguments.
    val doneButton: @Composable (Modifier) -> Unit = { modifier -> ButtonsDone(done, onClose, pad, modifier) }
    val againButton: @Composable (Modifier) -> Unit = { modifier -> ButtonsAgain(again, onAgain, modifier) }
    val saveButton: @Composable (Modifier) -> Unit =
        { modifier -> ButtonsSave(save, printing, share, saveA11y, hint, modifier) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shown above the buttons while the last save failed; announced assertively.
        if (failed) {
            // remember keyed on the string keeps one lambda across recompositions and replaces it
            // only when the localized text changes.
            val failedDesc: SemanticsPropertyReceiver.() -> Unit =
                remember(printFailed) {
                    { contentDescription = printFailed; liveRegion = LiveRegionMode.Assertive }
                }
            // The semantics make screen readers speak the print-failed message rather than the
            // visible smudged label.
            InkText(
                smudgedLabel,
                SelmelioType.hand(18f).copy(color = Color(0xFF2B1236).copy(alpha = 0.8f), textAlign = TextAlign.Center),
                Modifier
                    .rotate(-2f)
                    .testTag("wrapped-smudged")
                    .semantics(properties = failedDesc),
            )
        }

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The branches are tested in order. A width of 280 dp stacks the buttons, 320 dp takes
            // the in-between branch and 400 dp puts all three in one row. With large set, they
            // stack even at 400 dp.
            when {
                // Without cards only Done is offered.
                !cards -> doneButton(Modifier)
                // Large or narrow: all three stacked.
                large || maxWidth < 300.dp ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Stacked order is Done, Again, Save, while the in-between layout puts
                        // Save first.
                        doneButton(Modifier.fillMaxWidth())
                        againButton(Modifier.fillMaxWidth())
                        saveButton(Modifier.fillMaxWidth())
                    }
                maxWidth >= 360.dp ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Equal weights give each button a third of the width left after the two
                        // 10 dp gaps.
                        doneButton(Modifier.weight(1f))
                        againButton(Modifier.weight(1f))
                        saveButton(Modifier.weight(1f))
                    }
                // In between: Save on its own line, Done and Again sharing the row below.
                else ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Save gets the full width here, and Done and Again then split the row
                        // below it equally.
                        saveButton(Modifier.fillMaxWidth())
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            doneButton(Modifier.weight(1f))
                            againButton(Modifier.weight(1f))
                        }
                    }
            }
        }
    }
}
