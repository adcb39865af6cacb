/*
 * Renders the body of a mood picker sheet: a scrollable two-column grid of mood tiles above a
 * fixed footer holding the note field, the set button and an optional clear button. The chosen
 * mood, the note text and the clear-spinner flag live in MutableState objects owned by the caller,
 * so every tap handler writes into them and the next recomposition reflects the change. Tapping a
 * tile only records the selection. Set and clear each run their suspend callback in the given
 * scope and close the sheet only after that callback returns.
 */
package com.selmelio.app.home

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.MoodUi
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the mood picker sheet: the mood tiles, the note field, the set button and the clear button.
@Composable
private fun MoodPickerSheetContent(
    couple: com.selmelio.core.model.CoupleState,
    isEditable: Boolean,
    view: View,
    selected: MutableState<Vibe?>,
    isSubmitted: Boolean,
    scope: CoroutineScope,
    onSubmit: suspend (Vibe, String?) -> Unit,
    onClose: () -> Unit,
    ui: MoodUi,
    check: VibeCheck?,
    noteText: MutableState<String>,
    spinner: MutableState<Boolean>,
    onClear: suspend () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Scrollable content: heading and a two-column grid of mood tiles.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 6.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InkText(
                stringResource(R.string.mood_picker_sees, couple.partner.name, couple.theirPet.design.name),
                style = SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth(),
            )
            // Pairs the moods into rows, so five moods become [a,b], [c,d], [e].
            Vibe.entries.chunked(2).forEach { pair ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    pair.forEach { v ->
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            MoodTile(
                                v,
                                selected.value == v,
                                isEditable,
                                remember(view, v) { { onMoodTap(view, v, selected) } },
                            )
                        }
                    }
                    // An empty weighted box fills the missing slot on an odd last row, so a lone
                    // tile stays half width instead of stretching across the row.
                    if (pair.size == 1) Box(Modifier.weight(1f))
                }
            }
        }

        // Fixed footer: top rule, optional inline note, set, clear.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF4F8))
                .drawBehind {
                    // Drawn behind the footer at its top edge before padding applies, giving a
                    // full-width 2dp rule over the footer.
                    drawRect(
                        color = ink,
                        size = Size(size.width, 2.dp.toPx()),
                    )
                }
                .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Note appears once a feeling is picked.
            if (selected.value != null) {
                // The unkeyed remember keeps the first writer lambda. That works because it only
                // assigns into the same noteText state.
                NoteField(
                    noteText.value,
                    isSubmitted,
                    remember { { txt: String -> noteText.value = txt } },
                    isEditable,
                )
            }
            val setLabel = stringResource(R.string.mood_picker_set)
            // selected and noteText are not keys because confirmMood reads their current values
            // when the button is tapped, not when the lambda is built.
            val select = remember(view, scope, onSubmit, onClose) {
                { confirmMood(view, scope, selected, onSubmit, onClose, noteText) }
            }
            // Starts as the default pink and switches to the picked mood's own tint once a vibe is
            // selected.
            var tint = Color(0xFFFF5FA2)
            selected.value?.let { tint = it.tint }
            // Set needs a picked mood and is blocked once submitted or while any operation is
            // busy.
            var setEnabled = selected.value != null && !isSubmitted && !ui.busy
            // Busy is shown on set only when the work is not a clear. For example, after a clear
            // tap, spinner is true and ui.busy is true, so setBusy is false and the spinner
            // appears in the clear slot instead.
            var setBusy = ui.busy && !spinner.value
            PillButton(setLabel, select, Modifier.testTag("mood_set"), tint = tint, enabled = setEnabled, height = 52.dp, busy = setBusy)
            // The clear control exists only when a check is present.
            check?.let {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // A spinner stands in for the clear button while a clear is in flight.
                    if (ui.busy && spinner.value) {
                        Box(Modifier.heightIn(min = 44.dp), contentAlignment = Alignment.Center) { InkSpinner(size = 18.dp) }
                    }
                    else {
                        Box(
                            Modifier
                                .alpha(if (ui.busy) 0.5f else 1f)
                                .testTag("mood_clear"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            SoftButton(
                                stringResource(R.string.mood_picker_clear),
                                remember(ui, view, scope, onClear, onClose) {
                                    { clearMood(ui, view, scope, spinner, onClear, onClose) }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun onMoodTap(
    view: android.view.View,
    vibe: Vibe,
    selected: androidx.compose.runtime.MutableState<Vibe?>,
) {
    // Gives a light tick for a tile selection, distinct from the confirm haptic used by set and
    // clear.
    view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    selected.value = vibe
}

private fun confirmMood(
    view: android.view.View,
    scope: kotlinx.coroutines.CoroutineScope,
    selected: androidx.compose.runtime.MutableState<Vibe?>,
    onSubmit: suspend (Vibe, String?) -> Unit,
    onClose: () -> Unit,
    noteText: androidx.compose.runtime.MutableState<String>,
) {
    // With no mood picked this returns before any haptic or launch.
    val vibe = selected.value ?: return
    view.performHapticFeedback(confirmHaptic)
    scope.launch {
        // A blank note becomes null, so "   " is sent as null, while a non-blank note is passed
        // untrimmed.
        onSubmit(vibe, noteText.value.ifBlank { null })
        // onClose runs only after onSubmit returns. If onSubmit throws, the sheet stays open.
        onClose()
    }
}

private fun clearMood(
    ui: MoodUi,
    view: android.view.View,
    scope: kotlinx.coroutines.CoroutineScope,
    spinner: androidx.compose.runtime.MutableState<Boolean>,
    onClear: suspend () -> Unit,
    onClose: () -> Unit,
) {
    // Drops repeat taps while an operation is already running.
    if (ui.busy) return
    // Setting the flag before launching lets the next composition replace the clear button with
    // the spinner and keep the set button from showing busy.
    spinner.value = true
    view.performHapticFeedback(confirmHaptic)
    scope.launch {
        onClear()
        // The flag resets before closing, so reopening the sheet shows the clear button again.
        spinner.value = false
        onClose()
    }
}
