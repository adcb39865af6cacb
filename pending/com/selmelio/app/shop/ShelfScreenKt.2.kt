/*
 * Renders the shelf's owned outfits as a grid of tiles, or an empty-state card when none are
 * owned, plus helpers for sticker tap feedback and drawing. Outfits resolves owned ids to Gear
 * values, derives a column count from width and font scale, and chunks the list into equal-width
 * rows. onStickerTap runs an animation on anim, which stickerGraphics reads back as extra
 * rotation.
 */
package com.selmelio.app.shop

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.Shop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ink = Color(0xFF2B1236)

@Composable
private fun Outfits(shelf: Shelf, shop: Shop?, state: CoupleState, width: Dp) {
    // A null shop counts as owning nothing, so the empty-state card is shown.
    val owned = shop?.owned.orEmpty()
    // Ids that Gear.of cannot resolve are dropped, and Gear.NONE is excluded; each id stays paired
    // with its Gear for the tile.
    val gear = owned.mapNotNull { id -> Gear.of(id)?.let { id to it } }.filter { it.second != Gear.NONE }
    // As many 80dp tiles with 8dp gaps as fit the width, capped by what the font scale allows
    val columns = minOf(outfitColumns(LocalDensity.current.fontScale), maxOf(((width.value + 8f) / (80f + 8f)).toInt(), 1))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.shelf_outfits))
        if (gear.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth().sticker(Color.White, 20.dp).padding(14.dp)) {
                InkText(stringResource(R.string.shelf_no_outfits), SelmelioType.hand(20f).copy(color = ink))
                InkText(stringResource(R.string.shelf_no_outfits_sub), SelmelioType.body(13f).copy(color = ink))
            }
        } else {
            // Finishes are looked up per Gear, and a gear with no entry gets an empty list.
            val finishes = shelf.ownedFinishes
            gear.chunked(columns).forEach { row ->
                Row(modifier = Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (id, g) ->
                        OutfitTile(id, g, finishes[g].orEmpty(), shop, state, Modifier.weight(1f).fillMaxHeight())
                    }
                    // For example, 360dp gives (360 + 8) / 88 = 4 columns if font scale allows, so
                    // 6 outfits make rows of 4 and 2; the short row gets two spacers so its tiles
                    // match the first row's width.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * The haptic tick always fires, while the animation runs only when reduced motion is off.
 */
private fun onStickerTap(view: View, reduceMotion: Boolean, scope: CoroutineScope, anim: Animatable<Float, *>) {
    view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    if (!reduceMotion) scope.launch { stickerTapRoutine(anim) }
}

/**
 * press sets both axes for uniform scaling, and anim's current value is added on top of the base
 * rotation.
 */
private fun GraphicsLayerScope.stickerGraphics(press: Float, appear: Float, rotation: Float, anim: Animatable<Float, *>) {
    scaleX = press
    scaleY = press
    alpha = appear
    rotationZ = rotation + anim.value
}
