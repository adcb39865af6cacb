/*
 * Builds the entry card for the shelf as one tappable Compose row. One remembered interaction
 * source is shared by clickable and pressScale, so presses on the card drive the scale applied in
 * graphicsLayer. The semantics are replaced so screen readers see one description, with a labelled
 * click action that calls the same onOpen. The row holds an optional pet badge, a weighted text
 * column and a chevron drawn on a canvas.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkText
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear

/**
 * Ink colour for outlines, text and the chevron.
 */
private val ink = Color(0xFF2B1236)

/**
 * Sticker card that opens the shelf: the partner's pet wearing a golden crown, a title,
 * a subtitle and a chevron. The pet is left out at large text sizes.
 */
@Composable
fun ShelfEntryCard(
    couple: CoupleState,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The source is remembered so it survives recomposition, and it is handed to both pressScale
    // and clickable so the scale follows real presses on this card.
    val source = remember { MutableInteractionSource() }
    val press = pressScale(source, true)
    // Strings are resolved here in composable scope because the semantics lambda cannot call
    // stringResource.
    val description = stringResource(R.string.shelf_entry_a11y)
    val openHint = stringResource(R.string.shelf_entry_opens)
    // The badge shows the design of couple.theirPet, not the user's own pet.
    val herPet = couple.theirPet.design
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Press feedback scales the whole sticker.
            .graphicsLayer {
                // Scaling uses the layer's default centre pivot, so the card shrinks toward its
                // middle.
                scaleX = press
                scaleY = press
            }
            .sticker(Color(0xFFFFF4C8), 20.dp)
            .clickable(source, indication = null, role = Role.Button, onClick = onOpen)
            // Merge children into one labelled button.
            .clearAndSetSemantics {
                contentDescription = description
                // clearAndSetSemantics drops the click action that clickable supplies, so it is
                // re-added here with openHint as its label. The lambda returns true to report the
                // action as handled.
                onClick(openHint) {
                    onOpen()
                    true
                }
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At large text sizes the pet illustration is dropped to leave room for the text.
        if (!largeText()) {
            // The pet is 46dp inside a 64dp ring, which leaves (64 - 46) / 2 = 9dp of white on
            // each side.
            Box(
                Modifier
                    .size(64.dp)
                    .background(Color.White, CircleShape)
                    .border(2.5.dp, ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                ShelfPet(
                    herPet,
                    Gear.CROWN,
                    Finish.GOLDEN,
                    46.dp,
                )
            }
        }
        // weight(1f) gives the text whatever width the badge and chevron leave, which keeps the
        // chevron at the right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InkText(
                stringResource(R.string.shelf_entry_title),
                SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
            )
            InkText(
                stringResource(R.string.shelf_entry_sub),
                SelmelioType.hand(19f).copy(color = ink),
            )
        }
        // Right-pointing chevron.
        Canvas(Modifier.size(10.dp, 15.dp)) {
            // Ends are inset by half the stroke so the round caps stay inside the canvas. At
            // density 2, stroke is 6px and x is 3 on a 20x30px canvas. The lines then run from
            // (3,3) to (17,15) and on to (3,27).
            val stroke = 3.dp.toPx()
            val x = stroke / 2f
            drawLine(ink, Offset(x, x), Offset(size.width - x, size.height / 2f), stroke, StrokeCap.Round)
            drawLine(ink, Offset(size.width - x, size.height / 2f), Offset(x, size.height - x), stroke, StrokeCap.Round)
        }
    }
}
