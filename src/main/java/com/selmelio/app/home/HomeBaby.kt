/*
 * Holds one couple's baby state: the card, any just-hatched entity, and the baby's id and name.
 * The generated data-class equality and copy are kept, but the string form is replaced.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.BabyCard

/**
 * Carries a baby card or the hatched entity. [toString] prints only the card's
 * type and whether a hatched entity is present, never their contents.
 */
data class HomeBaby(
    val coupleId: String,
    val card: BabyCard?,
    /** The entity that just hatched, or null. */
    val hatched: HatchedBaby?,
    /** The baby's id, or null when there is none. */
    val babyId: String? = null,
    /** The baby's name; empty when there is none. */
    val name: String = "",
    /** Whether the name is locked. */
    val nameLocked: Boolean = false,
) {
    /**
     * The default data-class string would include coupleId, babyId and name, so this override
     * leaves those out.
     */
    override fun toString(): String =
        "HomeBaby(card=${card?.let { it::class.simpleName }}, hatched=${hatched != null})"
}
