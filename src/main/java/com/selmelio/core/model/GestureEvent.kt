/*
 * Holds one recorded interaction, serialized through GestureEventSerializer; its type and
 * type-specific data come from moment, not from separate fields.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * An interaction event. The derived properties below read details out of [moment].
 */
@Serializable(with = GestureEventSerializer::class)
data class GestureEvent(
    val id: String,
    val fromId: String,
    val moment: Moment,
    val petId: String,
    val text: String? = null,
    val sealedText: String? = null,
    val isTextLocked: Boolean = false,
    val vibe: VibeCheck? = null,
    val coupleMoment: CoupleMoment? = null,
    val photoKey: String? = null,
    val voiceKey: String? = null,
    val spot: Spot? = null,
    val createdAt: Instant,
    val glowDelta: Double,
    val combo: Int,
    val scores: Map<String, Int>? = null,
) {
    /**
     * Each getter is recomputed on every read and yields null or false unless moment is that
     * specific case; for example, a Moment.Treat event gives itemId while kind is null.
     */
    val kind: GestureKind? get() = (moment as? Moment.Gesture)?.kind
    val isHug: Boolean get() = moment == Moment.Hug
    val itemId: String? get() = (moment as? Moment.Treat)?.itemId
    val questionDay: String? get() = (moment as? Moment.Question)?.day
    val isVibe: Boolean get() = moment == Moment.VibeSet
    val isThumbKiss: Boolean get() = moment == Moment.ThumbKiss
    val letterId: String? get() = (moment as? Moment.LetterOpened)?.id
    /**
     * isCoupleMoment checks for Moment.Noticed and ignores the coupleMoment field.
     */
    val isCoupleMoment: Boolean get() = moment == Moment.Noticed
    val gameId: String? get() = (moment as? Moment.Game)?.id
}
