/*
 * Units a milestone counts in, serialized as lowercase names.
 */
package com.selmelio.core.rules

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CountdownUnit {
  @SerialName("years") YEARS,
  @SerialName("days") DAYS,
}
