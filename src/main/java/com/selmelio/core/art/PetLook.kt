/*
 * Bundles everything one pet drawing needs, with defaults for a happy pet without gear. As a data
 * class it is varied with copy, which is how drawHugStill sets flipped for each side.
 */
package com.selmelio.core.art

import com.selmelio.core.model.Ears
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.DayScene

data class PetLook(
    val hue: Hue = Hue.PINK,
    val ears: Ears = Ears.BUNNY,
    val mood: Mood = Mood.HAPPY,
    val gear: Gear = Gear.NONE,
    val wings: Boolean = false,
    val fx: GestureKind? = null,
    val flipped: Boolean = false,
    val baby: BabyLook? = null,
    val finish: Finish? = null,
    val scene: DayScene.Scene? = null,
    val radiance: Boolean = false,
)
