/*
 * Keeps pending entries as one JSON list in a single file under dir, replacing the whole list
 * through a temp file on each change. Every public call takes the lock shared by all instances and
 * rereads the file. Appends and removes are read-modify-write steps, so none of them interleave
 * within this process.
 */
package com.selmelio.app.visit

import com.selmelio.app.writeAtomically
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.PendingGesture
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

/**
 * The on-device queue of outbox entries, kept as one JSON list and written atomically.
 *
 * A missing or unreadable file is treated as an empty queue; an empty queue deletes the file.
 */
class Outbox(
    private val dir: File,
) {
    fun load(): List<OutboxEntry> =
        synchronized(lock) {
            read()
        }

    /** The ids of every queued entry. */
    fun ids(): Set<String> =
        synchronized(lock) {
            read().mapTo(HashSet()) { it.id }
        }

    /** Queues one entry at the end. */
    fun append(entry: OutboxEntry) {
        // Rereads the file each time, so entries saved by another instance are kept.
        synchronized(lock) { write(read() + entry) }
    }

    /** Drops every entry with the given id. */
    fun remove(id: String) {
        synchronized(lock) { write(read().filterNot { it.id == id }) }
    }

    fun clear() {
        synchronized(lock) {
            // Removes the temp file too, so no queue file is left in dir.
            file.delete()
            temp.delete()
        }
    }

    private fun read(): List<OutboxEntry> {
        return try {
            if (!file.exists()) return emptyList()
            selmelioJson.decodeFromString(ListSerializer(OutboxEntry.serializer()), file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            // An unreadable queue counts as empty.
            emptyList()
        }
    }

    private fun write(entries: List<OutboxEntry>) {
        // An empty list deletes the file instead of writing an empty array, for example after
        // removing the last id.
        if (entries.isEmpty()) {
            file.delete()
            return
        }
        val bytes = selmelioJson.encodeToString(ListSerializer(OutboxEntry.serializer()), entries).toByteArray(Charsets.UTF_8)
        writeAtomically(temp, file, bytes)
    }

    private val file get() = File(dir, FILE_NAME)
    private val temp get() = File(dir, "$FILE_NAME.tmp")

    companion object {
        const val FILE_NAME = "selmelio.outbox"

        /** Shared by every instance, so all reads and writes of the queue are serialized. */
        private val lock = Any()
    }
}

/**
 * Leere Marker-Bytes: zeigen im `photo` einer [PendingGesture] an, dass die Geste ein Foto trägt.
 */
val PHOTO_MARKER: ByteArray = byteArrayOf()

/**
 * Hebt einen gespeicherten [OutboxEntry] zurück in eine [PendingGesture].
 *
 * Das Bild selbst wird nicht mitgelesen: trägt der Eintrag einen [OutboxEntry.photoKey],
 * steht im `photo` nur [PHOTO_MARKER].
 */
fun OutboxEntry.toPending(text: String? = null): PendingGesture = PendingGesture(
    id = UUID.fromString(id),
    kind = kind,
    text = text,
    photo = if (photoKey != null) PHOTO_MARKER else null,
    spot = spot,
    createdAt = Instant.ofEpochMilli(createdAt),
    bondId = bondId,
)
