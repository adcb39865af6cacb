/*
 * A note sent from this device that the outbox still holds: the text, photo and voice bytes it was
 * sent with, shown as a bubble until ChatStore.delivered swaps it for the real event.
 */
package com.selmelio.app.chat

import java.time.Instant

/**
 * One pending chat bubble, keyed by its outbox entry [id].
 *
 * @param waiting set once a flush left the entry queued for a later retry.
 */
data class PendingNote(
    val id: String,
    val text: String?,
    val photo: ByteArray?,
    val createdAt: Instant,
    val voice: ByteArray? = null,
    val waiting: Boolean = false,
) {
    /** Prints only flags, never the text or the bytes. */
    override fun toString() =
        "PendingNote(id=$id, hasText=${text != null}, hasPhoto=${photo != null}, hasVoice=${voice != null}, waiting=$waiting)"
}
