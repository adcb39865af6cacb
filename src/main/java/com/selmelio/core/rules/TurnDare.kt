package com.selmelio.core.rules

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Dares have no user input, so the turn body only marks the dare as done.
 */
object TurnDare {
    /** The body a client submits for a dare turn. */
    val body: JsonObject = buildJsonObject { put("done", true) }
}
