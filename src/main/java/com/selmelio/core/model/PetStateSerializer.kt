/*
 * Converts PetState to and from PetStateWire, so the wire class, not PetState, defines the
 * serialized format. Decoding reads a whole wire value and copies it field by field into a
 * PetState. Encoding does the reverse. The one field that does not copy straight across is
 * isDesignKnown: it has no wire field and travels only as whether the design is null.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [PetState] to/from its wire shape ([PetStateWire]).
 */
object PetStateSerializer : KSerializer<PetState> {
    /**
     * The descriptor is taken from the wire serializer so that formats see the same shape that
     * encode and decode actually use.
     */
    override val descriptor: SerialDescriptor = PetStateWire.serializer().descriptor

    override fun deserialize(decoder: Decoder): PetState {
        // The full wire value is decoded before anything is built, so errors from the wire
        // serializer propagate unchanged.
        val w = decoder.decodeSerializableValue(PetStateWire.serializer())
        // Each PetState field must be mapped here and in serialize. A field left out here takes
        // its default on read, or fails to compile if it has none.
        return PetState(
            id = w.id,
            makerId = w.makerId,
            keeperId = w.keeperId,
            livesWithId = w.livesWithId,
            design = w.design ?: PetDesign(),
            sealedDesign = w.sealedDesign,
            isLocked = w.isLocked,
            outfit = w.outfit,
            phase = w.phase,
            glow = w.glow,
            glowAt = w.glowAt,
            decayPerDay = w.decayPerDay,
            mood = w.mood,
            stage = w.stage,
            branch = w.branch,
            bornAt = w.bornAt,
            radiantSince = w.radiantSince,
            counts = w.counts,
            isDesignKnown = w.design != null,
            sealedTalk = w.sealedTalk,
            talk = w.talk,
            isTalkLocked = w.isTalkLocked,
            sealedMemories = w.sealedMemories,
            memoriesRev = w.memoriesRev,
            finish = w.finish,
        )
    }

    /**
     * A state whose design is not known writes a null design. Reading it back gives a default
     * PetDesign with isDesignKnown false, so the original design value does not survive the round
     * trip.
     */
    override fun serialize(encoder: Encoder, value: PetState) {
        encoder.encodeSerializableValue(
            PetStateWire.serializer(),
            PetStateWire(
                id = value.id,
                makerId = value.makerId,
                keeperId = value.keeperId,
                livesWithId = value.livesWithId,
                design = if (value.isDesignKnown) value.design else null,
                sealedDesign = value.sealedDesign,
                isLocked = value.isLocked,
                outfit = value.outfit,
                phase = value.phase,
                glow = value.glow,
                glowAt = value.glowAt,
                decayPerDay = value.decayPerDay,
                mood = value.mood,
                stage = value.stage,
                branch = value.branch,
                bornAt = value.bornAt,
                radiantSince = value.radiantSince,
                counts = value.counts,
                sealedTalk = value.sealedTalk,
                talk = value.talk,
                isTalkLocked = value.isTalkLocked,
                sealedMemories = value.sealedMemories,
                memoriesRev = value.memoriesRev,
                finish = value.finish,
            ),
        )
    }
}
