/*
 * Pairs a sticker id with its artwork, whose sealed variants hold two PetLook values, one PetLook,
 * or an egg Hue.
 */
package com.selmelio.core.art

import com.selmelio.core.model.Hue

/**
 * Equality compares both id and art, so equal ids alone do not make stickers equal.
 */
data class Sticker(
  val id: String,
  val art: Art,
) {
  /**
   * The sticker's artwork shape. Sealed so a consumer's `when` can cover every shape.
   */
  sealed interface Art {
    /** Two pets side by side. */
    data class Side(val left: PetLook, val right: PetLook) : Art

    /** Two pets hugging. */
    data class Hug(val left: PetLook, val right: PetLook) : Art

    /** A single pet. */
    data class Pet(val look: PetLook) : Art

    /** No pet, only an egg in the given hue. */
    data class Egg(val hue: Hue) : Art
  }
}
