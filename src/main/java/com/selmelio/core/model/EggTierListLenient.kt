/*
 * Decodes a JSON list of egg tiers leniently: a value that is not an array decodes to null, and
 * each element that fails becomes EggTier.PLAIN, so the list keeps its length. Encoding writes
 * null or delegates to the same list serializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

internal object EggTierListLenient : KSerializer<List<EggTier>?> {
    private val list = ListSerializer(EggTier.serializer())

    /**
     * The descriptor is the nullable list's, matching the null that both directions allow.
     */
    override val descriptor: SerialDescriptor = list.nullable.descriptor

    override fun deserialize(decoder: Decoder): List<EggTier>? {
        // The cast means this serializer only works with a JSON format; other decoders throw
        // ClassCastException here.
        val json = decoder as JsonDecoder
        // A JSON string, number or object here gives null rather than an error.
        val array = json.decodeJsonElement() as? JsonArray ?: return null
        // Unreadable tiers fall back to PLAIN instead of failing the whole list.
        return array.map { item ->
            try {
                json.json.decodeFromJsonElement(EggTier.serializer(), item)
            } catch (e: SerializationException) {
                EggTier.PLAIN
            } catch (e: IllegalArgumentException) {
                EggTier.PLAIN
            }
        }
    }

    override fun serialize(encoder: Encoder, value: List<EggTier>?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            list.serialize(encoder, value)
        }
    }

}
