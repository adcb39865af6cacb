/*
 * Holds one pet shown on a date card; JSON goes through DateCardPetSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable(with = DateCardPetSerializer::class)
data class DateCardPet(
    val id: String,
    val name: String,
    val hue: Hue,
    val ears: Ears,
    val gear: Gear,
) {
    /**
     * The string form shows only the id and leaves out name, hue, ears and gear.
     */
    override fun toString(): String = "DateCardPet(id=$id)"
}
