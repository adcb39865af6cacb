/*
 * Draws the mood picker's note row: a single-line text field that slides and fades in, next to a
 * count of trimmed characters out of 60. The caller owns the text and the over flag, and edits
 * only go out through onChange, so the field itself does not cap the text. The visible count is
 * hidden from accessibility services, and the same figures are given to them as the field's state
 * description instead.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker

// Note input with an animated fade-in and a character count.
@Composable
private fun NoteField(
    note: String,
    over: Boolean,
    onChange: (String) -> Unit,
    off: Boolean,
) {
    val focusManager = LocalFocusManager.current
    // Starting at 1 when off is set shows the row fully at once, with no entrance; otherwise it
    // starts invisible.
    val appear = remember { Animatable(if (off) 1f else 0f) }
    // Keyed on Unit, so the 300 ms animation runs once when the row enters composition, not on
    // each keystroke; with off set it does nothing.
    LaunchedEffect(Unit) { if (!off) appear.animateTo(1f, tween(300)) }
    // Counts trimmed text, so "  hi  " gives 2 while the field still holds 6 characters.
    val length = note.trim().length
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block below.
    val countA11y = stringResource(R.string.mood_picker_count_a11y, length, 60)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                alpha = appear.value
                // At appear 0 the row sits 12 dp low and is transparent; at 0.5 it is 6 dp low and
                // half visible; at 1 it is in place. Reading the value inside graphicsLayer
                // applies each frame at draw time instead of recomposing the row.
                translationY = (1f - appear.value) * 12.dp.toPx()
            }
            .sticker(Color.White, radius = 16.dp, offset = 0.dp, shadow = 3.dp)
            .heightIn(min = 46.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Done key only clears focus; it does not send the note anywhere.
        BasicTextField(
            value = note,
            onValueChange = onChange,
            singleLine = true,
            textStyle = SelmelioType.body(16f, FontWeight.ExtraBold),
            cursorBrush = SolidColor(Ink),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            modifier = Modifier
                .weight(1f)
                .testTag("mood_note")
                .semantics { stateDescription = countA11y },
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Tests the raw note, so whitespace-only text hides the hint even though the
                    // count reads 0.
                    if (note.isEmpty()) {
                        InkText(
                            stringResource(R.string.mood_picker_note),
                            SelmelioType.body(16f, FontWeight.ExtraBold).let {
                                // The hint reuses the field's text style at 45% of its own alpha.
                                it.copy(color = it.color.copy(alpha = 0.45f))
                            },
                        )
                    }
                    // Drawn after the hint, so typed text and cursor sit on top of it.
                    inner()
                }
            },
        )
        // The count is dimmed below 60 and fully opaque at 60 or more, but only the caller's over
        // flag adds the red pill behind it.
        InkText(
            stringResource(R.string.mood_picker_count, length, 60),
            SelmelioType.body(12f, FontWeight.Black).copy(
                color = Ink.copy(
                    alpha = if (length < 60) 0.5f else 1f,
                ),
                fontFeatureSettings = "tnum",
            ),
            modifier = Modifier
                .then(
                    if (over) Modifier
                        .background(
                            Color(0xFFFF4D3D),
                            RoundedCornerShape(50),
                        )
                        .border(2.dp, Ink, RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                    else Modifier,
                )
                .testTag("mood_count")
                .clearAndSetSemantics { },
        )
    }
}
