package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind

/** Cover card totals: all taps and taps per gesture kind. */
data class RecapCover(
    val total: Int,
    val tapsByKind: Map<GestureKind, Int>,
)
