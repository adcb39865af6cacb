/*
 * Maps a Gear to a single string primitive through rawValue and back through Gear.of.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Stores a [Gear] as its raw string and decodes an unknown value as [Gear.NONE], so stored
 * history keeps decoding.
 */
object GearSerializer : KSerializer<Gear> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Gear", PrimitiveKind.STRING)
    /**
     * An unrecognized string does not fail decoding, but its text is lost, so re-encoding writes
     * Gear.NONE's rawValue rather than the stored value.
     */
    override fun deserialize(decoder: Decoder): Gear = Gear.of(decoder.decodeString()) ?: Gear.NONE
    override fun serialize(encoder: Encoder, value: Gear) = encoder.encodeString(value.rawValue)
}
