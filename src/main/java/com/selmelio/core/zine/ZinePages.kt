/*
 * Maps a ZineBook to its eight fold-out pages in a fixed order, putting Doodle in any section with
 * no data, and screens bitmaps before they are drawn. Photos fill two Snaps pages of at most two
 * photos each, so only the first four photos appear.
 */
package com.selmelio.core.zine

import android.graphics.Bitmap

// ── Pagination ───────────────────────────────────────────────────────────

/**
 * Snaps chunking helper. `from` is inclusive, `to` is exclusive in raw
 * element terms. Returns `Doodle` when the range has no photos.
 */
private fun ZineBook.snapsPage(from: Int, to: Int): ZinePage {
    // Guards subList, which throws when from exceeds the size; with one photo, snapsPage(2, 4)
    // returns Doodle.
    if (from >= photos.size) return ZinePage.Doodle
    // Clamping to the list size allows a partial chunk: with three photos, the second Snaps page
    // is subList(2, 3).
    val chunk = photos.subList(from, minOf(to, photos.size))
    return if (chunk.isEmpty()) ZinePage.Doodle else ZinePage.Snaps(chunk)
}

/**
 * The eight pages of the fold-out, in order. Sections without data are
 * replaced by a Doodle page.
 */
val ZineBook.pages: List<ZinePage>
    get() = listOf(
        ZinePage.Cover(year = year, petIds = petIds),
        if (hatched.isEmpty() && since == null) ZinePage.Doodle
            else ZinePage.Started(hatched, since),
        if (bigDays.isEmpty()) ZinePage.Doodle else ZinePage.BigDays(bigDays),
        snapsPage(0, 2),
        snapsPage(2, 4),
        if (notes.isEmpty()) ZinePage.Doodle else ZinePage.Notes(notes),
        gross?.let { ZinePage.Gross(it.mood, it.entry) } ?: ZinePage.Doodle,
        ZinePage.BackCover(year = year),
    )

/** Returns the bitmap only when it isn't recycled and has a positive
 *  size; otherwise null. */
fun usablePhoto(b: Bitmap?): Bitmap? {
    if (b == null) return null
    if (b.isRecycled) return null
    if (b.width <= 0 || b.height <= 0) return null
    return b
}
