/*
 * Encodes a GearColor as one plain string and rebuilds it from one, so a stored color reads as
 * bare text.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stores a [GearColor] as its bare string. */
object GearColorSerializer : KSerializer<GearColor> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("GearColor", PrimitiveKind.STRING)
    /**
     * Accepts any decoded string, including unknown names or malformed hex; callers check isValid.
     */
    override fun deserialize(decoder: Decoder): GearColor = GearColor(decoder.decodeString())
    override fun serialize(encoder: Encoder, value: GearColor) = encoder.encodeString(value.raw)
}
