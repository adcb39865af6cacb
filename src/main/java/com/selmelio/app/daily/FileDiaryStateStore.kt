/*
 * Keeps diary state text in one file: load gives null when the file is absent or unreadable, and
 * save writes a sibling .tmp file, then renames it over the target.
 */
package com.selmelio.app.daily

import com.selmelio.core.DiaryStateStore
import java.io.File

/**
 * A [DiaryStateStore] backed by one file, replaced whole through a temp sibling.
 * Read and write failures are swallowed.
 */
class FileDiaryStateStore(private val file: File) : DiaryStateStore {

    override fun load(): String? = try {
        if (file.isFile) file.readText() else null
    } catch (_: Exception) {
        null
    }

    override fun save(text: String) {
        try {
            val temp = File(file.parentFile, "${file.name}.tmp")
            temp.writeText(text)
            if (!temp.renameTo(file)) {
                // Rename failed: remove the old file and try again.
                file.delete()
                // A second failure here goes unchecked, which leaves the text only in the .tmp
                // sibling.
                temp.renameTo(file)
            }
        } catch (_: Exception) {
            // Write failures are ignored.
        }
    }
}
