package com.selmelio.app.visit

import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import com.selmelio.core.model.SpotSerializer
import kotlinx.serialization.Serializable

/**
 * Outbox-Eintrag: das serialisierbare Spiegelbild einer ausstehenden Geste. Ein Foto wird nur über
 * seinen Schlüssel ([photoKey]) referenziert, eine Sprachnachricht über [voiceKey].
 * `sealedText` ist der versiegelte Text, `null` ohne Text.
 */
@Serializable
data class OutboxEntry(
    val id: String,
    val kind: GestureKind,
    val sealedText: String? = null,
    @Serializable(with = SpotSerializer::class) val spot: Spot? = null,
    val createdAt: Long, // Epoch-Millis
    val bondId: String? = null,
    /** Schlüssel des Fotos — `null` ohne Bild. */
    val photoKey: String? = null,
    /** Schlüssel der Sprachnachricht — `null` ohne Sprachnachricht. */
    val voiceKey: String? = null,
) {
    // Eigenes toString: zeigt nur, ob Text, Foto oder Sprache vorhanden sind, nicht deren Inhalt.
    override fun toString(): String =
        "OutboxEntry(id=$id, kind=$kind, hasText=${sealedText != null}, hasPhoto=${photoKey != null}, hasVoice=${voiceKey != null})"
}
