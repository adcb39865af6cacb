/*
 * Holds the pet's shared outlines as SVG path strings, so every painter reads the same
 * coordinates, plus two functions for values that vary. flyCentres places each idle fly from time
 * alone, using sine and cosine wobbles at different rates. At t = 0 the first fly sits at (213,
 * 120), and it always stays within 8 units across and 6 up or down of (205, 120). earOutline maps
 * an Ears choice to a stored ear path or a generated circle.
 */
package com.selmelio.core.art

import com.selmelio.core.model.Ears
import kotlin.math.cos
import kotlin.math.sin

/**
 * Raw SVG path strings for the pet's body, ears, wing, tufts and gremlin extras, named once so
 * every painter draws the same shapes, plus the idle fly motion.
 */
object PetPaths {

    /** The creature's whole body: a smooth rounded blob. */
    const val BODY = "M120 72 C176 72, 200 116, 196 160 C192 200, 160 212, 120 212 C80 212, 48 200, 44 160 C40 116, 64 72, 120 72 Z"

    /** A short arm curving against the side. */
    const val ARM = "M50 160 C36 160, 32 178, 46 182"

    /** A floppy ear drooping down off the side of the head. */
    const val FLOPPY_EAR = "M84 96 C58 90, 30 102, 30 118 C30 132, 60 126, 90 108 Z"

    /** A tall rabbit ear rooted low on the crown. */
    const val BUNNY_EAR = "M78 94 C62 50, 70 24, 86 24 C103 24, 107 58, 104 88 Z"

    /** A pointed cat ear rooted on the crown. */
    const val KITTY_EAR = "M72 104 C70 76, 72 52, 80 36 C92 46, 106 62, 116 78 Z"

    /** A small wing swept up and outward from the side. */
    const val WING = "M66 128 C26 92, 6 124, 20 144 C6 156, 26 180, 62 164 Z"

    /** Short zigzag tufts of fur around the body outline, each one stroked on its own. */
    val SCRUFF_TUFTS: List<String> = listOf(
        "M47 126 l-13 -5 l8 10 l-13 3 l12 5",
        "M192 118 l13 -8 l-6 12 l13 1 l-12 6",
        "M66 198 l-10 9 l11 -2 l-3 11",
        "M176 198 l11 8 l-11 1 l6 9",
        "M112 72 l-4 -12 l8 7 l4 -11 l4 12",
    )

    /** The gremlin's peaked cap. */
    const val GREMLIN_CAP = "M96 60 Q119 28 143 60 Q119 66 96 60 Z"

    /** The gremlin's tooth: a rectangle with rounded corners. */
    const val GREMLIN_TOOTH = "M118 54 L121 54 A5 5 0 0 1 126 59 L126 71 A5 5 0 0 1 121 76 L118 76 A5 5 0 0 1 113 71 L113 59 A5 5 0 0 1 118 54 Z"

    /** Centres of the two idle flies at time [t], each wobbling on a small Lissajous path. */
    fun flyCentres(t: Double): List<Pair<Double, Double>> = listOf(
        Pair(205.0 + cos(t * 7.0) * 8.0, 120.0 + sin(t * 9.0) * 6.0),
        Pair(38.0 + cos(t * 6.0 + 1.0) * 6.0, 108.0 + sin(t * 8.0 + 2.0) * 5.0),
    )

    /** Looping trails drawn near the flies. */
    val FLY_TRAILS: List<String> = listOf(
        "M204 124 C226 104, 236 146, 214 152 C200 156, 196 140, 206 136",
        "M36 112 C14 100, 10 132, 28 138",
    )

    /** The ear outline for an [Ears] choice; null means there is no outline for it. */
    fun earOutline(ears: Ears): String? = when (ears) {
        // Floppy ears get no outline here, so callers must handle null before drawing.
        Ears.FLOPPY -> null
        Ears.BUNNY -> BUNNY_EAR
        Ears.KITTY -> KITTY_EAR
        // Bear ears have no stored path. A circle of radius 22 centred at (80, 84) is built on
        // each call, in the same space as the body path, which spans 44 to 196 across.
        Ears.BEAR -> GameArt.circle(80.0, 84.0, 22.0)
    }
}
