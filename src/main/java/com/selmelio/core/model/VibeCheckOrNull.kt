package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

/** Lenient serializer for a nullable [VibeCheck]. */
object VibeCheckOrNull : LenientSerializer<VibeCheck?>(VibeCheck.serializer().nullable, null)
