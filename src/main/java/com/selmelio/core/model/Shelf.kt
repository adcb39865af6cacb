/*
 * Models a player's sticker shelf as serializable data and derives display and ownership views
 * from it. Each ShelfSet works out its completion, claimability and filmstrip slots from its have
 * list. Shelf filters sets by listedKinds and folds the two finish sets into a per-gear finish map
 * using Gear.of. All derived values are recomputed on every read.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Shelf(
    val sets: List<ShelfSet>,
    val stickers: List<String>, // sticker ids you own
) {
    @Serializable
    data class Reward(val sprinkles: Int, val sticker: String)

    @Serializable
    data class ShelfSet(
        val id: String,                 // shelf id, e.g. "shinyFive" | "goldenTouch"
        val kind: String,               // e.g. "outfit" | "finish" | "souvenir"
        val items: List<String>,
        val need: Int,
        val have: List<String>,
        val reward: Reward,
        val claimedAt: Double? = null, // null until the reward is claimed
    ) {
        /**
         * With need at zero or below, a set counts as finished even when have is empty.
         */
        val isFinished: Boolean get() = have.size >= need
        val isClaimable: Boolean get() = isFinished && claimedAt == null

        /** Filmstrip slots, in render order. Outfit: one slot per item, filled
         *  if owned; otherwise `need` slots, the first ones filled from `have`. */
        val slots: List<Slot>
            get() = if (kind == "outfit") items.map { Slot(it, it in have) }
            else {
                // Caps filled slots at need, so surplus have entries never add slots: need 3 with
                // have 5 gives three filled slots.
                val filled = minOf(have.size, need)
                (0 until need.coerceAtLeast(0)).map { i ->
                    if (i < filled) Slot(have[i], true) else Slot(null, false)
                }
            }

        data class Slot(val id: String?, val filled: Boolean)
    }

    /** Sets whose kind is one of [listedKinds]. */
    val listedSets: List<ShelfSet> get() = sets.filter { it.kind in listedKinds }

    /** Finishes owned per gear: SHINY from the "shinyFive" set, GOLDEN from
     *  the "goldenTouch" set. */
    val ownedFinishes: Map<Gear, Set<Finish>>
        get() {
            val owned = mutableMapOf<Gear, Set<Finish>>()
            for (set in sets) {
                // Only the two named set ids add a finish, and any other set is skipped through
                // continue.
                val finish = when (set.id) {
                    "shinyFive" -> Finish.SHINY
                    "goldenTouch" -> Finish.GOLDEN
                    else -> continue
                }
                for (id in set.have) {
                    // Ids that Gear.of returns null for are ignored, and a gear listed in both
                    // sets ends up with both finishes.
                    Gear.of(id)?.let {
                        owned[it] = (owned[it] ?: emptySet()) + finish
                    }
                }
            }
            return owned
        }

    companion object {
        val listedKinds = setOf("outfit", "finish", "souvenir")

        /** Parses a souvenir index: an optionally signed plain number that is a
         *  valid index into [Adventures.souvenirNames], else null. */
        fun souvenirId(id: String): Int? {
            val digits = if (id.startsWith("+") || id.startsWith("-")) id.drop(1) else id
            if (digits.isEmpty() || !digits.all { it in '0'..'9' }) return null
            // A sign passes the digit check, but negatives then fail the range test: "-0" gives 0,
            // while "-2" gives null.
            return id.toIntOrNull()?.takeIf { it >= 0 && it < Adventures.souvenirNames.size }
        }
    }
}
