/*
 * Holds the fixed room catalog: furniture, wall skins and floors are built by small factory
 * helpers into one list. Wall skins and floors always span all columns and name no surface, while
 * furniture gives its own width and surface. Lookups and the free starter set both read that list.
 */
package com.selmelio.core.model

object RoomCatalog {

    /**
     * Grid width, which is also the fixed width of every wall skin and floor.
     */
    const val COLUMNS  = 6
    const val WALL_ROW = 0          // the only wall row
    val FLOOR_ROWS     = 1..3      // floor rows, below the wall row
    const val MAX_PLACED = 14     // furniture budget

    /**
     * Rare defaults to false, so only the entries that pass rare = true are marked rare.
     */
    private fun furniture(id: String, price: Int, width: Int, on: RoomSurface, rare: Boolean = false) =
        RoomItem(id, RoomKind.FURNITURE, price, rare, width, on)

    private val W = RoomSurface.WALL
    private val F = RoomSurface.FLOOR

    private fun wall(id: String, price: Int) = RoomItem(id, RoomKind.WALL,  price, false, COLUMNS, null)
    private fun floor(id: String, price: Int) = RoomItem(id, RoomKind.FLOOR, price, false, COLUMNS, null)

    /**
     * Four entries cost 0 and form freeIds, in this order.
     */
    val items: List<RoomItem> = listOf(
        // --- starters (free) ---
        furniture("basketBed",     0,   1, F),
        furniture("roundRug",      0,   2, F),
        wall("ginghamWall", 0),
        floor("woodFloor",  0),
        // --- common buys ---
        furniture("floorCushion",  40,  1, F),
        furniture("pottedFern",    50,  1, F),
        furniture("stringLights",  70,  2, W),
        furniture("ginghamCurtains", 80, 2, W),
        furniture("beanbag",       100, 1, F),
        furniture("heartWindow",   100, 1, W),
        furniture("fishbowl",      110, 1, F),
        furniture("bookshelf",     120, 2, F),
        furniture("starMobile",    130, 1, W),
        furniture("petBed",        140, 2, F),
        furniture("recordPlayer",  160, 1, F),
        // --- rare ---
        furniture("moonNightlight", 220, 1, F,  rare = true),
        furniture("arcadeCabinet",  260, 1, F,  rare = true),
        furniture("tinyPiano",      320, 2, F,  rare = true),
        // --- more wall skins ---
        wall("stripesWall",  60),
        wall("starsWall",    90),
        wall("heartsWall",  120),
        // --- more floors ---
        floor("checkerFloor", 60),
        floor("cloudCarpet",  90),
    )

    /** The free starter set, derived from the catalog. */
    val freeIds: List<String> = items.filter { it.price == 0 }.map { it.id }

    /**
     * Linear scan that returns the first match, or null for an unknown id.
     */
    fun item(id: String): RoomItem? = items.firstOrNull { it.id == id }
}
