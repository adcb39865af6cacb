/*
 * Decodes a GearCatalog from a JSON object with a string rev and a gear array, and fails only when
 * either of those is missing or mistyped. Each gear entry is filtered in turn. Its art is parsed
 * with GearArtSerializer.fromJson and kept only if it passes GearArt.isValid, and its name is kept
 * only if it fits the length limit. Encoding always throws.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decoding here is not all-or-nothing: an entry that is unknown to this build, not
 * in the drop table, or not renderable is skipped rather than failing the whole
 * document.
 */
object GearCatalogSerializer : KSerializer<GearCatalog> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("GearCatalog", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: GearCatalog) {
        throw SerializationException("GearCatalog is decode only")
    }

    override fun deserialize(decoder: Decoder): GearCatalog {
        decoder as JsonDecoder
        val root = decoder.decodeJsonElement() as? JsonObject
            ?: throw SerializationException("expected an object")
        val rev = (root["rev"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw SerializationException("rev")
        val gear = root["gear"] as? JsonArray
            ?: throw SerializationException("gear must be an array")
        val arts = LinkedHashMap<String, GearArt>()
        val names = LinkedHashMap<String, String>()
        // Only the first MAX_ITEMS elements are examined, counting skipped ones, so element 501 is
        // ignored even if earlier entries were dropped.
        for (element in gear.take(GearCatalog.MAX_ITEMS)) {
            val entry = element as? JsonObject ?: continue
            val id = (entry["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: continue

            val item = Gear.of(id)
            if (item == null || !item.isDropped()) continue // unknown or not dropped: skip, not fail
            val art = (try {
                GearArtSerializer.fromJson(entry["art"] ?: continue)
            } catch (e: IllegalArgumentException) {
                continue
            }).takeIf(GearArt::isValid) ?: continue
            // A repeated id overwrites the earlier art, but it replaces the earlier name only when
            // the new name passes the checks below.
            arts[id] = art

            (entry["name"] as? JsonPrimitive)
                ?.takeIf { it.isString }?.content?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= GearCatalog.MAX_NAME_LENGTH }
                ?.let { names[id] = it }
        }
        return GearCatalog(rev, arts, names)
    }
}
