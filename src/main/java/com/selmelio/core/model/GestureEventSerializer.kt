/*
 * Converts GestureEvent to and from a flat wire record. Deserialize decodes the wire record,
 * rebuilds the moment from its kind and itemId, then copies every other field across. Serialize
 * does the reverse, splitting the moment into a kind string and an optional itemId before writing
 * that same record. Both directions go through GestureEventWire's generated serializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [GestureEvent] through the flat [GestureEventWire] shape, mapping the [Moment] sum type to a kind
 * string plus an optional item id. An unknown kind decodes to [Moment.Gesture] only when it is a gesture kind, and
 * otherwise throws a [SerializationException].
 */
internal object GestureEventSerializer : KSerializer<GestureEvent> {

    /**
     * Reusing the wire descriptor makes formats see exactly the wire shape, with its field names.
     */
    override val descriptor: SerialDescriptor = GestureEventWire.serializer().descriptor

    override fun deserialize(decoder: Decoder): GestureEvent {
        val wire = decoder.decodeSerializableValue(GestureEventWire.serializer())
        // The fixed kinds are matched before GestureKind.fromRaw is tried. Payload moments with no
        // itemId get an empty string instead of failing, so kind "letter" with a null itemId
        // yields LetterOpened(id = "").
        val moment = when (wire.kind) {
            "question" -> Moment.Question(day = wire.itemId.orEmpty())
            "letter" -> Moment.LetterOpened(id = wire.itemId.orEmpty())
            "moment" -> Moment.Noticed
            "hug" -> Moment.Hug
            "game" -> Moment.Game(id = wire.itemId.orEmpty())
            "vibe" -> Moment.VibeSet
            "treat" -> Moment.Treat(itemId = wire.itemId.orEmpty())
            "thumbkiss" -> Moment.ThumbKiss
            else -> GestureKind.fromRaw(wire.kind)?.let { Moment.Gesture(it) }
                ?: throw SerializationException("unknown event kind ${wire.kind}")
        }
        // Fields other than kind and itemId are copied one for one, so a field added to both types
        // must be listed here and in serialize to survive a round trip.
        return GestureEvent(
            id = wire.id,
            fromId = wire.fromId,
            moment = moment,
            petId = wire.petId,
            text = wire.text,
            sealedText = wire.sealedText,
            isTextLocked = wire.isTextLocked,
            vibe = wire.vibe,
            coupleMoment = wire.coupleMoment,
            photoKey = wire.photoKey,
            voiceKey = wire.voiceKey,
            spot = wire.spot,
            createdAt = wire.createdAt,
            glowDelta = wire.glowDelta,
            combo = wire.combo,
            scores = wire.scores,
        )
    }

    /**
     * The when has no else branch, so it compiles only while every Moment subtype has a kind.
     */
    override fun serialize(encoder: Encoder, value: GestureEvent) {
        // Every moment shares the single itemId wire field for its payload.
        val (kind, itemId) = when (val moment = value.moment) {
            is Moment.Gesture -> moment.kind.raw to null
            is Moment.Question -> "question" to moment.day
            is Moment.LetterOpened -> "letter" to moment.id
            // Payload-free moments write a null itemId, which deserialize ignores for these kinds.
            Moment.Noticed -> "moment" to null
            Moment.Hug -> "hug" to null
            Moment.VibeSet -> "vibe" to null
            is Moment.Game -> "game" to moment.id
            Moment.ThumbKiss -> "thumbkiss" to null
            is Moment.Treat -> "treat" to moment.itemId
        }
        // The wire serializer writes the record that deserialize reads back.
        encoder.encodeSerializableValue(
            GestureEventWire.serializer(),
            GestureEventWire(
                id = value.id,
                fromId = value.fromId,
                kind = kind,
                itemId = itemId,
                petId = value.petId,
                text = value.text,
                sealedText = value.sealedText,
                isTextLocked = value.isTextLocked,
                vibe = value.vibe,
                coupleMoment = value.coupleMoment,
                photoKey = value.photoKey,
                voiceKey = value.voiceKey,
                spot = value.spot,
                createdAt = value.createdAt,
                glowDelta = value.glowDelta,
                combo = value.combo,
                scores = value.scores,
            ),
        )
    }
}
