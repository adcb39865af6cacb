/*
 * Maps the finish strings "shiny" and "golden" to enum values; each serial name matches its
 * rawValue.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Finish(val rawValue: String) {
    @SerialName("shiny") SHINY("shiny"),
    @SerialName("golden") GOLDEN("golden"),
}
