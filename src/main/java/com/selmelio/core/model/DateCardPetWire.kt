/*
 * Mirrors a pet's JSON layout; shade and pad are raw JSON that default to null when absent.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal class DateCardPetWire(
    val id: String,
    val name: String,
    val hue: Hue,
    val shade: JsonElement? = null,
    val ears: Ears,
    val gear: Gear,
    val pad: JsonElement? = null,
)
