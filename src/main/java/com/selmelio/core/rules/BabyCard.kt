/*
 * The four baby cards that babyCard picks from: an offer to propose, a proposal waiting on the
 * partner, a proposal the partner asked us about, and the egg. Only Asked and Egg carry the name.
 */
package com.selmelio.core.rules

/**
 * Which baby card the couple sees; see [babyCard].
 */
sealed interface BabyCard {
    /** No baby yet; offer to propose one. */
    data object Propose : BabyCard

    /** I proposed; waiting on the partner's answer. */
    data object Waiting : BabyCard

    /** The partner proposed [name]; I'm asked to answer. */
    data class Asked(val name: String) : BabyCard

    /** Both said yes; the egg named [name] is on its way. */
    data class Egg(val name: String) : BabyCard
}
