/*
 * Builds a yearly zine from scrapbook entries. make keeps the entries whose createdAt falls in the
 * year in the given zone, sorts them oldest-first, and splits them into hatch entries, big days,
 * quarterly photos, short notes and one worst-mood entry. The candidate lists keep every in-year
 * photo and note newest-first beside the trimmed pages. years lists each distinct year found,
 * newest first.
 *
 * Extension helpers on ZineBook: one lists the candidates not yet placed, the other returns a copy
 * with a single photo slot replaced. The original book is never modified.
 */
package com.selmelio.core.zine

import com.selmelio.core.model.Mood
import com.selmelio.core.model.ScrapbookEntry
import java.text.BreakIterator
import java.time.Instant
import java.time.ZoneId

/**
 * A pet's zine for one scrapbook year, as pure data. Pages print only what
 * happened, so book sizes differ pet to pet and year to year. [photos] holds
 * at most one photo per calendar quarter; [notes] is capped at [MAX_NOTES].
 */
data class ZineBook(
    val year: Int,
    val petIds: List<String>,
    val hatched: List<ScrapbookEntry>,
    val since: Instant?,
    val bigDays: List<ScrapbookEntry>,
    val photos: List<ScrapbookEntry>,
    val notes: List<ZineNote>,
    val gross: ZineGross?,
    /** Newest-first, every photo entry of the year. */
    val photoCandidates: List<ScrapbookEntry>,
    /** Newest-first, every unlocked note of the year, each cut to [NOTE_LIMIT] characters. */
    val noteCandidates: List<ZineNote>,
) {
    companion object {
        const val MAX_PHOTOS = 4
        const val MAX_NOTES = 3
        const val NOTE_LIMIT = 60

        /** Oldest-first; id breaks createdAt ties. */
        private val oldestFirst =
            compareBy<ScrapbookEntry>({ it.createdAt }, { it.id })

        /**
         * Years are read in the given zone, so an entry near midnight at New Year can fall in
         * either year depending on the zone.
         */
        private fun yearOf(at: Instant, zone: ZoneId): Int = at.atZone(zone).year

        /** First ≤60 characters of a memory: grapheme-aware so an emoji is never split. */
        private fun cut(text: String): String {
            val boundary = BreakIterator.getCharacterInstance()
            boundary.setText(text)
            var end = boundary.next()
            // Each pass advances one grapheme, so after 59 passes end sits after the 60th. A
            // 59-grapheme text hits DONE on the last advance and is returned whole below, and an
            // empty text returns at the first check.
            repeat(NOTE_LIMIT - 1) {
                if (end == BreakIterator.DONE) return text
                end = boundary.next()
            }
            return if (end == BreakIterator.DONE) text else text.substring(0, end)
        }

        /**
         * Builds [year]'s zine from scrapbook entries in any order. Keeps the
         * two oldest pet ids, and the photos page takes at most one photo
         * (the newest) per non-empty calendar quarter.
         *
         * @param since kept only when it falls in [year].
         */
        fun make(
            year: Int,
            entries: List<ScrapbookEntry>,
            since: Instant?,
            zone: ZoneId = ZoneId.systemDefault(),
        ): ZineBook {
            // Sorts every entry, not just this year's, so the kept pet ids are the two seen
            // earliest overall.
            val sorted = entries.sortedWith(oldestFirst)
            val petIds = sorted.map { it.petId }.distinct().take(2)
            val inYear = entries.filter { yearOf(it.createdAt, zone) == year }.sortedWith(oldestFirst)

            val hatched = inYear.filter { it.kind == "hatched" }
            val sinceShow = since?.takeIf { yearOf(it, zone) == year }

            val bigDays = buildList {
                addAll(inYear.filter { it.kind == "milestone" || it.kind == "evolved" })
                // The year's highest-combo record; later ones win ties.
                var record: ScrapbookEntry? = null
                for (entry in inYear.filter { it.kind == "record" }) {
                    // A missing combo counts as 0, and >= over oldest-first order lets later
                    // entries win ties: combos 5 then 5 keep the second.
                    if ((entry.combo ?: 0) >= (record?.combo ?: 0)) record = entry
                }
                record?.let(::add)
            }.sortedWith(oldestFirst)

            val photoCandidates = inYear.filter { it.photoKey != null }.reversed()
            // The quarter key is (month - 1) / 3, so May gives 4 / 3 = 1. groupBy keeps
            // newest-first order inside each group, so first() is that quarter's newest, and the
            // sorted map lists quarters from January on.
            val photos = photoCandidates
                .groupBy { (it.createdAt.atZone(zone).monthValue - 1) / 3 }
                .toSortedMap()
                .map { it.value.first() }
                .take(ZineBook.MAX_PHOTOS)

            // Locked notes are skipped, and titles are cut and kept newest-first, so notes holds
            // the three newest.
            val noteCandidates = inYear
                .filter { it.kind == "note" && !it.isLocked }
                .reversed()
                .map { ZineNote(it.id, cut(it.title), it.createdAt) }
            val notes = noteCandidates.take(ZineBook.MAX_NOTES)

            val ugly = inYear.filter { it.mood.isUgly }
            // GREMLIN outranks any other ugly mood, which otherwise becomes SCRUFFY. The newest
            // entry with that mood becomes gross, and if no entry carries it, gross stays null.
            val gross = when {
                ugly.any { it.mood == Mood.GREMLIN } -> Mood.GREMLIN
                ugly.isEmpty() -> null
                else -> Mood.SCRUFFY
            }
                ?.let { worst -> ugly.lastOrNull { it.mood == worst }?.let { ZineGross(worst, it) } }

            return ZineBook(
                year = year, petIds = petIds, hatched = hatched, since = sinceShow, bigDays = bigDays, photos = photos, notes = notes,
                gross = gross,
                photoCandidates = photoCandidates, noteCandidates = noteCandidates,
            )
        }

        /** Years worth printing, newest first: any year anything was collected. */
        fun years(entries: List<ScrapbookEntry>, zone: ZoneId = ZoneId.systemDefault()): List<Int> =
            entries.map { yearOf(it.createdAt, zone) }.toSet().sortedDescending()
    }
}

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
