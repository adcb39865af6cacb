/*
 * Derives a pet's two traits deterministically from its id and birth second using an FNV-1a hash.
 */
package com.selmelio.core.rules

import java.time.Instant

/**
 * Personality — a pet's main and side trait, derived from its id and birth time,
 * so every device computes the same traits.
 */
data class Personality(
    val main: Trait,
    val side: Trait
) {
    companion object {
        /** The traits of the pet with [petId] born at [bornAt]; null when [bornAt] is null. */
        fun of(petId: String, bornAt: Instant?): Personality? {
            val born = bornAt ?: return null
            // Only the whole epoch second is hashed, so sub-second differences in bornAt never
            // change the traits.
            val hash = fnv1a32("$petId:${born.epochSecond}")
            val main = Trait.entries[(hash % 8L).toInt()]
            val others = Trait.entries.filter { it != main }
            // The side trait is picked from the other entries using the hash shifted right by 8,
            // modulo 7, so it never equals main.
            val side = others[((hash shr 8) % 7L).toInt()]
            return Personality(main, side)
        }
    }
}
