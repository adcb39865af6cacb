/*
 * Builds the JSON body for a partial update of the current user, adding a key only for fields that
 * carry a change. The two string fields can only be set or omitted, while profile and busyUntil
 * can also be cleared with JSON null.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Partial update of the current user.
 *
 * Each field is three-state:
 *  - `null`               → omit from body (leave the server value unchanged)
 *  - [Change.Set]`(v)`    → set the field to `v`
 *  - [Change.Clear]       → explicitly clear (send JSON `null`)
 */
class MePatch(
    val publicKey: String? = null,
    val timeZone: String? = null,
    val profile: Change<String>? = null,
    val busyUntil: Change<Instant>? = null,
) {
    /**
     * Builds the PATCH body.
     */
    fun toJson(): JsonObject = buildJsonObject {
        // A null value skips the key entirely.
        publicKey?.let { put("publicKey", JsonPrimitive(it)) }
        timeZone?.let { put("timeZone", JsonPrimitive(it)) }
        when (val p = profile) {
            null -> Unit
            is Change.Set -> put("profile", JsonPrimitive(p.value))
            Change.Clear -> put("profile", JsonNull)
        }
        when (val b = busyUntil) {
            null -> Unit
            // busyUntil is sent as epoch seconds.
            is Change.Set -> put("busyUntil", JsonPrimitive(b.value.epochSecond))
            // Sub-second precision is dropped, so 1970-01-01T00:01:40.9Z is sent as 100.
            Change.Clear -> put("busyUntil", JsonNull)
        }
    }
}
