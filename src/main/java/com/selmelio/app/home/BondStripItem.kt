package com.selmelio.app.home

import com.selmelio.core.model.Bond
import com.selmelio.core.model.PetState

/** One entry of the bond strip. */
data class BondStripItem(
    val bondId: String,
    val kind: Bond.Kind,
    val pet: PetState,
    val name: String,
    val selected: Boolean,
    val showsEgg: Boolean,
)
