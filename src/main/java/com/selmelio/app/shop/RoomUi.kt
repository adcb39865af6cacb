/*
 * Holds the room screen's state as one immutable value, with getters that derive the visible
 * catalog, the shown layout and whether edits are pending. While decorating, a draft layout stands
 * in for the saved layout. withTray rebuilds the dock from that draft and should run again after
 * the draft or the owned set changes.
 */
package com.selmelio.app.shop

import com.selmelio.core.art.RoomArt
import com.selmelio.core.model.RoomCatalog
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.isDecorated

/** Immutable room screen state. */
data class RoomUi(
    val catalog: List<RoomItem> = emptyList(),
    val owned: Set<String> = emptySet(),
    val layout: RoomLayout = RoomLayout.default_(),
    val isLocked: Boolean = false,
    val rev: Int = 0,
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val saving: Boolean = false,
    val busyId: String? = null,
    val draft: RoomLayout? = null,
    val tray: List<String> = emptyList(),
    val selected: String? = null,
    val pendingWall: String? = null,
    val pendingFloor: String? = null,
    val note: RoomNote? = null,
    val toast: RoomText? = null,
    val landedId: String? = null,
    val boughtId: String? = null,
    val refusedId: String? = null,
    val landTick: Int = 0,
    val refuseTick: Int = 0,
    val successTick: Int = 0,
    val warnTick: Int = 0,
    val softTick: Int = 0,
    val sprinkles: Int? = null,
    val announcement: RoomAnnouncement? = null,
    val known: Boolean = false,
    val homeChanged: Set<String> = emptySet(),
    val homeChangeTick: Int = 0,
) {
    /** Whether the room shows on Home: it is known, unlocked and decorated. */
    val showsOnHome: Boolean get() = known && !isLocked && layout.isDecorated(owned)
    /**
     * Falls back to RoomCatalog.items only when catalog is empty, then keeps just the items
     * RoomArt has layers for.
     */
    val items: List<RoomItem> get() = (catalog.ifEmpty { RoomCatalog.items }).filter { RoomArt.layers(it.id) != null }
    val furniture: List<RoomItem> get() = items.filter { it.kind == RoomKind.FURNITURE }
    val walls: List<RoomItem> get() = items.filter { it.kind == RoomKind.WALL }
    val floors: List<RoomItem> get() = items.filter { it.kind == RoomKind.FLOOR }
    val isDecorating: Boolean get() = draft != null
    val shown: RoomLayout get() = draft ?: layout
    val placedCount: Int get() = shown.items.size
    /**
     * False whenever draft is null; a locked room always counts as changed while decorating.
     */
    val hasChanges: Boolean get() = draft?.let { changeKey(it) != changeKey(layout) || isLocked } == true

    /**
     * Sorting the "id@x,y" strings makes item order irrelevant, so [b@0,0, a@1,2] and [a@1,2,
     * b@0,0] compare equal; wall and floor are appended after.
     */
    private fun changeKey(layout: RoomLayout): List<String> =
        (layout.items.map { "${it.id}@${it.x},${it.y}" }.sorted() + layout.wall) + layout.floor

    /**
     * Rebuilds the dock tray from the draft and the owned set, dropping a selection
     * no longer in the tray.
     */
    internal fun withTray(): RoomUi {
        // Without a draft the state is returned unchanged.
        val draft = this.draft ?: return this
        val placed = draft.items.map { it.id }.toSet()
        // Keeps catalog order: owned furniture not already placed in the draft.
        val newTray = furniture.map { it.id }.filter { it in owned && it !in placed }
        // A selection that was placed or is no longer owned becomes null.
        return copy(tray = newTray, selected = selected.takeIf { it in newTray })
    }
}
