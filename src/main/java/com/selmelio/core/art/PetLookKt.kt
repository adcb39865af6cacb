/*
 * Builds a PetLook from a PetState's design, worn gear and wings. look takes any mood and keeps
 * the finish, while memoryLook always uses HAPPY, drops the finish and may carry a scene.
 */
@file:JvmName("PetLookKt")

package com.selmelio.core.art

import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetState
import com.selmelio.core.rules.DayScene

fun PetState.look(mood: Mood) = PetLook(
    hue = design.hue,
    ears = design.ears,
    mood = mood,
    gear = wornGear,
    wings = hasWings,
    finish = finish,
)

/** A happy look of this pet, optionally carrying a scene. */
fun PetState.memoryLook(scene: DayScene.Scene? = null) = PetLook(
    hue = design.hue,
    ears = design.ears,
    mood = Mood.HAPPY,
    gear = wornGear,
    wings = hasWings,
    finish = null,
    scene = scene,
)
