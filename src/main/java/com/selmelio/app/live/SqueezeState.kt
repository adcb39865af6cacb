package com.selmelio.app.live

/** Whether this phone and the partner are holding, and how far the squeeze
 *  has progressed. */
data class SqueezeState(
    val meHolding: Boolean = false,
    val partnerHolding: Boolean = false,
    val progress: Double = 0.0
)
