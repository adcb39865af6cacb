/*
 * Maps each bond kind to the ordered gestures it offers, with an overload that drops NOTE for
 * practice bonds.
 */
package com.selmelio.core.model

/** The gestures a bond of this kind offers; UNKNOWN offers only those both kinds share. */
val Bond.Kind.gestures: List<GestureKind>
    get() = when (this) {
        Bond.Kind.PARTNER -> listOf(
            GestureKind.POKE, GestureKind.SMOOCH, GestureKind.FLOWERS, GestureKind.PAT, GestureKind.SQUEEZE,
            GestureKind.MORNING, GestureKind.NOTE, GestureKind.BALLOON, GestureKind.WAVE, GestureKind.NIGHT,
        )
        Bond.Kind.BESTIE -> listOf(
            GestureKind.POKE, GestureKind.HIGHFIVE, GestureKind.FLOWERS, GestureKind.PAT, GestureKind.SQUEEZE,
            GestureKind.MORNING, GestureKind.NOTE, GestureKind.BALLOON, GestureKind.WAVE, GestureKind.NIGHT,
        )
        // HIGHFIVE and SMOOCH each belong to only one kind. UNKNOWN therefore keeps PARTNER's
        // order without SMOOCH: nine gestures.
        Bond.Kind.UNKNOWN -> Bond.Kind.PARTNER.gestures.filter { it in Bond.Kind.BESTIE.gestures }
    }

/** The gestures of this kind; a practice bond offers no NOTE. */
fun Bond.Kind.gestures(practice: Boolean): List<GestureKind> {
    // This reads the extension property on the same receiver, not this function.
    val gestures = gestures
    return if (practice) gestures.filter { it != GestureKind.NOTE } else gestures
}
