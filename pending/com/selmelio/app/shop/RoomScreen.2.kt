/*
 * Draws a pressable entry card as one row: an optional round item icon, a two-line text column and
 * a hand-drawn chevron. Taps and the accessibility click action both call the caller's onOpen. The
 * same interaction source feeds pressScale and clickable, so pressing the card drives its scale.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.design.InkText
import com.selmelio.core.art.drawRoomItem

/**
 * Shared by the icon border, both text lines and the chevron, so they always match.
 */
private val ink = Color(0xFF2B1236)

/** Pressable card that opens the room: a small room icon, a title, a subtitle and a chevron. */
@Composable
fun RoomEntryCard(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition; pressScale and clickable must receive
    // this one instance for presses to reach the scale.
    val ix = remember { MutableInteractionSource() }
    // With indication set to null below, this scale is the only visual press feedback.
    val scale = pressScale(ix, enabled = true)
    val a11y = stringResource(R.string.room_entry_a11y)
    val opensLabel = stringResource(R.string.room_entry_opens)
    val accent = Color(0xFFFFE4CF)

    Row(
        modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .sticker(accent, radius = 20.dp)
            .clickable(interactionSource = ix, indication = null, role = Role.Button, onClick = onOpen)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so screen readers announce
                // only this description and not the two text lines.
                contentDescription = a11y
                // Returning true reports the action as handled; it calls the same onOpen as a tap.
                onClick(label = opensLabel) { onOpen(); true }
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When largeText() returns true the icon is left out, giving the text column the full
        // width.
        if (!largeText()) {
            Box(
                Modifier
                    .size(64.dp)
                    .background(Color.White, CircleShape)
                    .border(2.5.dp, ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(46.dp)) { drawRoomItem("basketBed") }
            }
        }
        // Weight 1f lets the text take all the leftover width, which pushes the chevron to the
        // row's end.
        Column(Modifier.weight(1f)) {
            InkText(
                stringResource(R.string.room_entry_title),
                SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
            )
            InkText(
                stringResource(R.string.room_entry_sub),
                SelmelioType.hand(19f).copy(color = ink),
            )
        }
        // Right-pointing chevron
        Canvas(Modifier.size(10.dp, 15.dp)) {
            // Endpoints are inset by half the stroke so the round caps stay inside the canvas. At
            // density 2, sw is 6 px and the canvas is 20 by 30 px, so the strokes run from (3,3)
            // to (17,15) and then to (3,27).
            val sw = 3.dp.toPx()
            drawLine(
                ink,
                Offset(sw / 2f, sw / 2f),
                Offset(size.width - sw / 2f, size.height / 2f),
                sw,
                cap = StrokeCap.Round,
            )
            drawLine(
                ink,
                Offset(size.width - sw / 2f, size.height / 2f),
                Offset(sw / 2f, size.height - sw / 2f),
                sw,
                cap = StrokeCap.Round,
            )
        }
    }
}
