/*
 * Writes rendered PNG bytes into a new folder for each call, under the cache's stickers directory,
 * split into a copy side and a share side. Each write creates its folder, finishes the file by
 * renaming it, and then deletes the other entries of the same side. sweep later tidies the tree so
 * that only the newest folder on each side is kept.
 */
package com.selmelio.app.home

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * The sticker folder in the cache: each write goes into a fresh folder
 * and then removes the older ones of the same mode.
 */
open class StickerFiles(cacheDir: File) {
    private val root = File(cacheDir, "stickers")

    /** Folder names a write uses; the sweep removes anything else under the root. */
    private companion object {
        const val COPY = "copy"
        const val SHARE = "share"
        const val PART_PREFIX = ".part-"

        /**
         * A strictly increasing folder id, even when two writes land in
         * the same millisecond.
         */
        private val last = AtomicLong()
        // If last is 100 and the clock reads 90, the next id is 101; if the clock reads 500, the
        // next id is 500.
        fun next(): Long = last.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
    }

    /** A copy under a fixed file name. */
    open fun writeCopy(png: ByteArray): File = write(COPY, "sticker.png", png)

    /** A share under the given file name. */
    open fun writeShare(png: ByteArray, fileName: String): File =
        write(SHARE, fileName, png)

    // The bytes are written under a temporary .part- name and renamed
    // onto the final name once complete; only then are the older
    // folders of this mode removed.
    private fun write(mode: String, fileName: String, png: ByteArray): File {
        val side = File(root, mode)
        // Padding to 16 digits makes name order follow id order, which sweep relies on when it
        // sorts by name. The UUID suffix keeps names apart even when ids collide.
        val fresh = File(side, "%016d".format(next()) + "-" + UUID.randomUUID())
        if (!fresh.mkdirs()) throw IOException("cannot create the sticker folder")
        try {
            val part = File(fresh, PART_PREFIX + UUID.randomUUID())
            part.writeBytes(png)
            val file = File(fresh, fileName)
            if (!part.renameTo(file)) throw IOException("cannot name the sticker")
            // This runs only after the rename succeeds, so a failed write leaves the previous
            // sticker in place.
            side.listFiles()?.filter { it != fresh }?.forEach { it.deleteRecursively() }
            return file
        } catch (e: Exception) {
            // Take back whatever this call created.
            fresh.deleteRecursively()
            throw e
        }
    }

    /**
     * Removes everything under the root but the mode folders, and in each
     * mode folder everything but the newest write folder, whose leftover
     * .part- files are removed too.
     */
    fun sweep() {
        root.listFiles()?.filterNot { it.name == COPY || it.name == SHARE }
            ?.forEach { it.deleteRecursively() }
        listOf(COPY, SHARE).forEach { mode ->
            val entries = File(root, mode).listFiles() ?: return@forEach
            // Name order matches id order because of the padding, so dropLast(1) keeps the newest
            // folder. Loose files in the side folder are deleted as well.
            val folders = entries.filter(File::isDirectory).sortedBy { it.name }
            (entries.filterNot(File::isDirectory) + folders.dropLast(1))
                .forEach { it.deleteRecursively() }
            folders.lastOrNull()?.listFiles()
                ?.filter { it.name.startsWith(PART_PREFIX) }
                ?.forEach { it.delete() }
        }
    }
}
