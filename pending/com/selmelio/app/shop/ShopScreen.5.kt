/*
 * Renders one shop tile in Compose: a preview of their pet wearing the item, its name, optional
 * finish chips and a single action button. All decisions come from ShopStore queries (owned,
 * wearing, finish options, wear target) plus the ShopUi busy fields. The tile changes nothing
 * itself; it reports choices through onBuy, onWear and onWearFinish. The owned, afford and busy
 * values computed at the top drive the button's enabled state, dimming, press scale, spinner and
 * accessibility label together.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem
import java.time.Instant

/**
 * Shared colour for the tile's text and the button outline.
 */
private val ink = Color(0xFF2B1236)

/** One outfit for sale: a preview on their pet, its name, finish chips and a buy or wear button. */
@Composable
private fun OutfitTile(
    item: ShopItem,
    shop: Shop,
    state: CoupleState,
    ui: ShopUi,
    lines: Int,
    now: Instant,
    modifier: Modifier,
    onBuy: (ShopItem) -> Unit,
    onWear: (Gear) -> Unit,
    onWearFinish: (Gear, Finish) -> Unit,
) {
    // A zero-price item counts as owned, so it shows Wear and its click goes to onWear, never
    // onBuy.
    val owned = ShopStore.isOwned(item, shop) || item.price == 0
    val wearing = ShopStore.isWearing(item, state)
    // Equal counts as affordable: 50 sprinkles against a price of 50 gives true.
    val afford = shop.sprinkles >= item.price
    // The button works only when the shop is idle and the item is owned or affordable.
    val buyEnabled = !ui.busy && (owned || afford)
    // Remembered so the same source survives recomposition; clickable writes presses into it and
    // pressScale reads them.
    val press = remember { MutableInteractionSource() }
    // Gets the enabled flag too, so the scale it returns for the graphics layer can depend on
    // whether the button is usable.
    val scale = pressScale(press, buyEnabled)
    // Hue and ears from this design shape the preview drawn below.
    val design = state.theirPet.design
    /** Busy only while this tile's own buy or wear is pending. */
    val tileBusy = ui.busyId == item.id ||
        (item.gear != null && ui.busyId == ShopStore.wearTarget(item, state).rawValue && owned)
    /** Screen-reader label naming the action, followed by the limited-time suffix. */
    val baseLabel = when {
        // Checked before owned, so a worn item always gets the wearing label rather than the wear
        // label.
        wearing -> stringResource(R.string.shop_wearing_a11y, item.name)
        // Owned but not worn gets the wear label; anything else falls through to the plural buy
        // label, which uses price as both the count and an argument.
        owned -> stringResource(R.string.shop_wear_a11y, item.name)
        else -> pluralStringResource(R.plurals.shop_buy_a11y, item.price, item.price, item.name)
    } + suffix(item, now)
    /** Loading label for the button while this tile is busy. */
    val tileLabel = stringResource(R.string.loading)
    // Limited-time items get a tinted card, the rest a white one.
    Column(
        modifier.sticker(if (item.limitedUntil != null) Color(0xFFFFE3EE) else Color.White, 20.dp).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Gets the same now as the label suffix, so the tag and the spoken label use one instant.
        TagSlot(item, lines, now)
        // Decorative preview, hidden from accessibility services.
        Canvas(Modifier.size(76.dp).clearAndSetSemantics { }) {
            // Their pet, happy, wearing this item in its selected finish.
            drawPet(PetLook(hue = design.hue, ears = design.ears, mood = Mood.HAPPY,
                gear = item.gear ?: Gear.NONE,
                finish = ShopStore.selectedFinish(item, state)), 0.0)
        }
        // Centred so long names wrap evenly under the preview.
        InkText(item.name, SelmelioType.body(13f, FontWeight.Black).copy(color = ink, textAlign = TextAlign.Center))
        // An empty list hides the chips below even when the item is gear.
        val finishes = ShopStore.finishOptions(item, shop, ui.shelf)
        // Finish chips only for gear that has finishes to pick.
        item.gear?.let { g -> if (finishes.isNotEmpty()) FinishChips(finishes, wearing, ShopStore.selectedFinish(item, state), ui.busy) { onWearFinish(g, it) } }
        // Takes the leftover height so the button sits at the tile's bottom.
        Spacer(Modifier.weight(1f))
        // Same order as the label: wearing, then owned, then the unowned price colour.
        val fill = when { wearing -> Color(0xFFC9F5DF); owned -> Color.White; else -> Color(0xFFFFD23F) }
        // graphicsLayer applies scale and alpha at draw time, so pressing or dimming changes no
        // layout.
        Box(Modifier.fillMaxWidth()
            // Dim what can't be bought.
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (owned || afford) 1f else 0.55f }
            .heightIn(min = 34.dp)
            .background(fill, RoundedCornerShape(12.dp)).border(2.5.dp, ink, RoundedCornerShape(12.dp))
            // Owned items are worn, others are bought.
            .clickable(interactionSource = press, indication = null, enabled = buyEnabled, role = Role.Button,
                onClick = { if (owned) onWear(ShopStore.wearTarget(item, state)) else onBuy(item) },
            )
            .clearAndSetSemantics {
                // While this tile is busy the action label is replaced by the loading string,
                // matching the spinner.
                contentDescription = if (tileBusy) tileLabel else baseLabel
                // clearAndSetSemantics drops what clickable set, so the button role is set again
                // here.
                role = Role.Button
                // With 30 sprinkles, an unowned item priced 50 gives afford false, so it is marked
                // disabled and drawn at 0.55 alpha.
                if (!buyEnabled) disabled()
            }
            .padding(horizontal = 6.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center) {
            // Per-tile spinner, not a global one.
            if (tileBusy) InkSpinner(16.dp)
            else InkText(if (wearing) stringResource(R.string.shop_wearing) else if (owned) stringResource(R.string.shop_wear) else stringResource(R.string.shop_price, item.price), SelmelioType.body(13f, FontWeight.Black).copy(color = ink, textAlign = TextAlign.Center))
        }
    }
}
