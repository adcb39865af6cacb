/*
 * Decodes a question pack catalog from the JSON tree, and fails only when the top level, rev or
 * questions array is malformed. Each question object goes through toItem, which returns null for a
 * bad question so that question is dropped. Encoding always throws.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Decodes the catalog leniently, one bad question dropped at a time. */
object QuestionPackCatalogSerializer : KSerializer<QuestionPackCatalog> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("QuestionPackCatalog", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: QuestionPackCatalog) {
        throw SerializationException("QuestionPackCatalog is decode only")
    }

    override fun deserialize(decoder: Decoder): QuestionPackCatalog {
        // Requires the Json format, because any other decoder fails this cast.
        val json = decoder as JsonDecoder
        val obj = json.decodeJsonElement() as? JsonObject ?: throw SerializationException("expected an object")
        // rev must be a JSON string.
        val rev = (obj["rev"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw SerializationException("rev")
        // Only the first 2000 entries are checked, so fewer may survive.
        val questions = (obj["questions"] as? JsonArray)?.take(2000)
            ?.mapNotNull { (it as? JsonObject)?.toItem() }
            ?: throw SerializationException("questions must be an array")
        return QuestionPackCatalog(rev, questions)
    }

    private fun JsonObject.toItem(): QuestionPackItem? {
        // The id must be an unquoted Int: 1001 passes, while "1001", 1.5 and null fail.
        val id = (this["id"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull() ?: return null
        val category = (this["category"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        // One non-string text value drops the whole item, because return null exits toItem.
        val text = (this["text"] as? JsonObject)?.mapValues { field ->
            (field.value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        } ?: return null
        return QuestionPackItem(id, category, text)
    }
}
