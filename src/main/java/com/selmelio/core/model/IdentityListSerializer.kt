package com.selmelio.core.model

/** Lenient collection wrapper — see [LossyListSerializer]. */
object IdentityListSerializer : LossyListSerializer<Identity>(Identity.serializer())
