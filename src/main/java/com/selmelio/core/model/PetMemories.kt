/*
 * Builds and maintains a pet's journal of memories. detect turns one couple-day's scrapbook
 * entries, gesture events, letters and branch into new memories, skipping first-kinds and BRANCH
 * that the stored journal already holds. merge unions two journals by id, sorts them with
 * PetMemory.order and clamps them to CAP. newestFirst gives the reverse of that same order, hiding
 * memories whose known kind is null.
 */
package com.selmelio.core.model

import com.selmelio.core.rules.DiaryPlan
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * The pet's journal of its own life — the ambient memories.
 */
@Serializable
data class PetMemories(val items: List<PetMemory> = emptyList()) {

    /**
     * The memories this build knows how to tell, newest first. Unknown kinds
     * are skipped here but stay in [items].
     */
    val newestFirst: List<PetMemory>
        get() = items
            .filter { it.known != null }
            .sortedWith(PetMemory.order.reversed())

    companion object {

        /** The most memories a pet keeps. */
        const val CAP = 100

        /**
         * When the history grows past [CAP], this many of the oldest memories
         * are always kept; the rest of the room goes to the newest ones.
         */
        const val KEEP_FIRST = 10

        /**
         * Union of both journals by id. For a duplicate id the memory with the
         * higher count wins (the first one seen on a tie); the result is sorted
         * and clamped to [CAP].
         */
        fun merge(a: PetMemories, b: PetMemories): PetMemories {
            // A null n counts as Int.MIN_VALUE, so any counted memory replaces an uncounted one.
            // On a tie the earlier item wins, and items from a come before items from b.
            val byId = linkedMapOf<String, PetMemory>()
            for (memory in a.items + b.items) {
                val kept = byId[memory.id]
                if (kept == null ||
                    (memory.n ?: Int.MIN_VALUE) > (kept.n ?: Int.MIN_VALUE)
                ) {
                    byId[memory.id] = memory
                }
            }
            val sorted = byId.values.sortedWith(PetMemory.order)
            val clamped = if (sorted.size > CAP) {
                // Sorted ascending, so the oldest come first. With 130 memories this keeps the
                // first 10 and the last 90, which is 100 in total, and drops the 30 in between.
                sorted.take(KEEP_FIRST) + sorted.takeLast(CAP - KEEP_FIRST)
            } else {
                sorted
            }
            return PetMemories(clamped)
        }

        // A timestamp belongs to day only when DiaryPlan.coupleDay, given the couple's zones,
        // yields that exact day string.
        private fun onDay(zones: List<ZoneId>, day: String, at: Instant): Boolean =
            DiaryPlan.coupleDay(at, zones) == day

        private fun has(list: List<PetMemory>, kind: PetMemory.Kind): Boolean =
            list.any { it.known == kind }

        /**
         * The memories earned on [day], as seen in the couple's [zones].
         * [existing] is the stored journal: first-kinds and [PetMemory.Kind.BRANCH]
         * are not detected again once it holds them.
         */
        fun detect(
            petId: String,
            day: String,
            zones: List<ZoneId>,
            events: List<GestureEvent>,
            scrapbook: List<ScrapbookEntry>,
            letters: List<Letter>,
            branch: Branch?,
            existing: List<PetMemory>,
        ): List<PetMemory> {
            // Binds zones and day so the filters below pass only the timestamp.
            fun onDay(at: Instant) = Companion.onDay(zones, day, at)

            val entries = scrapbook.filter { onDay(it.createdAt) }
            val moments = events.filter { onDay(it.createdAt) }

            val out = mutableListOf<PetMemory>()

            if (entries.any { it.kind == "hatched" && it.petId == petId }) {
                out.add(PetMemory.of(PetMemory.Kind.HATCHED, day))
            }
            // Only the first matching evolved entry counts, and its count is the stage's position
            // in Stage.entries.
            entries
                .firstOrNull { it.kind == "evolved" && it.petId == petId && it.stage != null }
                ?.stage?.let { out.add(PetMemory.of(PetMemory.Kind.EVOLVED, day, Stage.entries.indexOf(it))) }
            // Takes the highest combo among that day's record entries, ignoring null combos; no
            // memory is added when none remain.
            entries
                .filter { it.kind == "record" }
                .mapNotNull { it.combo }
                .maxOrNull()?.let { out.add(PetMemory.of(PetMemory.Kind.RALLY_RECORD, day, it)) }
            entries
                .filter { it.kind == "milestone" }
                .mapNotNull { it.days }
                .maxOrNull()?.let { out.add(PetMemory.of(PetMemory.Kind.STREAK, day, it)) }
            // The count is the longest positive separation among together moments, so a zero or
            // negative daysApart never yields a reunion.
            moments
                .mapNotNull { it.coupleMoment }
                .filter { it.isTogether }
                .mapNotNull { it.daysApart }
                .filter { it > 0 }
                .maxOrNull()
                ?.let { out.add(PetMemory.of(PetMemory.Kind.REUNION, day, it)) }
            // A branch is recorded once per journal, with its count being its index in
            // Branch.entries.
            if (branch != null && !has(existing, PetMemory.Kind.BRANCH)) {
                out.add(PetMemory.of(PetMemory.Kind.BRANCH, day, Branch.entries.indexOf(branch)))
            }

            // First-occurrence kinds: added only while the journal doesn't hold them yet.
            fun first(kind: PetMemory.Kind, matched: Boolean) {
                if (matched && !has(existing, kind)) out.add(PetMemory.of(kind, day))
            }
            // moments is already limited to the day, but hugs are not checked against petId.
            first(PetMemory.Kind.FIRST_HUG, moments.any { it.isHug })
            // Letters were not pre-filtered, so each one is checked for being unlocked and opened
            // on the day.
            first(PetMemory.Kind.FIRST_LETTER, letters.any { !it.isLocked && it.openedAt != null && onDay(it.openedAt) })
            first(PetMemory.Kind.FIRST_NOTE, moments.any { it.kind == GestureKind.NOTE && it.petId == petId })
            first(PetMemory.Kind.FIRST_PHOTO, entries.any { it.kind == "photo" && it.petId == petId })

            // Uses the same ascending order as merge, so the result can be merged straight in.
            return out.sortedWith(PetMemory.order)
        }
    }
}
