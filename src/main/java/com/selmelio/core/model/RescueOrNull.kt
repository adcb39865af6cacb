package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

/**
 * Nullable rescue that falls back to null when it doesn't parse.
 */
internal object RescueOrNull : LenientSerializer<Streak.Rescue?>(
    Streak.Rescue.serializer().nullable, null,
)
