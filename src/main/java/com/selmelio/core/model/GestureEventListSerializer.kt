package com.selmelio.core.model

/**
 * Serializer for a `List<GestureEvent>`, built on [LossyListSerializer].
 */
object GestureEventListSerializer : LossyListSerializer<GestureEvent>(GestureEvent.serializer())
