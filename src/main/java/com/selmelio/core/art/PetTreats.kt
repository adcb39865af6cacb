/*
 * Holds per-treat timing constants: bite and sip moments as ascending offsets in seconds, and a
 * still time per treat id with 1.6 s for unknown ids. Each list's last time falls before that
 * treat's PetReaction.treatDuration.
 */
package com.selmelio.core.art

/** Shared art constants for the treats. */
object PetTreats {
    // Pizza bite times in seconds.
    val pizzaBites: List<Double> = listOf(0.95, 1.65, 2.35)

    // Milk sip times in seconds.
    val milkSips: List<Double> = listOf(1.0, 1.7, 2.35)

    // Cocoa sip times in seconds.
    val cocoaSips: List<Double> = listOf(1.0, 1.75, 2.5)

    // Seconds the pet stays still after a treat.
    fun treatStillTime(id: String): Double =
        when (id) {
            "cake" -> 1.2
            "pizza" -> 1.2
            "milk" -> 1.6
            "cocoa" -> 1.4
            "bath" -> 2.0
            "blanket" -> 2.4
            else -> 1.6
        }

    const val CAKE_BLOW = 2.0
}
