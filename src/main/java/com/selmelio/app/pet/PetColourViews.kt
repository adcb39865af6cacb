/*
 * Draws the entry row for recolouring the partner's pet and the sheet it leads to. The entry reads
 * only CoupleState and hands taps to onOpen. The sheet reads the picked hue, the saved hue
 * (original), the busy flag and the message from colour.state, and sends picks, saves, close and
 * dismiss back through the ColourUi callbacks. The preview is drawn from the picked hue, so each
 * pick shows before anything is saved.
 */
package com.selmelio.app.pet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.InkText
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.messageText
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood

/**
 * Entry to the colour sheet: the partner's coloured dot, the label and a chevron in a sticker.
 * Hidden until the partner's design is known, and while it is locked.
 */
@Composable
fun PetColourEntry(couple: CoupleState, onOpen: () -> Unit) {
    val theirPet = couple.theirPet
    // The early return composes nothing at all, so no empty sticker takes space while the design
    // is unknown or locked.
    if (!theirPet.isDesignKnown || theirPet.isLocked) return
    val ink = Color(0xFF2B1236)
    // One string serves as both the visible text and the row's content description, so what is
    // shown and what is spoken cannot drift apart.
    val label = stringResource(R.string.colour_entry, theirPet.design.name)
    val entry = Modifier
        .fillMaxWidth()
        .testTag("colour-entry")
        .heightIn(min = 50.dp)
        .sticker(fill = Color.White, radius = 18.dp)
        // The row is the one accessible node, described by the label.
    Row(
        entry
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onOpen() },
            )
            .semantics(mergeDescendants = true) { role = Role.Button; contentDescription = label }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch uses the design's stored hue through hueColor, not the hue being picked in
        // the sheet.
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(Color(hueColor(theirPet.design.hue)))
                .border(2.5.dp, ink, CircleShape),
        )
        InkText(
            label,
            SelmelioType.body(16f, FontWeight.Black),
            Modifier
                .weight(1f)
                // The row carries the label; the text itself stays out of the semantics tree.
                .clearAndSetSemantics { },
        )
        // The chevron is two round-capped strokes from (4, 2) to (9, 6.5) and back to (4, 11) in
        // dp, converted to pixels by density. This forms a right-pointing arrow inside the 13 dp
        // box.
        Canvas(Modifier.size(13.dp).semantics { hideFromAccessibility() }) {
            // The stroke width is 2.6 dp in pixels, for example 7.8 px at density 3.
            val s = 2.6f * density
            val left = 4f * density
            val mid = 9f * density
            drawLine(ink, Offset(left, 2f * density), Offset(mid, 6.5f * density), s, StrokeCap.Round)
            drawLine(ink, Offset(mid, 6.5f * density), Offset(left, 11f * density), s, StrokeCap.Round)
        }
    }
}

/**
 * Recolour sheet: a live preview of the partner's pet in the picked hue, the hue picker,
 * an optional message and the save button.
 */
@Composable
fun PetColourSheet(couple: CoupleState, colour: ColourUi) {
    val s = colour.state
    val theirPet = couple.theirPet
    // The bob clock is built from the animations-off flag, and the preview Canvas reads its value
    // each time it draws.
    val colourReduce = rememberAnimationsOff(); val bobClock = rememberBobClock(colourReduce)
    // A null result means there is no message, and no message text is added.
    val message = messageText(s.message)
    // The sheet title reuses the entry's label string, so the sheet is titled with the partner's
    // design name just like the entry.
    PaperSheet(
        stringResource(R.string.colour_entry, theirPet.design.name),
        { colour.onClose() },
        null,
        colour.onDismiss,
    ) {
        // Scrolling is applied before the padding, so the padding moves with the content rather
        // than staying fixed around it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(
                Modifier.size(190.dp).testTag("colour-preview").semantics { hideFromAccessibility() },
            ) {
                // The partner's look in the HAPPY mood is copied with only the hue replaced, so
                // everything except the colour matches their pet.
                drawPet(theirPet.look(Mood.HAPPY).copy(hue = s.hue), bobClock.value)
            }
            // Picking is turned off while busy, so the hue cannot change during a save.
            HuePicker(s.hue, enabled = !s.busy, onPick = colour.onPick)
            message?.let { msg ->
                InkText(
                    msg,
                    SelmelioType.hand(20f).copy(color = Color(0xFFFF4D3D)),
                    Modifier.testTag("colour-message").semantics {
                        // A polite live region lets screen readers announce a new message without
                        // interrupting other speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                )
            }
            // Only the spoken label switches while saving; the visible button text always stays
            // the plain save string.
            val saveLabel = stringResource(if (s.busy) R.string.talk_saving else R.string.talk_save_a11y)
            PillButton(
                text = stringResource(R.string.talk_save),
                onClick = { colour.onSave() },
                modifier = Modifier.fillMaxWidth().testTag("colour-save").semantics {
                    contentDescription = saveLabel
                },
                fill = Color(0xFFFFD23F),
                // Saving is offered only when the picked hue differs from the saved one.
                enabled = !s.busy && s.hue != s.original,
                minHeight = 52.dp,
                busy = s.busy,
            )
        }
    }
}
