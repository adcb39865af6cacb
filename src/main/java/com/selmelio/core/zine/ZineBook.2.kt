/*
 * Extension helpers on ZineBook: one lists the candidates not yet placed, the other returns a copy
 * with a single photo slot replaced. The original book is never modified.
 */
package com.selmelio.core.zine

import com.selmelio.core.model.ScrapbookEntry

/** The candidates that are not already showing in one of the photo slots. */
fun ZineBook.swapCandidates(): List<ScrapbookEntry> =
    photoCandidates.filter { candidate -> photos.none { it.id == candidate.id } }

/**
 * Moves [slot] to show [with] instead. A no-op if the slot is out of range, [with] isn't a
 * candidate, or it is already shown.
 */
fun ZineBook.swappingPhoto(slot: Int, with: ScrapbookEntry): ZineBook {
    if (slot !in photos.indices) return this
    if (photoCandidates.none { it.id == with.id }) return this
    // Rejecting an entry that is already shown means a swap never adds a second copy of an id.
    if (photos.any { it.id == with.id }) return this
    val next = photos.toMutableList().also { it[slot] = with }
    return copy(photos = next)
}
