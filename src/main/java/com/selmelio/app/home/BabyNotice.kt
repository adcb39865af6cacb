/*
 * Models each settled baby outcome that the home surface shows once. Outcomes with no payload are
 * data objects. Outcomes carrying a partner, a failure text or a hatched name are plain classes
 * whose toString returns only a fixed label.
 */
package com.selmelio.app.home

/**
 * The last settled baby outcome, for the home surface to show once.
 * The classes carrying text override toString so the text is left out.
 */
sealed interface BabyNotice {
    /** The partner said yes. */
    class PartnerYes(val partner: String) : BabyNotice {
        /**
         * As a plain class rather than a data class, PartnerYes compares by identity, so two
         * instances with the same partner are not equal.
         */
        override fun toString(): String = "BabyNotice.PartnerYes"
    }

    /** Not now - maybe later. */
    data object MaybeLater : BabyNotice

    /** Sending failed: try again later. */
    data object SendFailed : BabyNotice

    /** The partner was asked. */
    class Asked(val partner: String) : BabyNotice {
        override fun toString(): String = "BabyNotice.Asked"
    }

    /** No saved key for this baby. */
    data object NoKey : BabyNotice

    /** The key did not match. */
    data object KeyMismatch : BabyNotice

    /** The egg is still an egg. */
    data object Egg : BabyNotice

    /** A named outcome failure. */
    class Failed(val text: String) : BabyNotice {
        override fun toString(): String = "BabyNotice.Failed"
    }

    /** The egg hatched; [name] may be absent. */
    class Hatched(val name: String?) : BabyNotice {
        override fun toString(): String = "BabyNotice.Hatched"
    }
}
