/*
 * Turns a push message's string map into a typed payload. Display fields (placeholder, category,
 * threadId, tag, quiet) come straight from the outer map, while the event and its details come
 * from a JSON string stored under "selmelio". parse returns null when that string is missing or
 * cannot be read as a JSON object with a string "event". Any other field that is absent or has the
 * wrong JSON type falls back to its default or null instead of failing the whole parse.
 */
package com.selmelio.app.push

import com.selmelio.core.model.GameId
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Mood
import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Every field except event has a default, so a payload can be built from just an event name.
 */
internal data class PushPayload(
    val event: String,
    val placeholder: String = "",
    val category: String? = null,
    val threadId: String? = null,
    val tag: String? = null,
    val quiet: Boolean = false,
    val petId: String = "",
    val kind: GestureKind? = null,
    val sealedText: String? = null,
    val voice: Boolean = false,
    val burstCount: Int = 0,
    val burstKinds: Map<String, Int> = emptyMap(),
    val itemId: String? = null,
    val sealed: String? = null,
    val game: GameId? = null,
    val state: String? = null,
    val days: Int? = null,
    val letterId: String? = null,
    val eventId: String? = null,
    val bondId: String? = null,
    val mood: Mood? = null,
) {
    companion object {
        /**
         * Returns a value only for JSON string primitives, so a number such as 5 or the literal
         * true yields null and that field is dropped.
         */
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        fun parse(data: Map<String, String>): PushPayload? {
            val raw = data["selmelio"] ?: return null
            // The catch also covers a valid JSON root that is not an object, because jsonObject
            // throws for it.
            val root = try {
                selmelioJson.parseToJsonElement(raw).jsonObject
            } catch (e: Exception) {
                return null
            }
            val event = root.str("event") ?: return null
            // An entry of kinds whose value isn't an integer is skipped, so {"a":2,"b":"x"}
            // becomes {a=2}.
            val burst = root["burst"] as? JsonObject
            // quiet is true only for the exact string "1". A mood must equal an enum name in
            // lowercase, so a differently cased value gives null.
            return PushPayload(
                event = event,
                placeholder = data["placeholder"].orEmpty(),
                category = data["category"],
                threadId = data["threadId"]?.takeIf { it.isNotEmpty() },
                tag = data["tag"]?.takeIf { it.isNotEmpty() },
                quiet = data["quiet"] == "1",
                petId = root.str("petId").orEmpty(),
                kind = root.str("kind")?.let { GestureKind.fromRaw(it) },
                sealedText = root.str("sealedText"),
                voice = (root["voice"] as? JsonPrimitive)?.booleanOrNull ?: false,
                burstCount = (burst?.get("count") as? JsonPrimitive)?.intOrNull ?: 0,
                burstKinds = (burst?.get("kinds") as? JsonObject)
                    ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.intOrNull?.let { k to it } }
                    ?.toMap() ?: emptyMap(),
                itemId = root.str("itemId"),
                sealed = root.str("sealed"),
                game = root.str("game")?.let { GameId.fromRaw(it) },
                state = root.str("state"),
                days = (root["days"] as? JsonPrimitive)?.intOrNull,
                letterId = root.str("letterId"),
                eventId = root.str("eventId")?.takeIf { it.isNotEmpty() },
                bondId = root.str("bondId")?.takeIf { it.isNotEmpty() },
                // unknown moods resolve to null
                mood = root.str("mood")?.let { moodRaw ->
                    Mood.entries.firstOrNull { it.name.lowercase() == moodRaw }
                },
            )
        }
    }
}
