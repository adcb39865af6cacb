package com.selmelio.app.visit

import com.selmelio.core.rules.PendingGesture
import java.time.Instant
import java.util.UUID

/**
 * Leere Marker-Bytes: zeigen im `body` einer [PendingGesture] an, dass die Geste ein Foto trägt.
 */
val PHOTO_MARKER: ByteArray = byteArrayOf()

/**
 * Hebt einen gespeicherten [OutboxEntry] zurück in eine [PendingGesture].
 *
 * Das Bild selbst wird nicht mitgelesen: trägt der Eintrag einen [OutboxEntry.photoKey],
 * steht im `body` nur [PHOTO_MARKER].
 */
fun OutboxEntry.toPending(text: String? = null): PendingGesture = PendingGesture(
    id = UUID.fromString(id),
    kind = kind,
    text = text,
    body = if (photoKey != null) PHOTO_MARKER else null,
    spot = spot,
    createdAt = Instant.ofEpochMilli(createdAt),
    bondId = bondId,
)
