/*
 * Encodes a Season.Kind as a bare string, writing wire() on output and passing the decoded string
 * to fromRaw on input.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes [Season.Kind] as its wire string; decoding goes through [Season.Kind.fromRaw]. */
object KindSerializer : KSerializer<Season.Kind> {
    /**
     * The STRING primitive kind tells the format to expect a plain string value, not an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("SeasonGoalKind", PrimitiveKind.STRING)

    /**
     * Every string is handed to fromRaw, so how unknown values are treated depends on that
     * function alone.
     */
    override fun deserialize(decoder: Decoder): Season.Kind =
        Season.Kind.fromRaw(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: Season.Kind) =
        encoder.encodeString(value.wire())
}
