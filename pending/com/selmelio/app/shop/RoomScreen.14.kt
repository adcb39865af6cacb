/*
 * Shows the room screen's toast as a sticker-styled row that slides up with a springy bounce and
 * fades in, or appears and disappears at once when animations are off. The text comes from
 * RoomUi.toast through roomString. When the toast id is R.string.room_toast_new and
 * RoomUi.boughtId is set, the row also draws that item with drawRoomItem and names it through
 * RoomNames. Screen readers hear a single combined sentence, announced as a polite live region.
 */
package com.selmelio.app.shop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawRoomItem

/**
 * Text color shared by every line in the toast.
 */
private val ink = Color(0xFF2B1236)

/** Brief line for the room's latest result; a purchase confirmation also shows the bought item. */
@Composable
private fun RoomToast(ui: RoomUi, modifier: Modifier) {
    val noMotion = rememberAnimationsOff()
    // Hold the last line so it can slide out instead of vanishing mid-animation.
    var shown by remember { mutableStateOf(ui.toast) }
    // This runs during composition, so each new non-null toast replaces the held copy, while a
    // null toast leaves the old text in place for the exit.
    if (ui.toast != null) shown = ui.toast
    // Visibility follows the live toast while the content reads the held copy, so the departing
    // text stays visible until it has slid out.
    AnimatedVisibility(
        visible = ui.toast != null,
        modifier = modifier,
        enter = if (noMotion) EnterTransition.None else
            slideInVertically(spring(dampingRatio = 0.7f)) { it } + fadeIn(),
        exit = if (noMotion) ExitTransition.None else
            slideOutVertically { it } + fadeOut(),
    ) {
        // Nothing is drawn if shown is null, which happens when the first toast seen was null.
        val t = shown ?: return@AnimatedVisibility
        // The bought id only applies to the room_toast_new message, so any other toast hides the
        // item even if boughtId is still set.
        val buyingId = ui.boughtId?.takeIf { t.id == R.string.room_toast_new }
        val line = roomString(t)
        val named = buyingId?.let { roomString(RoomNames.name(it)) }
        // For example, line "A" with name "B" is spoken as "A. B", and without a name only the
        // line is spoken.
        val spoken = if (named != null) "$line. $named" else line
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .sticker(Color(0xFFC9F5DF), radius = 24.dp, shadow = 4.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clearAndSetSemantics {
                    // Clearing the child semantics stops TalkBack from reading each InkText
                    // separately.
                    contentDescription = spoken
                    // Polite waits for current speech to finish before announcing a changed toast.
                    liveRegion = LiveRegionMode.Polite
                },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A purchase confirmation shows the bought item's art and its name.
            if (buyingId != null) {
                Canvas(Modifier.size(56.dp)) { drawRoomItem(this, buyingId) }
                Column {
                    InkText(line, SelmelioType.body(17f, FontWeight.Black).copy(color = ink))
                    InkText(named ?: "", SelmelioType.hand(20f).copy(color = ink))
                }
            } else {
                InkText(line, SelmelioType.body(17f, FontWeight.Black).copy(color = ink))
            }
        }
    }
}
