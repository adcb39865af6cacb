package com.selmelio.core.model

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/** Leniently decodes a nullable map of string keys to int values. */
object ScoresOrNull : LenientSerializer<Map<String, Int>?>(
    MapSerializer(String.serializer(), Int.serializer()).nullable, null,
)
