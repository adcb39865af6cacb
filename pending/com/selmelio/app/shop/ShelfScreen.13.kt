/*
 * Draws the shelf's peek control and its caption, and picks grid column counts from the font
 * scale. PeekButton shows a full-width button only while peeked is false, and presents it to
 * accessibility services as a single labelled button. The caption below it always shows. The two
 * column helpers share the same font-scale thresholds and drop one column at each step as text
 * grows.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.core.model.CoupleState

@Composable
private fun PeekButton(state: CoupleState, peeked: Boolean, onPeek: () -> Unit) {
    val partnerName = state.partner.name
    val peekLabel = stringResource(R.string.shelf_peek_a11y, partnerName)
    val peekHintTxt = stringResource(R.string.shelf_peek_hint)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Once the caller sets peeked to true, the button goes away and only the caption is left.
        if (!peeked) {
            SoftButton(
                text = stringResource(R.string.shelf_peek_btn, partnerName),
                tone = Color.White,
                onClick = onPeek,
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the button's own child semantics, so screen
                        // readers announce peekLabel instead of the visible text; the onClick
                        // action calls the same onPeek as a tap and returns true to report it
                        // handled.
                        contentDescription = peekLabel
                        role = Role.Button
                        testTag = "shelf_peek"
                        onClick(label = peekHintTxt) { onPeek(); true }
                    },
                textAlign = TextAlign.Center,
            )
        }
        // The caption is drawn at 70% alpha, and its empty clearAndSetSemantics hides it from
        // accessibility.
        InkText(
            text = stringResource(R.string.shelf_each_pays),
            style = SelmelioType.hand(18f).copy(color = ink, textAlign = TextAlign.Center),
            modifier = Modifier.alpha(0.7f).clearAndSetSemantics { },
        )
    }
}

/** Ink colour for shelf text. */
private val ink = Color(0xFF2B1236)

/** Outfit grid columns by font scale. */
private fun outfitColumns(fontScale: Float): Int = when {
    // The branches are checked in order, so a font scale of 1.2 fails the first test and passes
    // the second, giving 3 columns.
    fontScale < 1.15f -> 4
    fontScale < 1.3f -> 3
    fontScale < 1.8f -> 2
    else -> 1
}

/** Slot-card grid columns by font scale. */
private fun slotColumns(fontScale: Float): Int = when {
    // Uses the same thresholds as outfitColumns with one more column at each step, so 1.2 gives 4
    // and the minimum is 2.
    fontScale < 1.15f -> 5
    fontScale < 1.3f -> 4
    fontScale < 1.8f -> 3
    else -> 2
}
