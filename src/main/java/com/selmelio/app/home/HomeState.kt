package com.selmelio.app.home

import com.selmelio.app.daily.PartnerMood
import com.selmelio.app.visit.ReactionTick
import com.selmelio.core.art.PetLook
import com.selmelio.core.model.Adventure
import com.selmelio.core.model.Mood
import com.selmelio.core.model.Season
import com.selmelio.core.model.Streak
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.Wish
import java.time.Instant

/**
 * Everything the Home screen renders.
 */
data class HomeState(
  val myName: String,
  val petName: String,
  val look: PetLook,
  val mood: Mood,
  val glow: Double,
  val streakDays: Int,
  val streakAtRisk: Boolean,
  val level: Int,
  val line: String?,
  val nextChange: Instant?,
  val rescue: Streak.Rescue? = null,
  val wishPetName: String = "",
  val wishes: List<Wish> = emptyList(),
  val myVibe: Vibe? = null,
  val partnerMood: PartnerMood? = null,
  val partnerName: String = "",
  val reaction: ReactionTick? = null,
  val canTalk: Boolean = false,
  val practice: Boolean = false,
  val petOut: Boolean = false,
  val reveal: Adventure? = null,
  val revealUnwrapped: Boolean = false,
  val walkers: List<PetLook> = emptyList(),
  val aloneName: String? = null,
  val season: Season? = null,
  val cuddle: PetLook? = null,
  val cuddleAt: Instant? = null,
  val baby: HomeBaby? = null,
  val offer: CardOffer? = null,
  val offerCouple: String? = null,
) {
  /** A short summary; names and the line text are left out. */
  override fun toString(): String =
    "HomeState(mood=$mood, glow=$glow, streak=$streakDays, level=$level, hasLine=${line != null}, wishes=${wishes.size})"
}
