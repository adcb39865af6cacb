/*
 * Maps a room item id to the string resource ids of its display name and blurb, each wrapped in a
 * RoomText rather than resolved to a String. A single table pairs both resources per id, so name
 * and blurb always come from the same entry. Ids missing from the table get generic fallback
 * strings instead of failing; this includes empty or differently cased ids.
 */
package com.selmelio.app.shop

import com.selmelio.app.R

/**
 * Room item names and blurbs keyed by the item's id. An id that is not in the table
 * resolves to a fallback name and blurb.
 */
public object RoomNames {

    /** The name and the blurb for a room item, keyed by id. */
    private val table = mapOf(
        "basketBed" to (R.string.room_name_basketBed to R.string.room_blurb_basketBed),
        "roundRug" to (R.string.room_name_roundRug to R.string.room_blurb_roundRug),
        "ginghamWall" to (R.string.room_name_ginghamWall to R.string.room_blurb_ginghamWall),
        "woodFloor" to (R.string.room_name_woodFloor to R.string.room_blurb_woodFloor),
        "floorCushion" to (R.string.room_name_floorCushion to R.string.room_blurb_floorCushion),
        "pottedFern" to (R.string.room_name_pottedFern to R.string.room_blurb_pottedFern),
        "stringLights" to (R.string.room_name_stringLights to R.string.room_blurb_stringLights),
        "ginghamCurtains" to
            (R.string.room_name_ginghamCurtains to R.string.room_blurb_ginghamCurtains),
        "beanbag" to (R.string.room_name_beanbag to R.string.room_blurb_beanbag),
        "heartWindow" to (R.string.room_name_heartWindow to R.string.room_blurb_heartWindow),
        "fishbowl" to (R.string.room_name_fishbowl to R.string.room_blurb_fishbowl),
        "bookshelf" to (R.string.room_name_bookshelf to R.string.room_blurb_bookshelf),
        "starMobile" to (R.string.room_name_starMobile to R.string.room_blurb_starMobile),
        "petBed" to (R.string.room_name_petBed to R.string.room_blurb_petBed),
        "recordPlayer" to (R.string.room_name_recordPlayer to R.string.room_blurb_recordPlayer),
        "moonNightlight" to
            (R.string.room_name_moonNightlight to R.string.room_blurb_moonNightlight),
        "arcadeCabinet" to
            (R.string.room_name_arcadeCabinet to R.string.room_blurb_arcadeCabinet),
        "tinyPiano" to (R.string.room_name_tinyPiano to R.string.room_blurb_tinyPiano),
        "stripesWall" to (R.string.room_name_stripesWall to R.string.room_blurb_stripesWall),
        "starsWall" to (R.string.room_name_starsWall to R.string.room_blurb_starsWall),
        "heartsWall" to (R.string.room_name_heartsWall to R.string.room_blurb_heartsWall),
        "checkerFloor" to
            (R.string.room_name_checkerFloor to R.string.room_blurb_checkerFloor),
        "cloudCarpet" to
            (R.string.room_name_cloudCarpet to R.string.room_blurb_cloudCarpet),
    )

    /**
     * Takes the first of the pair. Keys match exactly, so an unlisted id such as "sofa" or
     * "BasketBed" yields R.string.room_something_cute.
     */
    fun name(id: String): RoomText = RoomText(
        (table[id]?.first ?: R.string.room_something_cute),
    )

    /**
     * Uses the same lookup but takes the second of the pair. An id that name falls back for also
     * falls back here, to R.string.room_a_surprise, while "beanbag" gives
     * R.string.room_blurb_beanbag.
     */
    fun blurb(id: String): RoomText = RoomText(
        (table[id]?.second ?: R.string.room_a_surprise),
    )
}
