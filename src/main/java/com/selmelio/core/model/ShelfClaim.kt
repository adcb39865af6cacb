/*
 * Serializable claim of shelf sets, stickers and sprinkles.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ShelfClaim(
    val sets: List<Shelf.ShelfSet>,
    val stickers: List<String>,
    val sprinkles: Int,
) {
    /**
     * Rebuilt on each access, leaving sprinkles out.
     */
    val shelf: Shelf get() = Shelf(sets, stickers)
}
