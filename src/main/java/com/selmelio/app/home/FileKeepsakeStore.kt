/*
 * Persists one couple's pending keepsake, its sealed text and the queued day in a single JSON
 * file, guarded by a lock shared by all instances. Every change reads the current file, alters a
 * field and rewrites the whole file atomically through a temp file, and failures are swallowed.
 * savePending seals the moment but reuses the stored seal on a retry. A failed seal makes the next
 * queuedDay assignment a no-op.
 */
package com.selmelio.app.home

import com.selmelio.app.writeAtomically
import com.selmelio.core.model.CoupleMoment
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.DayKeepsake
import java.io.File

/**
 * File-backed [DayKeepsake.Store].
 *
 * Pending is sealed by [seal] before it is ever persisted. The sealed blob is
 * kept so a retry re-uploads the SAME bytes instead of sealing again. Any
 * unreadable file is treated as empty.
 */
class FileKeepsakeStore(
    dir: File,
    private val coupleId: String,
    private val seal: (CoupleMoment) -> String?,
    private val isCurrent: () -> Boolean = { true },
) : DayKeepsake.Store {

    private val file = File(dir, FILE_NAME)
    private val temp = File(dir, "$FILE_NAME.tmp")
    // Set by savePending when sealing yields null and cleared by the next queuedDay setter.
    private var sealFailed = false

    // Key every read by coupleId and treat a file written for any other couple
    // as empty.
    private fun read(): KeepsakeFile? = synchronized(LOCK) {
        runCatching { selmelioJson.decodeFromString<KeepsakeFile>(file.readText()) }
            .getOrNull()?.takeIf { it.coupleId == coupleId }
    }

    private fun write(f: KeepsakeFile) {
        synchronized(LOCK) {
            // When isCurrent reports false, writes are dropped silently while reads still work.
            if (!isCurrent()) return
            runCatching {
                writeAtomically(
                    temp,
                    file,
                    selmelioJson.encodeToString(f).toByteArray(),
                )
            }
        }
    }

    // The already-SEALED pending photo, exactly what was queued. Null when
    // nothing is stored.
    val sealed: String?
        get() = read()?.sealed

    override fun loadPending(): DayKeepsake.Pending? = read()?.pending

    override fun savePending(pending: DayKeepsake.Pending) {
        synchronized(LOCK) {
            val current = read()
            // The stored seal is reused only if a pending is already stored; a retried pending with
            // nothing stored is sealed fresh.
            val sealed = if (pending.retried && current?.pending != null) {
                current.sealed
            } else {
                seal(pending.moment)
            }
            sealFailed = sealed == null
            if (sealed == null) return
            // Keeps the stored queuedDay and replaces pending and sealed.
            write(KeepsakeFile(coupleId, pending, sealed, current?.queuedDay))
        }
    }

    override fun clearPending() {
        // With no readable file for this couple there is nothing to clear, so no file is created.
        synchronized(LOCK) {
            val current = read() ?: return
            write(current.copy(pending = null, sealed = null))
        }
    }

    override var queuedDay: String?
        get() = read()?.queuedDay
        set(value) {
            // After a failed seal, skip the next queued-day update so nothing is
            // recorded for a photo that was never stored.
            if (sealFailed) {
                sealFailed = false
                return
            }
            synchronized(LOCK) {
                val current = read()
                write((current ?: KeepsakeFile(coupleId)).copy(queuedDay = value))
            }
        }

    companion object {
        const val FILE_NAME = "keepsake.json"
        /**
         * Lives in the companion, so every instance and clearAll share the same lock.
         */
        private val LOCK = Any()

        fun clearAll(dir: File) {
            synchronized(LOCK) {
                File(dir, FILE_NAME).delete()
                File(dir, "$FILE_NAME.tmp").delete()
            }
        }
    }
}
