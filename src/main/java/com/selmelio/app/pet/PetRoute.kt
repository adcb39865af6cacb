/*
 * Picks the pet screen from the couple's pet phases, and falls back to the draft or pairing screen
 * when there is no couple.
 */
package com.selmelio.app.pet

import com.selmelio.app.signin.Screen
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.PetPhase

/**
 * Which screen the pet side of the app shows for a couple, or null when there
 * is no couple.
 */
fun petScreen(couple: CoupleState?, meeting: Boolean): Screen? = when {
    couple == null -> null
    // The order of the cases matters. If the partner is still making, the result is Make even when
    // both are making. If only mine is making, the result is Waiting. If mine is past the egg, the
    // result is Home unless meeting. Otherwise it is Hatch.
    couple.theirPet.phase == PetPhase.MAKING -> Screen.Make
    couple.myPet.phase == PetPhase.MAKING -> Screen.Waiting
    couple.myPet.phase != PetPhase.EGG && !meeting -> Screen.Home
    else -> Screen.Hatch
}

/**
 * The screen when nothing has paired yet: the draft while drafting an
 * unwrapped draft without having chosen to pair first, otherwise pairing.
 */
fun unpairedScreen(draft: PetDraft?, pairFirst: Boolean, drafting: Boolean): Screen =
    if (drafting && (draft?.wrapped != true) && !pairFirst) Screen.Draft else Screen.Pair

/** The screen for anything with a bond behind it: made, pending, or only hoped for. */
fun bondScreen(
    couple: CoupleState?,
    meeting: Boolean,
    draft: PetDraft?,
    pairFirst: Boolean,
    drafting: Boolean,
): Screen = petScreen(couple, meeting) ?: unpairedScreen(draft, pairFirst, drafting)

/**
 * The partner's name trimmed, or null when it is blank or the "Your person"
 * placeholder.
 */
fun readableName(name: String?): String? = name?.trim()?.takeIf { it.isNotEmpty() && it != "Your person" }
