/*
 * Defines the pet's growth stages. Each constant is stored under its lowercase SerialName, so
 * renaming a Kotlin constant keeps stored data readable, while changing a SerialName does not.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The pet's visible growth stage, with a display [title] and the [scale] multiplier applied
 * to the character when rendering that stage.
 */
@Serializable
enum class Stage(val title: String, val scale: Double) {
    @SerialName("eggy") EGGY("Eggy", 0.8),
    @SerialName("bitty") BITTY("Bitty", 0.62),
    @SerialName("squish") SQUISH("Squish", 0.8),
    @SerialName("floof") FLOOF("Floof", 1.0),
    @SerialName("sparklefloof") SPARKLEFLOOF("Sparklefloof", 1.0);
}
