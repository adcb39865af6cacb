/*
 * Holds the pet, maker and egg wrap that a film is built from.
 */
package com.selmelio.app.me

import com.selmelio.core.art.EggWrap
import com.selmelio.core.model.PetState

// What a film is made from.
class FilmInputs(
    val pet: PetState,
    val maker: String,
    val wrap: EggWrap,
) {
    /**
     * Prints only the pet id and the wrap, so the maker never appears in logs.
     */
    override fun toString() = "FilmInputs(pet=${pet.id}, wrap=$wrap)"
}
