package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

/**
 * Lenient decoding of a nullable [CoupleSeason], with null as the fallback.
 */
object CoupleSeasonLenient : LenientSerializer<CoupleSeason?>(
    CoupleSeason.serializer().nullable,
    null,
)
