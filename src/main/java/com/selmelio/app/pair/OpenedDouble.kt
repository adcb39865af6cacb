package com.selmelio.app.pair

import com.selmelio.core.model.DateCard
import com.selmelio.core.model.DoubleDate

/** An opened Double: the [double] itself and, when available, its [card]. */
data class OpenedDouble(
    val double: DoubleDate,
    val card: DateCard?,
)
