/*
 * Serializable enum of baby phases, each written and read as its lowercase serial name.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BabyPhase {
    @SerialName("proposed") PROPOSED,
    @SerialName("egg") EGG,
    @SerialName("hatched") HATCHED
}
