/*
 * Holds one page of gesture events, decoded through GestureEventListSerializer; SIZE is 50.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EventPage(
    @Serializable(with = GestureEventListSerializer::class) val events: List<GestureEvent>,
) {
    companion object {
        const val SIZE: Int = 50
    }

}
