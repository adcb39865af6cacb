/*
 * Builds the jar's idea editor: a white sticker box holding a placeholder and a capped text field
 * over a live character counter, plus the confirm step that stores the idea. The column and the
 * confirm step reach the text only through ideaEditorText and setIdeaEditorText. Because of that,
 * the field, placeholder and counter all reflect the same state.
 */
package com.selmelio.app.daily

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.PlanIdea

@Composable
private fun ideaEditorColumnContent(
    maxLength: Int,
    description: String,
    state: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Box stacks its children, so the placeholder is drawn under the field and shows through
        // only while the text is empty.
        Box(
            Modifier
                .fillMaxWidth()
                .sticker(Color.White, 16.dp)
                .padding(12.dp),
        ) {
            // Placeholder is hidden from accessibility; the field carries its own description.
            if (ideaEditorText(state).isEmpty()) {
                InkText(
                    stringResource(R.string.jar_placeholder),
                    SelmelioType.hand(24f).fade(0.4f),
                    Modifier.clearAndSetSemantics { },
                )
            }
            BasicTextField(
                value = ideaEditorText(state),
                // Input is cut to at most maxLength characters.
                onValueChange = { setIdeaEditorText(state, it.take(maxLength)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("jar_text_field")
                    .semantics { contentDescription = description },
                textStyle = SelmelioType.hand(24f),
                maxLines = 3,
                cursorBrush = SolidColor(Ink),
            )
        }
        // The counter reads the same capped text, so the first number never exceeds maxLength; for
        // example, "pizza night" with maxLength 40 passes 11 and 40 to plans_title_count.
        InkText(
            stringResource(R.string.plans_title_count, ideaEditorText(state).length, maxLength),
            SelmelioType.body(11f, FontWeight.ExtraBold).fade(0.5f).copy(textAlign = TextAlign.End),
            Modifier.fillMaxWidth(),
        )
    }
}

private fun ideaEditorConfirm(
    view: View,
    onSave: (PlanIdea) -> Unit,
    onDone: () -> Unit,
    text: MutableState<String>,
    detail: MutableState<String>
) {
    // The haptic fires first, then the idea is saved, then onDone runs, always in that order.
    view.performHapticFeedback(confirmHaptic())
    // Only the title is trimmed, so "  tacos " saves as "tacos", while the counter above counted
    // the untrimmed eight characters.
    onSave(PlanIdea(ideaEditorText(text).trim(), ideaEditorDetail(detail)))
    onDone()
}
