/*
 * Models the three outcomes an egg overlay can show: the outfit, a finish paired with an optional
 * outfit, or a sprinkle count.
 */
package com.selmelio.app.me

import com.selmelio.core.model.Gear

// What the egg overlay reveals.
internal sealed interface EggReveal {
    data object Outfit : EggReveal

    /** A finish, with the outfit that goes with it, if any. */
    data class Finish(val finish: com.selmelio.core.model.Finish, val outfit: Gear?) : EggReveal

    /** A count of sprinkles. */
    data class Sprinkles(val n: Int) : EggReveal
}
