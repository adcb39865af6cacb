/*
 * Holds one chat screen's state as an immutable value: the loaded gesture events, paging and
 * failure flags, pending notes, aliases, and photo and voice bytes kept on the device.
 */
package com.selmelio.app.chat

import com.selmelio.core.model.GestureEvent

data class ChatState(
    val history: List<GestureEvent> = emptyList(),
    val canLoadMore: Boolean = true,
    val isLoading: Boolean = false,
    val error: Boolean = false,
    val loadedNewest: Boolean = false,
    val pending: List<PendingNote> = emptyList(),
    val aliases: Map<String, String> = emptyMap(),
    /** Photo bytes kept on the device, keyed by message. */
    val localPhotos: Map<String, ByteArray> = emptyMap(),
    /** Voice bytes kept on the device, keyed by message. */
    val localVoices: Map<String, ByteArray> = emptyMap(),
) {
    /**
     * Prints only counts and flags, never the event contents, aliases or stored bytes.
     */
    override fun toString() =
        "ChatState(pending=${pending.size}, events=${history.size}, canLoadMore=$canLoadMore, " +
            "loading=$isLoading, error=$error)"
}
