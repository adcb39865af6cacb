/*
 * Holds the shared JSON configuration plus two helpers: a tolerant reader for shade text and
 * half-away-from-zero rounding, where swiftRounded(-2.5) is -floor(3.0) = -3.0.
 */
package com.selmelio.core.model

import kotlin.math.floor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The one configured `Json` instance for the schema: unknown keys are ignored, defaults
 * are encoded and null values are left out.
 */
public val selmelioJson: Json = Json {
    // Decoding skips keys that the model types do not declare instead of throwing.
    ignoreUnknownKeys = true
    encodeDefaults = true
    // A property whose value is null is omitted from the output rather than written as null.
    explicitNulls = false
}

/** Decode-tolerant access to one "shade" description. Non-string shade data yields null. */
public fun JsonElement.shadeText(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Rounds half away from zero, as Swift's `rounded()` does. */
public fun swiftRounded(x: Double): Double =
    if (x < 0) -floor(-x + 0.5) else floor(x + 0.5)
