/*
 * Egg tiers, each encoded by its lowercase SerialName string rather than its constant name.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EggTier {
    @SerialName("plain") PLAIN,
    @SerialName("speckled") SPECKLED,
    @SerialName("golden") GOLDEN,
}
