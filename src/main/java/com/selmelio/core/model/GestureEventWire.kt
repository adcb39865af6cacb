package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** Wire shape of a gesture event, decoded with lenient serializers for the optional parts. */
@Serializable
internal class GestureEventWire(
    val id: String,
    val fromId: String,
    val kind: String,
    val itemId: String? = null,
    val petId: String,
    val text: String? = null,
    val sealedText: String? = null,
    @Serializable(with = LockedFlag::class) val isTextLocked: Boolean = false,
    @Serializable(with = VibeCheckOrNull::class) val vibe: VibeCheck? = null,
    @Serializable(with = CoupleMomentOrNull::class) val coupleMoment: CoupleMoment? = null,
    val photoKey: String? = null,
    val voiceKey: String? = null,
    @Serializable(with = SpotOrNull::class) val spot: Spot? = null,
    @Serializable(with = EpochSecondsSerializer::class) val createdAt: Instant,
    val glowDelta: Double,
    val combo: Int,
    @Serializable(with = ScoresOrNull::class) val scores: Map<String, Int>? = null,
)
