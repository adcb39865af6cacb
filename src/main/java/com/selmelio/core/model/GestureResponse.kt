/*
 * Pairs a gesture event with the couple state it comes with, serialized as one object.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GestureResponse(
    val event: GestureEvent,
    val couple: CoupleState,
)
