/*
 * Draws one shop tile for a room item and wires its pill to the buy flow through setBuying.
 * Ownership comes from ui.owned, affordability from comparing sprinkles with the price, and busy
 * state from ui.busyId. One MutableInteractionSource is shared by the pill's clickable and
 * pressScale, so taps on the pill drive its scale animation. Accessibility gets a single sentence
 * and an optional click action built from the same state that picks the pill's colour and text.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind
import com.selmelio.core.model.RoomSurface

/**
 * Dark ink colour shared by the tile's text, tag labels and the 2.5 dp borders around the art box
 * and the pill.
 */
private val ink = Color(0xFF2B1236)

/**
 * One tile in the shop. It shows the art, the name, a one-line blurb and a price pill;
 * the pill is the buy button. Owned items show the owned label, and items you can't
 * afford get a paler pill that can't be tapped.
 *
 * [inUse] tints the tile and puts an "up now" chip on top. [tagLine] reserves space for
 * the top line ("up now" or "rare") so a row of tiles stays even when only some of them
 * have one.
 */
@Composable
private fun ItemTile(
    item: RoomItem,
    ui: RoomUi,
    sprinkles: Int,
    inUse: Boolean,
    tagLine: Boolean,
    modifier: Modifier,
    setBuying: (RoomItem?) -> Unit
) {
    // These three flags drive the pill colour, its enabled state, the spoken action and the
    // spinner.
    val owned = item.id in ui.owned
    val canAfford = sprinkles >= item.price
    // Matches only the tile whose id equals busyId. While any purchase is busy, every tile's pill
    // is disabled below.
    val isBusy = ui.busyId == item.id
    val interactionSource = remember { MutableInteractionSource() }
    // pressScale receives true only for an unowned, affordable item. The returned value is read in
    // the pill's graphicsLayer.
    val itemScale = pressScale(interactionSource, canAfford && !owned)

    // Each tile speaks one sentence: what it is, what it costs and what state it is in.
    val name = roomString(RoomNames.name(item.id))
    val spokenName = spoken(item.id)
    // The sentence starts with the price part and then appends the optional clauses in a fixed
    // order: rare, owned, up now, 2-wide, on wall.
    val describedBy = buildString {
        // A price of 0 picks the separate free string. Any other price uses the plural form keyed
        // on the price itself.
        append(
            if (item.price == 0) stringResource(R.string.room_tile_free, spokenName) else
                pluralStringResource(R.plurals.room_tile_price, item.price, spokenName, item.price)
        )
        if (item.rare) append(stringResource(R.string.room_tile_rare))
        if (owned) append(stringResource(R.string.room_tile_owned))
        if (inUse) append(stringResource(R.string.room_tile_up_now))
        // Width and wall clauses apply only to furniture, matching the visible placement hint
        // further down.
        if (item.kind == RoomKind.FURNITURE && item.width == 2) append(stringResource(R.string.room_tile_2wide))
        if (item.kind == RoomKind.FURNITURE && item.on == RoomSurface.WALL) append(stringResource(R.string.room_tile_on_wall))
    }

    val buyHint = stringResource(R.string.room_tile_buy_hint)
    // Says how many more sprinkles are missing, at least one.
    val need = (item.price - sprinkles).coerceAtLeast(1)
    val needText = pluralStringResource(R.plurals.room_tile_need, need, need)

    Column(
        modifier = modifier
            .sticker(
                if (inUse) Color(0xFFFFD9E6) else Color.White,
                20.dp
            )
            // One spoken description replaces the semantics of the tile's children.
            .clearAndSetSemantics {
                contentDescription = describedBy
                // Owned items get no action. Unaffordable items speak how many sprinkles are
                // missing before the buy hint. Otherwise only the hint is spoken.
                val actionLine =
                    when {
                        owned -> null
                        !canAfford -> "$needText $buyHint"
                        else -> buyHint
                    }
                if (actionLine != null) {
                    // Returning true reports the action as handled.
                    onClick(label = actionLine) {
                        setBuying(item)
                        true
                    }
                }
            }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When tagLine is false, no slot is reserved and the art starts at the top.
        if (tagLine) {
            when {
                // The "up now" chip wins over the rare label if an item is both.
                inUse -> Chip(
                    stringResource(R.string.room_up_now),
                    color = Color(0xFFFFF4C8)
                )
                item.rare -> TagLabel(
                    stringResource(R.string.room_rare),
                    Color(0xFFDFF0FF),
                    ink
                )
                // Keep the slot so prices in the row line up with the tiles that have tags.
                else -> TagLabel(stringResource(R.string.room_rare), Color(0xFFDFF0FF), ink, Modifier.alpha(0f))
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFFBEA))
                .border(2.5.dp, ink, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            ItemArt(item, Modifier.padding(horizontal = 8.dp), 60)
        }
        InkText(
            name,
            SelmelioType.body(13f, FontWeight.Black).copy(color = ink, textAlign = TextAlign.Center)
        )
        InkText(
            roomString(RoomNames.blurb(item.id)),
            SelmelioType.hand(17f).copy(color = ink.copy(alpha = 0.75f), textAlign = TextAlign.Center)
        )
        // Only furniture gets a placement hint.
        val hintText = when {
            item.kind != RoomKind.FURNITURE -> null
            item.width == 2 && item.on == RoomSurface.WALL -> R.string.room_hint_2wide_wall
            item.width == 2 -> R.string.room_hint_2wide
            item.on == RoomSurface.WALL -> R.string.room_hint_wall
            else -> null
        }
        if (hintText != null) {
            InkText(
                stringResource(hintText),
                SelmelioType.body(11f, FontWeight.ExtraBold).copy(color = ink, textAlign = TextAlign.Center)
            )
        }
        // Takes the leftover height so the pill sits at the bottom of the column.
        Spacer(Modifier.weight(1f))
        val pillShape = RoundedCornerShape(12.dp)
        // Owned gets green, unaffordable gets a translucent white, and buyable gets yellow.
        val pillBg = when {
            owned -> Color(0xFFC9F5DF)
            !canAfford -> Color.White.copy(alpha = 0.55f)
            else -> Color(0xFFFFD23F)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // Scales the pill with the press.
                .graphicsLayer {
                    val s = itemScale
                    scaleX = s; scaleY = s
                }
                .heightIn(min = 34.dp)
                .background(pillBg, pillShape)
                .border(2.5.dp, ink, pillShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !owned && canAfford && ui.busyId == null
                ) { setBuying(item) },
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the price text in the pill while this item's purchase is in
            // flight.
            if (isBusy) {
                InkSpinner(size = 16.dp)
            } else {
                InkText(
                    when {
                        // Owned items show the owned label instead of the price.
                        owned -> stringResource(R.string.room_owned)
                        else -> stringResource(R.string.room_price, item.price)
                    },
                    SelmelioType.body(14f, FontWeight.ExtraBold).copy(color = ink, textAlign = TextAlign.Center),
                    Modifier.padding(horizontal = 4.dp)
                )
            }
        }
    }
}
