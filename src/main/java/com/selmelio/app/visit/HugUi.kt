package com.selmelio.app.visit

import com.selmelio.app.live.SqueezeState

/** What the hug screen can show. */
data class HugUi(
    val squeeze: SqueezeState = SqueezeState(),
    val connected: Boolean = false,
    val partnerOnline: Boolean = false,
    val hugTick: Int = 0,
    val offline: Boolean = false,
)
