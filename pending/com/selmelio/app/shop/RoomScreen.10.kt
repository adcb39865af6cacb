/*
 * Renders the room shop catalogue as titled furniture, wall and floor sections, each a grid of
 * item tiles. Catalogue works out one spending budget and passes it to every Section, along with
 * the ui and the purchase callback. Section splits its items into rows and tells each tile whether
 * it is current and whether its row is featured.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind

private val ink = Color(0xFF2B1236)

@Composable
private fun Catalogue(ui: RoomUi, state: CoupleState, setBuying: (RoomItem) -> Unit, modifier: Modifier) {
    // The ui's sprinkle count is used when present, and the couple state's count only when it is
    // null.
    val budget = ui.sprinkles ?: state.sprinkles
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Section(R.string.room_furniture, ui.furniture, ui, budget, setBuying)
        Section(R.string.room_walls_h, ui.walls, ui, budget, setBuying)
        Section(R.string.room_floors_h, ui.floors, ui, budget, setBuying)
    }
}

@Composable
private fun Section(title: Int, items: List<RoomItem>, ui: RoomUi, budget: Int, setBuying: (RoomItem) -> Unit) {
    // An empty list renders nothing, so no orphan heading or gap appears.
    if (items.isEmpty()) return
    // Large text drops to two columns so tiles stay readable.
    val perRow = if (largeText()) 2 else 3
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InkText(stringResource(title), SelmelioType.body(17f, FontWeight.Black).copy(color = ink), Modifier.semantics(mergeDescendants = false) { heading() })
        items.chunked(perRow).forEach { row ->
            // An item is current when it is the wall or floor already in the previewed layout.
            val hasCurrent = remember(ui) { { item: RoomItem ->
                (item.kind == RoomKind.WALL && item.id == ui.layout.wall) || (item.kind == RoomKind.FLOOR && item.id == ui.layout.floor)
            } }
            // One rare or current item marks the whole row as featured, and every tile in that row
            // gets the same flag.
            val rowFeatured = row.any { item -> item.rare || hasCurrent(item) }
            // With min intrinsic height and fillMaxHeight on each tile, every tile in a row
            // matches the tallest one.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { item ->
                    ItemTile(item, ui, budget, hasCurrent(item), rowFeatured, Modifier.weight(1f).fillMaxHeight(), setBuying)
                }
                // Pads a short last row: for example, 7 items at 3 per row chunk into 3, 3 and 1,
                // so the last row gets 2 spacers and its tile stays one third wide.
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
