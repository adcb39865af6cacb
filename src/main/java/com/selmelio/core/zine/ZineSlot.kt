/*
 * What fills a frame: an entry's photo or a pet doodle.
 */
package com.selmelio.core.zine

/** What fills one frame slot. */
sealed interface ZineSlot {
    data class Photo(val entryId: String) : ZineSlot
    /**
     * A null petId comes from a doodle page in a book with no pets.
     */
    data class Doodle(val petId: String?) : ZineSlot
}
