/*
 * Builds a serializable card of the couple's hatched pets: from copies each hatched pet's id and
 * design fields into a DateCardPet, keeping my pet before theirs, and each element is encoded with
 * DateCardPetSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * A card listing the couple's hatched pets.
 */
@Serializable
data class DateCard(val pets: List<@Serializable(with = DateCardPetSerializer::class) DateCardPet>) {
    /**
     * In from, the hatched filter runs before the limit, so if only their pet has hatched the card
     * holds just that one pet, and with neither hatched the list is empty.
     */
    companion object {
        /** Most cards carry the couple's two pets. */
        const val PET_LIMIT = 2

        const val SEALED_LIMIT = 2048

        /** The hatched pets in order (mine first), at most [PET_LIMIT] of them. */
        fun from(couple: CoupleState): DateCard =
            listOf(couple.myPet, couple.theirPet)
                .filter { it.phase == PetPhase.HATCHED }
                .take(PET_LIMIT)
                .map { pet ->
                    DateCardPet(
                        pet.id,
                        pet.design.name,
                        pet.design.hue,
                        pet.design.ears,
                        pet.design.gear,
                    )
                }
                .let(::DateCard)
    }
}
