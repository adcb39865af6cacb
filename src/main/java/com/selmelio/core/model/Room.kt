/*
 * Checks and edits room layouts against the catalog. The problems function collects every rule a
 * layout breaks, and isValid and placing accept a layout only when that list is empty. The
 * drawable property filters items using the same rules, except that overlap and item count are not
 * checked. Other functions compare a layout with the default layout or with an earlier one, and
 * mergeAfterStale keeps the other side's layout while collecting the ids that layout leaves
 * unplaced.
 */
package com.selmelio.core.model

/** The surface an item sits on, derived from where the placed item rests. */
private fun RoomLayout.Placed.surface(): RoomSurface =
    if (y == 0) RoomSurface.WALL else RoomSurface.FLOOR

/** Whether the footprint lies inside the six-column grid and within the rows. */
private fun RoomLayout.Placed.fits(item: RoomItem): Boolean =
    x >= 0 &&
        x + item.width <= 6 &&
        y >= 0 &&
        y <= RoomCatalog.FLOOR_ROWS.last

/** Every way this layout fails [RoomLayout.isValid]. */
public fun RoomLayout.problems(): List<RoomProblem> =
    mutableListOf<RoomProblem>().apply {
        // A wall id missing from the catalog gives a null kind, which also fails the check.
        val wallItem = RoomCatalog.item(wall)
        if (wallItem?.kind != RoomKind.WALL) add(RoomProblem.UnknownWall)

        val floorItem = RoomCatalog.item(floor)
        if (floorItem?.kind != RoomKind.FLOOR) add(RoomProblem.UnknownFloor)

        // The occupied set holds (column, row) cells already claimed by earlier items, so only the
        // later of two overlapping items is reported; the seen set does the same for ids.
        val occupied = mutableSetOf<Pair<Int, Int>>()
        val seen = mutableSetOf<String>()

        items.forEach { placed ->
            val item = RoomCatalog.item(placed.id)
            // An unknown or non-furniture entry gets one problem and skips every later check.
            when {
                item == null -> add(RoomProblem.UnknownItem(placed.id))

                item.kind != RoomKind.FURNITURE -> add(RoomProblem.NotFurniture(placed.id))

                else -> {
                    // A repeated id is reported here but still goes through the grid, surface and
                    // overlap checks, so an exact repeat is also reported as an Overlap.
                    if (!seen.add(placed.id)) add(RoomProblem.Duplicate(placed.id))

                    // An item outside the grid skips the surface and overlap checks and claims no
                    // cells.
                    if (!placed.fits(item)) {
                        add(RoomProblem.OutOfGrid(placed.id))
                    } else {
                        // Row 0 counts as wall and every other row as floor, so an item with no
                        // surface set always fails this check.
                        if (placed.surface() != item.on) add(RoomProblem.WrongSurface(placed.id))

                        // For example, x=2 and width 3 on row 4 cover cells (2,4), (3,4) and
                        // (4,4).
                        val span = (placed.x until placed.x + item.width).map { it to placed.y }
                        if (span.any { it in occupied }) add(RoomProblem.Overlap(placed.id))
                        // The cells are added even after an overlap, so later items are checked
                        // against this item as well.
                        occupied += span
                    }
                }
            }
        }

        // Every entry counts toward the limit of fourteen, including ones already reported as
        // problems.
        if (items.size > 14) add(RoomProblem.TooMany)
    }

/** Whether this layout has no [problems]. */
public val RoomLayout.isValid: Boolean
    get() = problems().isEmpty()

/**
 * This layout with only the items that can be drawn: known furniture that fits
 * the grid, rests on its own surface and is not a repeat of an earlier id.
 */
public val RoomLayout.drawable: RoomLayout
    get() {
        // Because seen.add comes last in the chain, a failed first copy does not block a later
        // valid copy.
        val seen = mutableSetOf<String>()
        return copy(
            items =
                items.filter { placed ->
                    val item = RoomCatalog.item(placed.id)
                    item != null &&
                        item.kind == RoomKind.FURNITURE &&
                        placed.fits(item) &&
                        placed.surface() == item.on &&
                        seen.add(placed.id)
                },
        )
    }

/**
 * Whether anything has been decorated: a paid item is among [owned], something
 * drawable is placed, or the wall or floor differs from the default layout.
 */
public fun RoomLayout.isDecorated(owned: Collection<String>): Boolean {
    val defaultLayout = RoomLayout.default_()
    // Owning items that cost nothing, or ids missing from the catalog, does not count as
    // decorating.
    return owned.any { id -> (RoomCatalog.item(id)?.price ?: 0) > 0 } ||
        drawable.items.isNotEmpty() ||
        wall != defaultLayout.wall ||
        floor != defaultLayout.floor
}

/**
 * The ids of drawn furniture whose position differs between [from] and this
 * layout, including items [from] does not draw at all.
 *
 * Walls and floors are not compared.
 */
public fun RoomLayout.changedItemIds(from: RoomLayout): Set<String> {
    val before = HashMap<String, Pair<Int, Int>>()
    for (placed in from.drawable.items) {
        // This records each id's position as drawn in the earlier layout.
        before.getOrPut(placed.id) { placed.x to placed.y }
    }
    // An item moved from (1,3) to (2,3) is included, and so is an item that the earlier layout
    // does not draw, because its lookup gives null.
    return drawable.items.filterNot { before[it.id] == it.x to it.y }.map(RoomLayout.Placed::id).toSet()
}

/** This layout with [id] taken off, or unchanged if it was never here. */
public fun RoomLayout.removing(id: String): RoomLayout = copy(items = items.filterNot { it.id == id })

/**
 * This layout with [id] laid at [x], [y], or null if the result has problems.
 *
 * Moving something already in the room leaves its old spot first: the old spot
 * still holds it, so a check made against it would refuse the move over the
 * piece's own footprint.
 */
public fun RoomLayout.placing(
    id: String,
    x: Int,
    y: Int,
): RoomLayout? =
    removing(id).let { cleared ->
        cleared.copy(items = cleared.items + RoomLayout.Placed(id, x, y)).takeIf { it.problems().isEmpty() }
    }

/** The id of the item covering the cell at [x], [y], if any. */
public fun RoomLayout.occupant(
    x: Int,
    y: Int,
): String? =
    items
        .firstOrNull { placed ->
            val item = RoomCatalog.item(placed.id) ?: return@firstOrNull false
            // The first matching item in list order wins, and ids missing from the catalog never
            // match.
            placed.y == y && x in placed.x until placed.x + item.width
        }?.id

/**
 * Resolves a stale save in favour of [theirs], keeping every id from [tray] or
 * [mine] that [theirs] does not place, in catalog order.
 */
public fun RoomLayout.Companion.mergeAfterStale(
    mine: RoomLayout,
    theirs: RoomLayout,
    tray: List<String>,
): StaleMerge {
    val fromTheirs = theirs.items.map(RoomLayout.Placed::id).toSet()
    val trayIds = tray.toSet()
    // For example, a tray of {a}, mine placing {b, c} and theirs placing {c} give a loose set of
    // {a, b}.
    val loose = trayIds + mine.items.map(RoomLayout.Placed::id) - fromTheirs
    // Walking the catalog fixes the order of the result and drops any id the catalog lacks.
    return StaleMerge(
        theirs,
        RoomCatalog.items.map(RoomItem::id).filter { it in loose },
    )
}
