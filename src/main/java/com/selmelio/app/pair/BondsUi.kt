package com.selmelio.app.pair

import com.selmelio.core.model.Bond

/** Every bond we hold, and the id of the chosen one. */
data class BondsUi(
    val bonds: List<Bond> = emptyList(),
    val chosen: String? = null,
)
