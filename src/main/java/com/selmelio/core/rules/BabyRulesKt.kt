/*
 * Extensions on the couple's shared state that choose which baby card to show, work out the baby's
 * mood, and mix the baby's look. Card choice is checked in order: first the bond kind and
 * practice, then whether a baby exists, then the baby's phase. Mood and look hand off to
 * BabyRules.mood and BabyLook.mix.
 */
@file:JvmName("BabyRulesKt")

package com.selmelio.core.rules

import com.selmelio.core.art.BabyLook
import com.selmelio.core.model.BabyPhase
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.PetPhase
import java.time.Instant

/** The baby card for whatever stage the bond is at, or the card offering to start one. Null
 * once the baby has hatched. A bestie bond, and practice, never get one. */
fun CoupleState.babyCard(bond: Bond.Kind): BabyCard? {
  if (bond == Bond.Kind.BESTIE || practice) return null
  // With no baby yet, a proposal is offered only at level 5 or higher, and only once both pets
  // have hatched; otherwise there is no card.
  val baby = baby ?: return if (level.level >= 5 && myPet.phase == PetPhase.HATCHED && theirPet.phase == PetPhase.HATCHED) BabyCard.Propose else null
  return when (baby.phase) {
    // The partner who proposed sees Waiting, while the other partner is shown the name and asked.
    BabyPhase.PROPOSED -> if (baby.proposedBy == me.id) BabyCard.Waiting else BabyCard.Asked(baby.name)
    BabyPhase.EGG -> BabyCard.Egg(baby.name)
    BabyPhase.HATCHED -> null
  }
}

/** The baby's mood is the better of the two pets' moods. */
fun CoupleState.babyMood(at: Instant = Instant.now()): Mood =
    BabyRules.mood(displayMood(myPet, at, partner.status), displayMood(theirPet, at))

/** A parent's pet design - the body and palette the baby is mixed from. Null when the pet
 * isn't found, or when it's locked. */
private fun CoupleState.designOf(id: String?): PetDesign? {
  if (id == null) return null
  // A parent id is matched only against the couple's two pets, so an id that belongs to neither
  // gives a null design.
  val pet = listOf(myPet, theirPet).firstOrNull { it.id == id } ?: return null
  // A locked pet contributes null, so the mix receives null for that parent just as it would for a
  // missing one.
  return if (pet.isLocked) null else pet.design
}

/** How the baby looks, mixed from the designs of her two parents' pets. */
fun CoupleState.babyLook(): BabyLook =
    BabyLook.mix(designOf(baby?.parentA), designOf(baby?.parentB))
