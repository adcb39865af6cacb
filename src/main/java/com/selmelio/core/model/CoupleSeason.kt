package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The couple's shared season progress toward [target]. [doneAt] is null until the
 * season is complete.
 */
@Serializable
data class CoupleSeason(
    val id: String,
    val progress: Int,
    val target: Int,
    @Serializable(with = EpochSecondsSerializer::class) val doneAt: Instant? = null,
)
