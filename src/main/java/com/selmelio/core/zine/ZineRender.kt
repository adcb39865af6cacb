/*
 * Picks sticker colours by accent index and turns zine pages into frame slots. slots chooses, page
 * by page, whether each frame shows a photo or a pet doodle. doodleCount adds up the doodle slots
 * over all pages, passing each page's position so that doodle pages cycle through the book's pet
 * ids.
 */
package com.selmelio.core.zine

import com.selmelio.core.model.ScrapbookEntry

/** Sticker colours and slot resolution for zine pages. */
object ZineRender {

    /** Sticker-paper colours by accent index. */
    private val accents = listOf(
        0xFFFF5FA2L, 0xFFFFD23FL, 0xFF3DDC97L, 0xFF2F4BFFL,
        0xFF2F4BFFL, 0xFFFF5FA2L, 0xFFFF4D3DL, 0xFFFF5FA2L,
    )
    /**
     * Paler paper colours, paired by position with accents.
     */
    private val tints = listOf(
        0xFFFFE3EEL, 0xFFFFF4C8L, 0xFFC9F5DFL, 0xFFDFF0FFL,
        0xFFDFF0FFL, 0xFFFFE3EEL, 0xFFFFE4CFL, 0xFFFFE3EEL,
    )

    /** A sticker's paper colour. Out-of-range indices are clamped to the ends. */
    fun accent(index: Int): Long = accents[index.coerceIn(0, accents.lastIndex)]
    /**
     * Clamps the same way as accent: -3 gives the first tint and 99 the last.
     */
    fun tint(index: Int): Long = tints[index.coerceIn(0, tints.lastIndex)]

    /** Slots for a page: on snaps pages one per entry, a photo when the entry's
      * id is in [photos] and otherwise a doodle of its pet; on doodle pages a
      * single doodle whose pet is picked by [pageIndex]; none on other pages. */
    fun slots(
        page: ZinePage,
        photos: Set<String>,
        petIds: List<String>,
        pageIndex: Int,
    ): List<ZineSlot> = when (page) {
        is ZinePage.Snaps -> page.entries.map { entry: ScrapbookEntry ->
            val photo = photos.contains(entry.id)
            // Entries without a photo still take a slot, so the doodles on a snaps page equal its
            // entries minus its photos.
            if (photo) ZineSlot.Photo(entry.id) else ZineSlot.Doodle(entry.petId)
        }
        // With two pets, page 5 picks petIds[1]; with no pets the doodle's pet is null.
        ZinePage.Doodle -> listOf(ZineSlot.Doodle(if (petIds.isEmpty()) null else petIds[pageIndex % petIds.size]))
        else -> emptyList()
    }

    /** The doodle-slot count across a zine's pages — how many sketches it asks for. */
    fun doodleCount(book: ZineBook, photos: Set<String>): Int =
        book.pages.withIndex().sumOf { (index, page) ->
            slots(page, photos, book.petIds, index).count { it is ZineSlot.Doodle }
        }
}
