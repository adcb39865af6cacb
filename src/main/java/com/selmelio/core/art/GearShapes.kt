/*
 * Constant SVG path strings for accessory primitives, mostly in absolute coordinates so each lands
 * at a fixed position.
 */
package com.selmelio.core.art

/**
 * Caminhos SVG das primitivas dos acessorios.
 */
internal object GearShapes {
    const val FROG_CAP = "M92 84 C88 56 152 56 148 84 Q120 92 92 84 Z"
    const val BERET = "M84 84 C78 56, 160 50, 158 82 C140 72, 102 72, 84 84 Z"
    const val BERET_STEM = "M124 58 L128 47"
    const val PARTY_HAT = "M97 82 L120 24 L143 82 Z"
    const val PARTY_HAT_BRIM = "M97 82 Q120 88 143 82"
    const val CHEF = "M100 74 C80 74 80 46 100 46 C102 28 138 28 140 46 C160 46 160 74 140 74 Z"
    const val CROWN = "M96 78 L100 48 L113 63 L120 40 L127 63 L140 48 L144 78 Z"

    const val HEADPHONE_BAND = "M66 124 C62 44, 178 44, 174 124"

    const val MOON = "M112 98 A12 12 0 1 0 130 112 A9 9 0 1 1 112 98 Z"

    const val BOW_WING1 = "M150 30 L134 20 L134 42 Z"
    const val BOW_WING2 = "M150 30 L166 20 L166 42 Z"

    /**
     * Spans roughly -22 to 22 around the origin, unlike the other shapes, so placing it needs a
     * translation such as a layer transform.
     */
    const val SHADES_LENS =
        "M0 -5 C-6 -15 -22 -10 -20 3 C-18 15 -4 20 0 27 C4 20 18 15 20 3 C22 -10 6 -15 0 -5 Z"

    const val SHADES_BRIDGE = "M115 130 Q120 124 125 130"
    /**
     * Two subpaths in one string: each M starts a separate arm, with no segment joining them.
     */
    const val SHADES_ARMS = "M75 132 L57 124 M165 132 L183 124"

    const val UMBRELLA_HANDLE = "M120 48 C152 70, 202 112, 196 166"
    const val UMBRELLA_CANOPY =
        "M58 48 Q120 -12 182 48 Q166 40 151 48 Q135 40 120 48 Q105 40 89 48 Q74 40 58 48 Z"

    const val MIC_STICK = "M194 172 L212 150"

    const val SCARF_WRAP = "M45 172 Q120 204 195 172 L197 192 Q120 226 43 192 Z"
    const val SCARF_TAIL = "M138 196 L152 236 L172 230 L162 192 Z"
    /**
     * Lowercase l is relative: each tick runs from its M point by (-2, 6), for example from
     * 152,236 to 150,242.
     */
    const val SCARF_FRINGE = "M152 236 l-2 6 M159 234 l-2 6 M166 232 l-2 6 M172 230 l-1 6"
}
