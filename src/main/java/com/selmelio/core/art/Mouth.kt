/*
 * Mouth shapes for a pose. Fixed shapes are singleton objects, while Open carries a variable
 * amount, so a match must handle both kinds.
 */
package com.selmelio.core.art

sealed class Mouth {
    data object NORMAL : Mouth()

    data object SMILE : Mouth()

    data object WAVY : Mouth()

    data object GRITTED : Mouth()

    data object TONGUE : Mouth()

    data object POUT : Mouth()

    data object GRIN : Mouth()

    /** How far the mouth is open. */
    data class Open(val amount: Double) : Mouth()
}
