/*
 * Converts a PetDesign to and from JSON by delegating to the generated serializer of
 * PetDesignWire. serialize copies each field into a wire instance and splits the Hue into a base
 * hue, an optional shade and a pad value. deserialize decodes a wire instance and rebuilds the Hue
 * from the hue and shade alone.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * [PetDesign] <-> JSON. It routes through [PetDesignWire] so the class stays a plain `data class`:
 * the [Hue] is written as a base hue, an optional shade and a pad value.
 */
internal object PetDesignSerializer : KSerializer<PetDesign> {

    /**
     * Reusing the wire descriptor makes the encoded shape exactly PetDesignWire's field layout.
     */
    override val descriptor: SerialDescriptor = PetDesignWire.serializer().descriptor

    override fun serialize(
        encoder: Encoder,
        value: PetDesign,
    ) {
        // A null wireShade leaves shade null, which is also the wire class's default.
        encoder.encodeSerializableValue(
            PetDesignWire.serializer(),
            PetDesignWire(
                value.name,
                value.loves,
                // The Hue base family rides in `hue` and the shade rides in `shade`.
                value.hue.wireHue,
                value.hue.wireShade?.let { JsonPrimitive(it) },
                value.ears,
                value.gear,
                value.voice,
                JsonPrimitive(value.hue.wirePad),
            ),
        )
    }

    override fun deserialize(decoder: Decoder): PetDesign {
        val w = decoder.decodeSerializableValue(PetDesignWire.serializer())
        // The wire pad is never consulted here.
        return PetDesign(
            name = w.name,
            loves = w.loves,
            hue = Hue.of(w.hue, w.shade?.shadeText()),
            ears = w.ears,
            gear = w.gear,
            voice = w.voice,
        )
    }
}
