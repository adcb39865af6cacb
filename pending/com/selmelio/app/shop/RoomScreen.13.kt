/*
 * Shows a modal purchase sheet for one room item. A dimmed full-screen scrim sits behind a card
 * that rises from the bottom. The card shows the item's art, an optional rare tag, its name and
 * blurb, a buy button and a dismiss button. Tapping the scrim or the dismiss button calls
 * onDismiss. Tapping buy passes the item to onBuy. While ui.busyId is non-null, the buy button is
 * disabled and shows its busy state. When animations are off, the sheet appears without any
 * transition.
 */
package com.selmelio.app.shop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawRoomItem
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind

/**
 * Dark tint used for the scrim, the art frame border and the text colour.
 */
private val ink = Color(0xFF2B1236)

// The purchase sheet that offers a room item for sale and lets the player buy or dismiss it.
@Composable
private fun BuyCard(item: RoomItem, ui: RoomUi, onDismiss: () -> Unit, onBuy: (RoomItem) -> Unit) {
    // When true, both transitions become None, so the card appears in place instead of sliding and
    // fading.
    val noAnim = rememberAnimationsOff()
    // The name is reused as the pane title, the heading text and an argument in the spoken buy
    // label.
    val name = roomString(RoomNames.name(item.id))
    // Uses item.price as the quantity to pick the plural form. It then passes the name and price
    // as format arguments, so a price of 1 can read differently from 5.
    val beanLabel = pluralStringResource(R.plurals.room_buy_a11y, item.price, name, item.price)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Kept across recompositions so the scrim's clickable keeps the same source. With
        // indication null, tapping the scrim shows no ripple.
        val si = remember { MutableInteractionSource() }
        // The scrim covers the whole screen at 35% ink, and a tap anywhere outside the card
        // dismisses the sheet. Its semantics are cleared, so screen readers skip this large
        // clickable area.
        Box(
            Modifier
                .fillMaxSize()
                .background(ink.copy(alpha = 0.35f))
                .clickable(interactionSource = si, indication = null, onClick = onDismiss)
                .clearAndSetSemantics { },
        )
        // Since visible is always true, the enter transition plays once when the sheet is first
        // composed. The lambda { it } starts the slide offset by the card's full height, and the
        // 0.75 damping ratio lets it settle with a slight bounce.
        AnimatedVisibility(
            visible = true, modifier = Modifier.align(Alignment.BottomCenter),
            enter = if (noAnim) EnterTransition.None else slideInVertically(spring(dampingRatio = 0.75f)) { it } + fadeIn(),
            exit = if (noAnim) ExitTransition.None else slideOutVertically { it } + fadeOut(),
        ) {
            // The first padding is the margin outside the sticker background, and the second is
            // the space inside it. The paneTitle lets accessibility services announce the sheet by
            // the item's name.
            Column(
                Modifier
                    .padding(24.dp)
                    .fillMaxWidth()
                    .sticker(Color.White, 24.dp, 6.dp)
                    .padding(20.dp)
                    .semantics { paneTitle = name },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The item, drawn — not a label.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                        .background(Color(0xFFFFF4F8), RoundedCornerShape(16.dp))
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Furniture is painted directly onto a canvas that fills the 96dp preview.
                    // Every other kind goes through ItemArt inside a bordered 3:1 frame.
                    if (item.kind == RoomKind.FURNITURE) {
                        // remember(item) gives the lambda a stable identity.
                        val ondraw = remember<DrawScope.() -> Unit>(item) {
                            { drawRoomItem(this, item.id) }
                        }
                        // The canvas is cleared from semantics because the name heading already
                        // describes the item.
                        Canvas(Modifier.fillMaxSize().clearAndSetSemantics { }, onDraw = ondraw)
                    } else {
                        // The frame is clipped and bordered with the same 8dp corner, so the art's
                        // corners match the ink outline.
                        Box(
                            Modifier
                                .aspectRatio(3f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(8.dp))
                                .border(2.5.dp, ink, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.TopStart,
                        ) { ItemArt(item, size = 60) }
                    }
                }
                // The tag appears only for rare items and takes no space otherwise.
                if (item.rare) {
                    TagLabel(stringResource(R.string.room_rare), Color(0xFFDFF0FF), ink)
                }
                // Marked as a heading so screen-reader users can jump straight to it.
                InkText(name, SelmelioType.shout(22f).copy(textAlign = TextAlign.Center), Modifier.semantics { heading() })
                InkText(
                    roomString(RoomNames.blurb(item.id)),
                    SelmelioType.hand(20f).copy(color = ink, textAlign = TextAlign.Center),
                )
                // The promise: it isn't just for you.
                InkText(
                    stringResource(R.string.room_for_both),
                    SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink),
                )
                // The visible label shows the price, while contentDescription replaces what is
                // spoken with the plural label. Both enabled and busy check only whether busyId is
                // null, so any pending purchase, not just this item's, locks the button.
                PillButton(
                    stringResource(R.string.room_buy_for, item.price),
                    // remember(onBuy, item) gives the onClick a stable identity.
                    remember(onBuy, item) { { onBuy(item) } },
                    Modifier.semantics { contentDescription = beanLabel },
                    enabled = ui.busyId == null,
                    height = 52.dp,
                    busy = ui.busyId != null,
                )
                // Dismisses the sheet exactly as a tap on the scrim does.
                SoftButton(stringResource(R.string.room_not_yet), onDismiss)
            }
        }
    }
}
