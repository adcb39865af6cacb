package com.selmelio.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The wire form of a [PetDesign] — what kotlinx-serialization generates a default serializer for. */
@Serializable
internal class PetDesignWire(
    val name: String = "",
    val loves: String = "",
    /** Base hue family — the default-serializable carrier of a [PetDesign]'s [Hue]. */
    val hue: Hue = Hue.PINK,
    /** The optional shade; null when absent. */
    val shade: JsonElement? = null,
    val ears: Ears = Ears.BUNNY,
    @Serializable(GearSerializer::class)
    val gear: Gear = Gear.NONE,
    val voice: List<String> = emptyList(),
    /** The hue's pad value; written but not read back when decoding. */
    val pad: JsonElement? = null,
)
