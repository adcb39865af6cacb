/*
 * Ear styles whose serialized form is the lowercase SerialName string, so BUNNY becomes bunny.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Ears {
    @SerialName("bunny") BUNNY,
    @SerialName("kitty") KITTY,
    @SerialName("bear") BEAR,
    @SerialName("floppy") FLOPPY,
}
