/*
 * Renders room art into a Compose DrawScope, either one catalogue item scaled by its own view box
 * or a whole layout scaled from a 600-unit-wide canvas. Layouts draw wall, floor and baseboard
 * first, then props ordered by y and then x, so props further down paint over those above.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.RoomCatalog
import com.selmelio.core.model.RoomKind
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.drawable

/** Draws a catalogue item like [drawGameArt], but self-scales to the item size. */
fun DrawScope.drawRoomItem(id: String) {
    val box = RoomArt.viewBox(id)
    // An id with no layers draws nothing.
    val layers = RoomArt.layers(id) ?: return
    drawGameArt(this, box, layers)
}

/**
 * Draws a complete [RoomLayout] (wall + floor + depth-sorted props) sized to the DrawScope,
 * including the baseboard between the wall and the floor.
 */
fun DrawScope.drawRoomLayout(layout: RoomLayout) {
    // The room is laid out on a 600-unit-wide canvas.
    val upscale = size.width / 600f
    val ctx = Ctx(this).scale(upscale.toDouble())
    fun piece(layers: List<GameArtLayer>?, dx: Double, dy: Double) {
        val moved = ctx.translate(dx, dy)
        if (layers == null) return
        drawGameArt(moved, layers)
    }
    // Ids missing from the catalogue or of the wrong kind fall back to fixed defaults.
    val wall = if (RoomCatalog.item(layout.wall)?.kind == RoomKind.WALL) layout.wall else "ginghamWall"
    val floor = if (RoomCatalog.item(layout.floor)?.kind == RoomKind.FLOOR) layout.floor else "woodFloor"
    piece(RoomArt.layers(wall), 0.0, 0.0)
    piece(RoomArt.layers(floor), 0.0, 100.0)
    // The baseboard sits at 98 and is drawn after the floor at 100, so it covers the seam.
    piece(RoomArt.baseboard, 0.0, 98.0)
    layout.drawable.items
        .sortedWith(compareBy(RoomLayout.Placed::y, RoomLayout.Placed::x))
        .forEach { placed ->
            piece(RoomArt.layers(placed.id), placed.x * 100.0, placed.y * 100.0)
        }
}
