/*
 * Helpers for the shop shelf. A modifier draws each layer from a transform-and-alpha callback and
 * publishes the same transform and a test tag in semantics. A lookup turns set ids into emblem
 * looks, and a composable turns them into localized names. A gear lookup prefers the shop's item
 * names. The ink colors and the balance semantics key are shared across the screen.
 */
package com.selmelio.app.shop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Density
import com.selmelio.app.R
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Shop

/** Shared ink; dashes use a faded copy of it. */
private val ink = Color(0xFF2B1236)
private val dashInk = ink.copy(alpha = 0.45f)

private const val SPRINKLES_MS = 1040L

/** Semantics key exposing the balance the shelf currently shows. */
val ShelfBalanceShownKey = SemanticsPropertyKey<Int>("ShelfBalanceShown")
/**
 * The delegate lets a semantics block write shelfBalanceShown = n, and tests read that value back
 * under ShelfBalanceShownKey.
 */
var SemanticsPropertyReceiver.shelfBalanceShown by ShelfBalanceShownKey

/** Fixed horizontal offsets, paired index by index with [rise]. */
private val spread = listOf(-60, -36, -14, 8, 30, 50, 64)

/** Fixed rise heights, paired index by index with [spread]. */
private val rise = listOf(100, 130, 90, 140, 110, 125, 95)

/** Applies the layer's transform and alpha, and exposes the transform with
 *  the test tag in semantics; [clear] replaces the children's semantics. */
private fun Modifier.shelfLayer(
    tag: String,
    density: Density,
    clear: Boolean,
    layer: (Density) -> Pair<RoomLayerTransform, Float>,
): Modifier = graphicsLayer {
    // The callback runs on each layer update and again in the semantics block below, so the tag
    // reports the transform from a separate call; semantics keeps only the transform, not the
    // alpha.
    val (transform, layerAlpha) = layer(density)
    translationX = transform.translationX
    translationY = transform.translationY
    // One scale value feeds both axes, so layers always scale uniformly.
    scaleX = transform.scale
    scaleY = transform.scale
    rotationZ = transform.rotation
    alpha = layerAlpha
}.then(
    if (clear) {
        // With clear set, the children's semantics are dropped, so tests see only this tag and
        // transform; the else branch keeps them merged with the children's.
        Modifier.clearAndSetSemantics {
            testTag = tag
            roomLayerTransform = layer(density).first
        }
    } else {
        Modifier.semantics {
            testTag = tag
            roomLayerTransform = layer(density).first
        }
    }
)

/**
 * An unknown id falls back to white with Gear.NONE and null for the last two values.
 */
private fun emblem(id: String): Emblem = when (id) {
    "shinyFive" -> Emblem(Color(0xFFC8D2FF), Gear.CROWN, Finish.SHINY, null)
    "hatParty" -> Emblem(Color(0xFFFFE3EE), Gear.PARTY_HAT, null, null)
    "sky" -> Emblem(Color(0xFFDFF0FF), Gear.HALO, null, null)
    "cozy" -> Emblem(Color(0xFFFFE4CF), Gear.SCARF, null, null)
    "allSouvenirs" -> Emblem(Color(0xFFC9F5DF), Gear.NONE, null, 23)
    "firstSouvenirs" -> Emblem(Color(0xFFFFF4C8), Gear.NONE, null, 0)
    "goldenTouch" -> Emblem(Color(0xFFFFF4C8), Gear.CROWN, Finish.GOLDEN, null)
    else -> Emblem(Color.White, Gear.NONE, null, null)
}

/**
 * Uses the same ids as emblem; an unknown id is returned as-is, so "moon" displays as "moon".
 */
@Composable
fun shelfSetName(id: String): String = when (id) {
    "firstSouvenirs" -> stringResource(R.string.shelf_set_first_finds)
    "allSouvenirs" -> stringResource(R.string.shelf_set_all_souvenirs)
    "goldenTouch" -> stringResource(R.string.shelf_set_golden_touch)
    "shinyFive" -> stringResource(R.string.shelf_set_shiny_five)
    "hatParty" -> stringResource(R.string.shelf_set_hat_party)
    "sky" -> stringResource(R.string.shelf_set_sky)
    "cozy" -> stringResource(R.string.shelf_set_cozy)
    else -> id
}

/** A piece's own name, the shop's when it has one. */
private fun gearName(id: String?, shop: Shop?): String {
    // A missing id yields an empty name.
    if (id == null) return ""
    // An id that Gear.of does not resolve is shown raw.
    val gear = Gear.of(id) ?: return id
    // The first shop item with this gear supplies the name; with no shop or no such item, the art
    // library's name is used.
    return shop?.items?.firstOrNull { it.gear == gear }?.name ?: GearArtLibrary.name(gear)
}
