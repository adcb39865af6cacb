/*
 * Fixed layout constants for the hug cell. Both centre pairs are symmetric about x = 235, half of
 * WIDTH: the home pair is 351 − 119 = 232 (APART) apart, and the meeting pair is 305 − 165 = 140
 * (MEET) apart.
 */
package com.selmelio.core.art

/** The fixed geometry of the hug picture. */
internal object HugSpec {
    /** Size of the cell. */
    const val WIDTH = 470.0
    const val HEIGHT = 312.0

    const val TOP = 46.0

    /** The two bodies' centres while apart. */
    const val HOME_LEFT = 119.0
    const val HOME_RIGHT = 351.0

    /** Distance between the centres while apart. */
    const val APART = 232.0

    /** Distance between the centres once they have met. */
    const val MEET = 140.0

    /** The bodies' centres once they have come together. */
    const val MEET_LEFT = 165.0
    const val MEET_RIGHT = 305.0
}
