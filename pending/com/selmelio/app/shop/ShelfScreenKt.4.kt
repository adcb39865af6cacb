/*
 * Renders one 56dp tile on a shop shelf, choosing between a white framed tile for filled slots and
 * a dashed outline for empty ones, with a souvenir, adventure bundle, pet wearing gear or star
 * glyph drawn inside. The set's kind and id choose the branch and the finish tint, while the
 * slot's id resolves to gear or a souvenir id. One spoken description replaces all child
 * semantics, so a screen reader announces each slot as a single item.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.art.drawAdventureBundle
import com.selmelio.core.art.drawSouvenir
import com.selmelio.core.model.Adventures
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.Shop

/**
 * ink draws frames and glyphs; dashInk is the same colour at 45% alpha for empty outlines.
 */
private val ink = Color(0xFF2B1236)
private val dashInk = ink.copy(alpha = 0.45f)

private fun Modifier.testTagged(tag: String): Modifier = this.semantics { testTag = tag }

/** Draws the content desaturated at 25% alpha. */
private fun Modifier.greyed(): Modifier = this.drawWithContent {
    // A saturation of 0 maps every colour to grey, and the paint's 0.25 alpha is applied once,
    // when the layer is composited back.
    val paint = Paint().apply {
        colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
        alpha = 0.25f
    }
    // Drawing into a layer the size of the node makes the filter and alpha treat the content as
    // one image, so overlapping strokes don't stack opacity. The saveLayer and restore calls must
    // stay paired, or later drawing would stay filtered.
    drawContext.canvas.saveLayer(
        androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height), paint
    )
    drawContent()
    drawContext.canvas.restore()
}


@Composable
private fun Slot(
    slot: Shelf.ShelfSet.Slot,
    set: Shelf.ShelfSet,
    shop: Shop,
    design: PetDesign,
) {
    // Kinds are matched as exact strings; any other kind takes the gear branches below.
    val isFinish = set.kind == "finish"
    val isSouvenir = set.kind == "souvenir"
    val souvenirId = slot.id?.let { Shelf.souvenirId(it) }
    // Only these two set ids get a finish; in every other set it stays null.
    val finish = when (set.id) {
        "goldenTouch" -> Finish.GOLDEN
        "shinyFive" -> Finish.SHINY
        else -> null
    }
    // The placeholder glyph fills in when a slot has no pet to draw — its set decides it.
    val glyph = if (set.id == "goldenTouch") "★" else "✨"
    // A null slot id yields no gear, so a filled slot then shows the glyph.
    val gear = slot.id?.let { Gear.of(it) }
    // TalkBack speaks the slot's own name and state, never the raw glyph.
    val a11y = if (isSouvenir) {
        if (!slot.filled) {
            stringResource(R.string.shelf_slot_empty)
        } else if (souvenirId != null) {
            Adventures.souvenirLabel(souvenirId)
        } else {
            stringResource(R.string.home_adventure_bundle_a11y)
        }
    } else if (slot.filled) {
        val item = gearName(slot.id, shop)
        if (isFinish) {
            // The label is golden only when the finish is GOLDEN; every other case, null included,
            // uses the shiny string.
            stringResource(
                if (finish == Finish.GOLDEN) R.string.shelf_outfit_golden else R.string.shelf_outfit_shiny,
                item,
            )
        } else {
            stringResource(R.string.shelf_slot_owned, item)
        }
    } else if (isFinish) {
        stringResource(R.string.shelf_slot_empty)
    } else {
        stringResource(R.string.shelf_slot_item_empty, gearName(slot.id, shop))
    }
    val shape = RoundedCornerShape(14.dp)
    // clearAndSetSemantics hides the inner tiles and pets, so only a11y is spoken.
    Box(
        Modifier
            .size(56.dp)
            .clearAndSetSemantics { contentDescription = a11y },
        contentAlignment = Alignment.Center,
    ) {
        // Filled slots get a white framed tile; empty ones a dashed outline with a faint preview.
        when {
            // The framed souvenir appears only when the id resolves to a souvenir.
            isSouvenir && souvenirId != null -> {
                Box(
                    Modifier
                        .size(56.dp)
                        .background(Color.White, shape)
                        .border(2.5.dp, ink, shape)
                )
                Canvas(Modifier.size(44.dp)) { drawSouvenir(souvenirId) }
            }
            isSouvenir -> {
                Box(Modifier.size(56.dp).then(dashed(14.dp, dashInk)))
                if (slot.filled) {
                    // A filled souvenir slot whose id doesn't resolve shows a faint bundle, and an
                    // empty one shows only the outline.
                    Canvas(Modifier.size(44.dp).alpha(0.3f)) { drawAdventureBundle() }
                }
            }
            slot.filled -> {
                Box(Modifier.size(56.dp).background(Color.White, shape).border(2.5.dp, ink, shape))
                if (gear != null) {
                    // The finish is passed only for finish sets, so plain item slots draw an
                    // untinted pet.
                    ShelfPet(design, gear, if (isFinish) finish else null, 46.dp)
                } else {
                    InkText(glyph, SelmelioType.shout(22f).copy(color = ink))
                }
            }
            else -> {
                Box(Modifier.size(56.dp).then(dashed(14.dp, dashInk)))
                if (isFinish) {
                    // An empty finish slot shows its glyph at 30% alpha, and an empty item slot
                    // shows a greyed pet preview.
                    InkText(glyph, SelmelioType.shout(22f).copy(color = ink), Modifier.alpha(0.3f))
                } else if (gear != null) {
                    ShelfPet(design, gear, null, 46.dp, Modifier.greyed())
                }
            }
        }
    }
}
