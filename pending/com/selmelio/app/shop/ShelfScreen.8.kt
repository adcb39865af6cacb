/*
 * Builds a Compose tile for the couple shelf that shows one worn outfit: the partner's pet drawn
 * in that gear, a centred name label, and a chip for each finish present. The finish set drives
 * three outputs that must agree with each other: one finish passed to the pet drawing, a spoken
 * description, and the chip row. The tile's own semantics replace those of its children, so
 * accessibility services and tests see only the description and a tag based on the slot.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Shop

// Text colour for the outfit tile label.
private val Ink = Color(0xFF2B1236)


/** A worn-outfit tile for the couple shelf — the pet wearing the outfit, and any
 * shiny/golden finishes called out in chips. */
@Composable
private fun OutfitTile(slot: String, gear: Gear, finishes: Set<Finish>, shop: Shop, state: CoupleState, modifier: Modifier) {
    // When both finishes are present, GOLDEN wins for the drawing. For example, {SHINY, GOLDEN}
    // renders golden, while the description and chips still name both. An empty set passes null.
    val finish =
        if (Finish.GOLDEN in finishes) Finish.GOLDEN else if (Finish.SHINY in finishes) Finish.SHINY else null
    val gearLabel = gearName(slot, shop)
    // The both-finish case is checked first because either single-finish branch would otherwise
    // match it and drop one finish from the description.
    val desc = when {
        Finish.SHINY in finishes && Finish.GOLDEN in finishes -> stringResource(R.string.shelf_outfit_both, gearLabel)
        Finish.SHINY in finishes -> stringResource(R.string.shelf_outfit_shiny, gearLabel)
        Finish.GOLDEN in finishes -> stringResource(R.string.shelf_outfit_golden, gearLabel)
        else -> gearLabel
    }
    Column(
        modifier = modifier.sticker(Color.White, radius = 18.dp).padding(6.dp).clearAndSetSemantics {
            contentDescription = desc
            // The tag is keyed by slot, so tiles for different slots stay distinct in tests, while
            // two tiles with the same slot would share a tag.
            testTag = "shelf_outfit_$slot"
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Draws the partner's pet (theirPet), not the user's own, at 56 dp.
        ShelfPet(state.theirPet.design, gear, finish, 56.dp)
        InkText(gearLabel, SelmelioType.body(12f, FontWeight.Black).copy(color = Ink, textAlign = TextAlign.Center))
        // Skipping the FlowRow for an empty set keeps the Column's 4 dp spacing from adding a gap
        // below the label.
        if (finishes.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                if (Finish.SHINY in finishes) Chip(stringResource(R.string.shelf_chip_shiny), color = Color(0xFFDFF0FF))
                if (Finish.GOLDEN in finishes) Chip(stringResource(R.string.shelf_chip_golden), color = Color(0xFFFFD23F))
            }
        }
    }
}
