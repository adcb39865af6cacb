package com.selmelio.core.model

/** A lossy list serializer for [Plan] entries. */
object PlanListSerializer : LossyListSerializer<Plan>(Plan.serializer())
