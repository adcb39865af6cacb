package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * The vibes of a couple: `me` and `partner` slots, both optional.
 */
@Serializable
data class Vibes(
    @Serializable(with = VibeStateOrNull::class) val me: VibeState? = null,
    @Serializable(with = VibeStateOrNull::class) val partner: VibeState? = null,
)
