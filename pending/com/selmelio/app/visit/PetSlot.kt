package com.selmelio.app.visit

import androidx.compose.ui.unit.Dp
import com.selmelio.core.art.PetLook

// A pet's slot: where it stands, what it looks like, which way it leans,
// and whether it is the user's own pet.
internal data class PetSlot(val center: Dp, val look: PetLook, val lean: Float, val isMe: Boolean)
