/*
 * Builds a private composable card that stacks an egg drawing above a message string, styled with
 * the app's sticker modifier and hand-lettered type.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue

// The empty-state card: a rounded sticker panel holding an egg drawing
// and a centred message, read by accessibility services as one node.
@Composable
private fun EmptyCard() {
    // Modifier order matters: sticker comes before padding, so the 16 dp inset sits inside the
    // drawn border; heightIn keeps the card at least 220 dp tall, and spacedBy with
    // CenterVertically centres both children within any spare height.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 220.dp)
            .sticker(Color.White, 20.dp, stroke = 5.dp)
            .padding(16.dp)
            .semantics(mergeDescendants = true) { }, verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clearing the canvas semantics leaves the drawing with no accessibility content, so the
        // merged card node carries only the message text.
        Canvas(Modifier.size(120.dp).clearAndSetSemantics { }) { drawEgg(Hue.PINK, shadow = false) }
        // copy keeps the rest of the hand style and overrides only alignment, so wrapped lines
        // stay centred.
        InkText(
            stringResource(R.string.paper_empty),
            SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
        )
    }
}
