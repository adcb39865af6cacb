package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * A pet's look and feel — the fixed trait set a child picks in the design studio. Serialized
 * through [PetDesignSerializer].
 */
@Serializable(with = PetDesignSerializer::class)
data class PetDesign(
    /** The pet's in-world name. */
    val name: String = "",
    /** What the pet loves, as free text. */
    val loves: String = "",
    /** The pet's color from the hue+shade palette ([Hue]). Defaults to pink. */
    val hue: Hue = Hue.PINK,
    /** The ear shape — one of the [Ears] presets. Defaults to the bunny. */
    val ears: Ears = Ears.BUNNY,
    /** The clothing trait — one of the [Gear] presets. Defaults to no gear. */
    val gear: Gear = Gear.NONE,
    /** Voice preset names. Defaults to none. */
    val voice: List<String> = emptyList(),
)
