/*
 * Converts DateCardPet to and from DateCardPetWire, so the JSON always has the wire class's
 * layout. Decoding rebuilds one Hue from the wire hue and shade text, and encoding splits the Hue
 * back into hue, shade and pad fields.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonPrimitive

object DateCardPetSerializer : KSerializer<DateCardPet> {
    /**
     * Uses the wire class's descriptor, so the declared schema matches what is actually encoded.
     */
    override val descriptor: SerialDescriptor = DateCardPetWire.serializer().descriptor

    override fun deserialize(decoder: Decoder): DateCardPet {
        val w = decoder.decodeSerializableValue(DateCardPetWire.serializer())
        return DateCardPet(
            id = w.id,
            name = w.name,
            hue = Hue.of(w.hue, w.shade?.shadeText()),
            ears = w.ears,
            gear = w.gear,
        )
    }

    override fun serialize(encoder: Encoder, value: DateCardPet) {
        // Shade stays null when wireShade is null, but pad is written on every encode.
        encoder.encodeSerializableValue(
            DateCardPetWire.serializer(),
            DateCardPetWire(
                id = value.id,
                name = value.name,
                hue = value.hue.wireHue,
                shade = value.hue.wireShade?.let(::JsonPrimitive),
                ears = value.ears,
                gear = value.gear,
                pad = JsonPrimitive(value.hue.wirePad),
            ),
        )
    }
}
