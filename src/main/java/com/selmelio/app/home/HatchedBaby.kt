/*
 * Bundles a hatched baby's identity, naming state, stage, days and both pets' looks.
 */
package com.selmelio.app.home

import com.selmelio.core.art.PetLook
import com.selmelio.core.model.Stage

/**
 * A hatched baby, ready to draw: its stage, its look and the other pet's look.
 */
data class HatchedBaby(
    val id: String,
    val name: String,
    val nameLocked: Boolean,
    val stage: Stage,
    val days: Int,
    val look: PetLook,
    val otherPet: PetLook,
) {
    /**
     * Prints only the stage and days, leaving out id, name and looks.
     */
    override fun toString(): String = "HatchedBaby(stage=$stage, days=$days)"
}
