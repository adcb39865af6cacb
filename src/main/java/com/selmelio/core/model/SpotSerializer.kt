/*
 * Writes the serializer by hand so that decoded coordinates pass through Spot's clamping
 * constructor. Elements may arrive in any order: each one is collected into a nullable local, and
 * the spot is built only after DECODE_DONE.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Serializes a [Spot] as an object with `x` and `y`. Decoding builds the spot through its
 * clamping constructor; a missing coordinate or an unknown element index throws.
 */
public object SpotSerializer : KSerializer<Spot> {
    /**
     * The declaration order fixes the indices, 0 for x and 1 for y, that both serialize and
     * deserialize rely on.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Spot") {
        element<Double>("x")
        element<Double>("y")
    }

    override fun deserialize(decoder: Decoder): Spot {
        var x: Double? = null
        var y: Double? = null
        return decoder.decodeStructure(descriptor) {
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> x = decodeDoubleElement(descriptor, 0)
                    1 -> y = decodeDoubleElement(descriptor, 1)
                    // This break leaves the while loop, which works because Kotlin's when has no
                    // fall-through to escape.
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw SerializationException("unexpected index $index")
                }
            }
            // Clamping happens in this constructor, so an input of x = 2.5 decodes as 1.0.
            Spot(
                x = x ?: throw SerializationException("missing x"),
                y = y ?: throw SerializationException("missing y"),
            )
        }
    }

    override fun serialize(encoder: Encoder, value: Spot) {
        encoder.encodeStructure(descriptor) {
            // The values written are the already-clamped properties, and clamping them again
            // changes nothing, so a round trip yields an equal spot.
            encodeDoubleElement(descriptor, 0, value.x)
            encodeDoubleElement(descriptor, 1, value.y)
        }
    }
}
