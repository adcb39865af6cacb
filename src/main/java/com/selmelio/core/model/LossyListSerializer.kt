/*
 * Reads the whole list field as a JSON tree and decodes each array element on its own with the
 * owning Json instance, keeping only those that succeed. Encoding and the descriptor go through a
 * plain list serializer, so output always contains every element.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonArray

/**
 * Decodes a JSON array and skips any element that fails to decode (missing a required field,
 * wrong shape), keeping the rest. Use on list fields where a single malformed entry shouldn't
 * sink the entire response — instead, drop the bad entry and render the rest.
 *
 * [descriptor] and [serialize] are those of a plain `ListSerializer(element)`.
 */
open class LossyListSerializer<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(element)
    override val descriptor: SerialDescriptor = list.descriptor

    override fun deserialize(decoder: Decoder): List<T> {
        // The cast throws ClassCastException outside a Json format, so this serializer works only
        // with Json.
        val jsonDecoder = decoder as JsonDecoder
        val json = jsonDecoder.json
        // A non-array value throws here, outside the per-element try, and fails the whole decode.
        val array = jsonDecoder.decodeJsonElement().jsonArray
        return array.mapNotNull { el ->
            try {
                json.decodeFromJsonElement(element, el)
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }

    override fun serialize(encoder: Encoder, value: List<T>) {
        list.serialize(encoder, value)
    }
}
