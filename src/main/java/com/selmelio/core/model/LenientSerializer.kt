/*
 * Reads the whole JSON element first and then decodes it separately, so a bad value only affects
 * this field; encoding is left unchanged.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull

/** Swallows decode failures on a single field: a JSON null or a value the inner
 *  serializer rejects decodes to [fallback] instead of failing the whole envelope. */
open class LenientSerializer<T>(
    private val inner: KSerializer<T>,
    private val fallback: T,
) : KSerializer<T> {
    override val descriptor: SerialDescriptor = inner.descriptor

    override fun deserialize(decoder: Decoder): T {
        // The cast means this works only with a Json decoder.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        if (element is JsonNull) return fallback
        return try {
            // The element has already been consumed, so the outer decoder stays in position even
            // if this step fails.
            decoder.json.decodeFromJsonElement(inner, element)
        } catch (e: IllegalArgumentException) {
            fallback
        }
    }

    override fun serialize(encoder: Encoder, value: T) = inner.serialize(encoder, value)
}
