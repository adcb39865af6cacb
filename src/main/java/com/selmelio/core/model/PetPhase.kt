/*
 * Lists the pet's life-cycle phases, each serialized under its lowercase SerialName.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the pet sits in its life cycle. */
@Serializable
enum class PetPhase {
    @SerialName("making") MAKING,
    @SerialName("egg") EGG,
    @SerialName("hatched") HATCHED,
}
