package com.selmelio.core.model

// Lenient kind decoding: an unrecognised bond kind falls back to UNKNOWN.
object BondKindLenient : LenientSerializer<Bond.Kind>(Bond.Kind.serializer(), Bond.Kind.UNKNOWN)
