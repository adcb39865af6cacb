/*
 * Shows the user's opened doubles as cards, together with an error banner, a share sticker and a
 * leave-confirmation dialog. A notice raised here overrides the controller's notice, and each new
 * message is announced for accessibility. A tap to select a card calls actions.toggleSelected in a
 * coroutine, and the local selection flips only when that call succeeds. Setting leaveId opens a
 * dialog for the matching double, and the leaving flag blocks dismissal while a request runs. At a
 * font scale of 1.5 or more the cards stack vertically; otherwise they sit in a horizontally
 * scrolling row.
 */
package com.selmelio.app.me

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.pair.DoubleNotice
import com.selmelio.app.pair.OpenedDouble
import kotlinx.coroutines.launch

@Composable
fun DoublesRow(
    opened: List<OpenedDouble>,
    controllerNotice: DoubleNotice?,
    today: String,
    actions: DoubleActions,
    modifier: Modifier = Modifier,
    share: ((String) -> Unit)? = null,
    initialNotice: DoubleNotice? = null,
    initialLeaveId: String? = null,
) {
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val context = LocalContext.current
    val reduceMotion = rememberAnimationsOff()
    // Stack the cards in a column once the font scale is large.
    val stacked = LocalDensity.current.fontScale >= 1.5f
    // Notice raised by this composable itself; it takes precedence over the controller's notice.
    var localNotice by remember {
        // The initial notice becomes a Note only when text() is non-null, so a notice without text
        // starts with no local notice.
        mutableStateOf(initialNotice?.let { notice -> notice.text()?.let { Note(it, notice.spoken()) } })
    }
    var shareCopied by remember { mutableStateOf(false) }
    // Ids whose toggle request is still in flight; a further tap on such an id is ignored.
    var pending by remember { mutableStateOf(emptySet<String>()) }
    // Selections start over whenever the day changes.
    var selected by remember(today) { mutableStateOf(emptySet<String>()) }
    // Id of the double whose leave dialog is shown; null means no dialog.
    var leaveId by remember { mutableStateOf(initialLeaveId) }
    // True while a leave request is in flight.
    var leaving by remember { mutableStateOf(false) }
    val bondFailedNote: Note = Note(R.string.bond_notice_failed)
    val shareText = stringResource(R.string.double_share_text)
    val label = stringResource(R.string.double_share_label)
    // Keyed on Unit, so the refresh runs once on first composition and not on recomposition.
    LaunchedEffect(Unit) { actions.refresh() }
    // The controller's notice applies only when localNotice is null, and only if its text() is
    // non-null.
    val noticeRes = localNotice ?: controllerNotice?.let { notice -> notice.text()?.let { Note(it, notice.spoken()) } }
    val transientMessage = noticeRes?.let { stringResource(it.text) }
    val transientSpoken = noticeRes?.spoken?.let { stringResource(it) }
    // Keyed on the message text, so recomposing with the same message does not announce it again.
    LaunchedEffect(transientMessage) {
        transientMessage?.let { view.announceForAccessibility(transientSpoken ?: it) }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Dismissing clears both sources, because clearing only localNotice would let the
        // controller's notice show again.
        ErrorBanner(
            message = transientMessage,
            onDismiss = {
                localNotice = null
                actions.clearNotice()
            },
            modifier = Modifier.testTag("double_banner"),
            dismissLabel = transientSpoken,
        )
        ShareSticker(shareCopied, stacked, reduceMotion) {
            // Passes one callback that marks the share as copied and another that routes a failure
            // note into localNotice.
            requestDoubleShare(scope, actions::peekIssuedCredit, bondFailedNote, view, share, shareText, context, label,
                { shareCopied = true }) { localNotice = it }
        }
        // Nothing opened yet → render nothing.
        if (opened.isNotEmpty()) {
            // A single lambda serves both layouts, so the cards get the same callbacks. The
            // eyebrow index is one-based: the first card shows 1.
            val card: @Composable (Int, OpenedDouble) -> Unit = { index, od ->
                DoubleCard(
                    reduceMotion = reduceMotion, stacked = stacked, od = od,
                    eyebrow = stringResource(R.string.double_eyebrow_for, index + 1),
                    today = today, selected = od.double.id in selected,
                    onToggleSelected = {
                        val id = od.double.id
                        if (id !in pending) {
                            // The id is marked pending before the launch, so a second tap during
                            // the request does nothing.
                            pending = pending + id
                            scope.launch {
                                if (actions.toggleSelected(id)) {
                                    // If the call returns false, the selection is left unchanged
                                    // and the failure note is shown instead.
                                    selected = if (id in selected) selected - id else selected + id
                                } else {
                                    localNotice = bondFailedNote
                                }
                                // The id is removed on success and on failure alike, so the card
                                // can be toggled again.
                                pending = pending - id
                            }
                        }
                    },
                    onLeave = { localNotice = null; leaveId = od.double.id },
                )
            }
            if (stacked) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    opened.forEachIndexed { index, od -> card(index, od) }
                }
            } else {
                // The row is measured wider than its slot by the horizontal padding on both sides,
                // so the cards can scroll into the insets instead of being clipped at them.
                val padding = 22.dp
                Row(modifier = Modifier.layout { measurable, constraints ->
                        val extra = padding.roundToPx() shl 1
                        // An unbounded max width is passed through unchanged.
                        val widthExtra: Int = if (constraints.hasBoundedWidth) constraints.maxWidth + extra else constraints.maxWidth
                        val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = widthExtra))

                        // Reports the slot's own width but places the row 44px to the left. A
                        // 360px slot gets a 448px row spanning -44 to 404, so the overflow falls
                        // into both insets.
                        layout(constraints.maxWidth, placeable.height) { placeable.place(-padding.roundToPx(), 0) }
                    }
                    .horizontalScroll(rememberScrollState()).padding(horizontal = padding, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    opened.forEachIndexed { index, od -> card(index, od) }
                }
            }
        }
    }
    val target = leaveId
    // The dialog shows only while leaveId matches an opened double. If that double leaves the
    // list, leaveId stays set but nothing is shown.
    opened.firstOrNull { it.double.id == target }?.let { od ->
        if (target != null) {
            // Back and outside taps close the dialog unless a leave is in flight.
            val dismiss = { if (!leaving) leaveId = null }
            Dialog(onDismissRequest = dismiss) {
                // onDismissed clears leaveId without checking leaving, whereas onDismiss goes
                // through the guarded dismiss.
                LeaveConfirmCard(reduceMotion = reduceMotion, stacked = stacked, scope = scope, actions = actions, od = od,
                    bondFailedNote = bondFailedNote, leaving = leaving,
                    onLeavingChange = { leaving = it },
                    onDismissed = { leaveId = null },
                    onFailed = { localNotice = it }, onDismiss = dismiss)
            }
        }
    }
}
