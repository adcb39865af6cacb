/*
 * Keeps at most one widget snapshot as a JSON file in the given directory. Every read, write and
 * clear is serialized on a single lock per instance.
 */
package com.selmelio.app.widget

import com.selmelio.app.writeAtomically
import com.selmelio.core.model.selmelioJson
import java.io.File

/**
 * Plaintext bridge between the running app and the widgets. It always stores at most one
 * [WidgetSnapshot].
 */
class WidgetSnapshotStore(private val dir: File) {
    private val lock = Any()
    private val snapshotFile: File get() = File(dir, FILE_NAME)
    private val tempFile: File get() = File(dir, "$FILE_NAME.tmp")

    fun read(): WidgetSnapshot? = synchronized(lock) {
        try {
            if (!snapshotFile.exists()) return null
            // A missing, unreadable or undecodable file all read as null, so callers cannot tell
            // them apart.
            selmelioJson.decodeFromString(WidgetSnapshot.serializer(), snapshotFile.readText(Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    fun write(snapshot: WidgetSnapshot) {
        synchronized(lock) {
            val bytes = selmelioJson.encodeToString(WidgetSnapshot.serializer(), snapshot).toByteArray(Charsets.UTF_8)
            // The snapshot is encoded in full before writing and is handed over with the temp file
            // that writeAtomically uses.
            writeAtomically(tempFile, snapshotFile, bytes)
        }
    }

    /** Deletes the snapshot and any leftover temp file. */
    fun clear() {
        synchronized(lock) {
            snapshotFile.delete()
            // The temp file that write uses is removed as well, and failed deletes are ignored.
            tempFile.delete()
        }
    }

    companion object {
        const val FILE_NAME = "selmelio.widget"
    }
}
