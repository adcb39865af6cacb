/*
 * Draws one shop treat tile that works as a single buy button, finding the treat's emoji by the
 * item id and deciding whether it can be tapped from affordability and the shop's busy state. The
 * interaction source is shared between the clickable and pressScale, so the scale that
 * graphicsLayer applies follows presses only while tapping is allowed. Price, glow and the
 * time-based suffix are joined into one accessibility description that replaces the semantics of
 * the children. When ui.busyId matches this item, the price chip shows a spinner and the
 * description gains a loading state.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.ShopItem
import com.selmelio.core.model.Treat
import java.time.Instant

/**
 * One ink colour shared by the emoji rim, the chip border and all the text, so the tile's outlines
 * and lettering match.
 */
private val ink = Color(0xFF2B1236)

/** One treat tile — the emoji sits in a white circle with a thick ink rim, over the treat's
 *  own fill colour, followed by the name, the glow and a price chip pinned to the bottom. */
@Composable
private fun TreatCard(item: ShopItem, affordable: Boolean, ui: ShopUi, tagLines: Int, now: Instant, modifier: Modifier, onBuy: (ShopItem) -> Unit) {
    val treat = Treat.named(item.id)
    // The whole tile is one button and scales with the press.
    val interaction = remember { MutableInteractionSource() }
    // ui.busy blocks every tile, not only the one being bought, so no second purchase can start
    // while one is in flight.
    val canTap = affordable && !ui.busy
    val pressScale = pressScale(interaction, canTap)
    // The plural form is chosen by item.price (a price of 1 takes the singular), with the name and
    // price as format arguments. The glow phrase is added only when glow is non-null, since
    // orEmpty turns a null into no text, and the suffix for now goes last.
    val tileDesc = pluralStringResource(
        R.plurals.shop_treat_price_a11y,
        item.price,
        item.name,
        item.price,
    ) + item.glow?.let { stringResource(R.string.shop_glow_a11y, it.toInt()) }.orEmpty() + item.suffix(now)
    // This is resolved here because stringResource must be called during composition, and the
    // semantics lambda below is not a composable context.
    val loadingLabel = stringResource(R.string.loading)
    // This is true only for the tile whose id matches the shop's busyId, which drives both the
    // spinner and the loading state.
    val buying = ui.busyId == item.id
    Column(
        modifier = modifier
            // IntrinsicSize.Max sizes the column to its widest child, with a 152.dp floor.
            .width(IntrinsicSize.Max)
            .widthIn(min = 152.dp)
            .graphicsLayer {
                // The same factor goes on both axes so the tile shrinks evenly around its centre.
                scaleX = pressScale
                scaleY = pressScale
                // Dim an unaffordable pick without greying it out.
                alpha = if (affordable) 1f else 0.55f
            }
            .sticker(Color(treatFill(item.id)), radius = 20.dp, shadow = 3.dp)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = canTap,
                role = androidx.compose.ui.semantics.Role.Button,
                onClick = { onBuy(item) },
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the child text nodes, so a screen reader reads the
                // tile once as this description instead of reading each line.
                contentDescription = tileDesc
                if (buying) stateDescription = loadingLabel
                // Only the unaffordable case is marked disabled, while the tile being bought is
                // announced through its loading state instead.
                if (!affordable) disabled()
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tags for the item, laid out for the row's line count.
        TagSlot(item, tagLines, now)
        // A white round spot with a thick ink rim wrapping only the emoji, so the treat's
        // fill behind it shows around it.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(Color.White, RoundedCornerShape(50))
                .border(2.5.dp, ink, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            // The copy sets fontSize to exactly 38.sp, whatever size the body style derives from
            // its first argument.
            InkText(treat.emoji, SelmelioType.body(38f, FontWeight.Black).copy(fontSize = 38.sp))
        }
        Spacer(Modifier.height(2.dp))
        InkText(
            item.name,
            SelmelioType.body(15f, FontWeight.Black).copy(
                color = ink,
                textAlign = TextAlign.Center,
            ),
        )
        // The glow line appears only when glow is non-null, which matches the text added to the
        // accessibility description.
        item.glow?.let { glow ->
            InkText(
                stringResource(R.string.shop_glow, glow.toInt()),
                SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink),
            )
        }
        // Pin the price chip to the card's bottom edge — Spacer(weight = 1f) soaks up the
        // slack a shorter card leaves.
        Spacer(Modifier.weight(1f))
        // The chip's minimum height of 28.dp holds whether it shows the price text or the 16.dp
        // spinner.
        Box(
            // The price chip: a pill, gold when the treat is affordable, white otherwise.
            modifier = Modifier
                .padding(top = 2.dp)
                .heightIn(min = 28.dp)
                .background(if (affordable) Color(0xFFFFD23F) else Color.White, RoundedCornerShape(50))
                .border(2.dp, ink, RoundedCornerShape(50))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only the tile being bought swaps its price for the spinner, and every other tile
            // keeps showing its price.
            if (buying) {
                InkSpinner(16.dp)
            } else {
                InkText(
                    stringResource(R.string.shop_price, item.price),
                    SelmelioType.body(13f, FontWeight.Black).copy(color = ink),
                )
            }
        }
    }
}
