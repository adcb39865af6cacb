package com.selmelio.core.model

import kotlinx.serialization.builtins.nullable

// Lenient baby decoding: a baby that cannot be decoded falls back to null.
object BabyLenient : LenientSerializer<Baby?>(Baby.serializer().nullable, null)
