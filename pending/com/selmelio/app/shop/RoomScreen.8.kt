/*
 * Shows a room note as a sticker-style banner that springs from 0.9 to full scale on arrival and
 * disappears through onDismiss when tapped. The note line is drawn first and the optional detail
 * below it, while screen readers get both as one polite live-region button.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.design.rememberAnimationsOff

/** Text colour for the note lines. */
private val ink = Color(0xFF2B1236)

/**
 * The tap-to-dismiss note banner: the note text first, the optional detail second.
 */
@Composable
fun NoteBanner(note: RoomNote, onDismiss: () -> Unit) {
    val reduceMotion = rememberAnimationsOff()
    // With reduced motion the scale starts at 1, so nothing visibly animates; otherwise it starts
    // at 0.9.
    val scale = remember { Animatable(if (reduceMotion) 1f else 0.9f) }
    // Keyed on note, so the effect restarts when a different note is passed, and with reduced
    // motion it never runs.
    LaunchedEffect(note) { if (!reduceMotion) scale.animateTo(1f, spring(dampingRatio = 0.7f)) }
    val line = roomString(note.text)
    // A null detail stays null, which drops both the second text line and the spoken suffix.
    val detail = note.detail?.let { roomString(it) }
    // The text and the detail form one speakable utterance: the dismiss affordance
    // is a single Button node whose contentDescription is both lines, joined by a pause.
    val spoken = if (detail != null) "$line. $detail" else line
    val dismiss = stringResource(R.string.dismiss)
    // graphicsLayer comes first so the scale also covers the background and tap area, and padding
    // comes last so it sits inside them.
    Column(
        modifier = Modifier
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .sticker(Color(0xFFFFF4C8), radius = 16.dp)
            .clickable(role = Role.Button, onClick = onDismiss)
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the two InkText children from accessibility, so only
                // this combined description is read.
                contentDescription = spoken
                role = Role.Button
                // Polite announces the banner when it appears or changes without interrupting
                // current speech.
                liveRegion = LiveRegionMode.Polite
                // Returning true reports the accessibility click as handled, and the label gives
                // screen readers a spoken name for the action.
                onClick(label = dismiss) { onDismiss(); true }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        InkText(line, SelmelioType.hand(20f).copy(color = ink))
        if (detail != null) {
            InkText(detail, SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink))
        }
    }
}
