/*
 * Models the single share card Home may surface as a closed set of offers; each maps to a
 * ShareCard.Kind, and only Streak carries data, the milestone day count.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.ShareCard

/**
 * A share card Home would like to surface right now.
 *
 * Only ever at most one at a time; [CardOffers.decide] picks which.
 */
sealed interface CardOffer {

    /** The pet's displayed mood calls for a gremlin report. */
    data object Gremlin : CardOffer

    /** The hatched pet qualifies for a glow-up card. */
    data object GlowUp : CardOffer

    /** A freshly crossed streak milestone. */
    data class Streak(val days: Int) : CardOffer

    /** The share card kind this offer maps to. */
    val kind: ShareCard.Kind
        get() = when (this) {
            // The when is exhaustive over the sealed interface, so a new offer type must get a
            // kind here.
            Gremlin -> ShareCard.Kind.GREMLIN
            GlowUp -> ShareCard.Kind.GLOWUP
            is Streak -> ShareCard.Kind.STREAK
        }
}
