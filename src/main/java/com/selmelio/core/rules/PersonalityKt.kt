/*
 * Exposes a pet's personality only once it has hatched; otherwise it returns null.
 */
@file:JvmName("PersonalityKt")

package com.selmelio.core.rules

import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.PetState

val PetState.personality: Personality?
    get() = if (phase != PetPhase.HATCHED) null else Personality.of(id, bornAt)
