package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A double date with its couple and the couple's pets nested inline.
 *
 * [since] is serialized with [EpochSecondsSerializer].
 */
@Serializable
data class DoubleDate(
    val id: String,
    @Serializable(with = EpochSecondsSerializer::class)
    val since: Instant,
    val card: String? = null,
    val key: String? = null,
    val visitDay: String? = null,
    val myVisitDay: String? = null,
    val visitDayHere: String? = null,
    val couple: DoubleCouple,
)
