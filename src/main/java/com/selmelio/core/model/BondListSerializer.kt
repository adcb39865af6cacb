package com.selmelio.core.model

// Lossy list of bonds built on the Bond serializer.
object BondListSerializer : LossyListSerializer<Bond>(Bond.serializer())
