package com.selmelio.core.model

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** Lenient string-to-string map, with an empty map as fallback. */
object GestureMapLenient : LenientSerializer<Map<String, String>>(
    MapSerializer(String.serializer(), String.serializer()),
    emptyMap(),
)
