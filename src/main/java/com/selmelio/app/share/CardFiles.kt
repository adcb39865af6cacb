/*
 * Turns card bytes or a document into files under a `cards` folder in the cache directory, with
 * one random-named folder per share. Every write takes the [gate] monitor, clears the whole store,
 * makes a fresh folder, and deletes that folder again if anything throws. The `...For` variants
 * first compare the caller's epoch with the one in the same gate, so a [revoke] on any instance
 * over this root blocks writes that began earlier.
 */
package com.selmelio.app.share

import com.selmelio.core.rules.ShareCard
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The one place card bytes become a shareable file.
 *
 * A new card replaces the old one: every write first clears the whole card folder.
 *
 * Each card lands in its own fresh folder with a random name. The file's own name is built
 * from a card kind and a card size, not from anything the user typed.
 *
 * A card is first written behind a hidden `.part-` name and only renamed to its real name once
 * the bytes are all on disk, so a half-written card never carries a card's name and is swept
 * away by the next write.
 *
 * The cleaning and the writing happen under one lock, [gate], so no other write can slip in
 * between them. The gate is shared by every [CardFiles] rooted on the same folder.
 */
open class CardFiles(cacheDir: File) {
    private val root = File(cacheDir, "cards")
    /**
     * Keyed by absolute path, so two instances built on the same cache folder share one lock and
     * one epoch. computeIfAbsent creates only one Gate per path, even when instances are built at
     * the same time.
     */
    private val gate = gates.computeIfAbsent(root.absolutePath) { Gate() }

    /**
     * The current share epoch. [revoke] moves it forward, and the `...For` writes refuse to run
     * when the epoch they started under is no longer the current one.
     */
    val epoch: Long get() = gate.epoch.get()

    fun revoke() {
        // Only ever moves forward, so an epoch read earlier can never match again.
        gate.epoch.incrementAndGet()
    }

    /**
     * [write], but only while no [revoke] has happened since [startedAt] was read; otherwise
     * throws [CardsRevoked].
     */
    fun writeFor(
        startedAt: Long,
        png: ByteArray,
        kind: ShareCard.Kind,
        size: ShareCard.Size,
    ): File = synchronized(gate) {
        // Checked inside the lock, so no write from another caller runs between the check and this
        // write. Java monitors are reentrant, so calling [write], which takes the same lock, does
        // not deadlock.
        if (epoch != startedAt) throw CardsRevoked()
        write(png, kind, size)
    }

    /**
     * Writes one card PNG under a name built from [kind] and [size].
     *
     * Throws when the PNG cannot be written, and when its name cannot be given; the card's folder
     * is removed in either case.
     */
    open fun write(png: ByteArray, kind: ShareCard.Kind, size: ShareCard.Size): File =
        synchronized(gate) {
            // Clearing first deletes the earlier card's folder, so after a successful write only
            // this share's files are on disk.
            clear()
            val folder = File(root, UUID.randomUUID().toString())
            if (!folder.mkdirs()) throw IOException("cannot create the card folder")
            try {
                // Written under a hidden name first, then renamed, so no reader ever meets half a card.
                val partial = File(folder, ".part-${UUID.randomUUID()}")
                partial.writeBytes(png)
                val file = File(folder, "selmelio-${kind.raw}-${size.raw}.png")
                if (!partial.renameTo(file)) throw IOException("cannot name the card")
                file
            } catch (e: Exception) {
                // Any failure, including a failed rename, removes the new folder along with its
                // partial file and rethrows the same exception.
                folder.deleteRecursively()
                throw e
            }
        }

    /**
     * Every page of a card set written as one unit into one fresh folder, each page under the
     * name paired with it.
     *
     * Throws when a page cannot be written or named; the folder is then removed, so a set is
     * never left half written.
     */
    open fun writeSet(files: List<Pair<String, () -> ByteArray>>): List<File> =
        synchronized(gate) {
            clear()
            val folder = File(root, UUID.randomUUID().toString())
            if (!folder.mkdirs()) throw IOException("cannot create the card folder")
            try {
                // Pages are written in list order and returned in that order, and each bytes()
                // producer runs here, inside the lock. An empty list leaves an empty folder and
                // returns an empty list.
                files.map { (name, bytes) ->
                    val partial = File(folder, ".part-${UUID.randomUUID()}")
                    partial.writeBytes(bytes())
                    val file = File(folder, name)
                    if (!partial.renameTo(file)) throw IOException("cannot name the card")
                    file
                }
            } catch (e: Exception) {
                folder.deleteRecursively()
                throw e
            }
        }

    fun writeSetFor(
        startedAt: Long,
        files: List<Pair<String, () -> ByteArray>>,
    ): List<File> = synchronized(gate) {
        // This is the same check as in [writeFor]. For example, started at 4, a revoke makes the
        // epoch 5, so this throws [CardsRevoked] before [writeSet] runs.
        if (epoch != startedAt) throw CardsRevoked()
        writeSet(files)
    }

    /**
     * Writes a document named [name] through [write], into a fresh folder of its own, clearing
     * any earlier card first just like a card write.
     */
    @Throws(IOException::class)
    open fun writeDocument(name: String, write: (File) -> Unit): File = synchronized(gate) {
        clear()
        val folder = File(root, UUID.randomUUID().toString())
        if (!folder.mkdirs()) throw IOException("cannot create the card folder")
        try {
            val file = File(folder, name)
            // The callback writes the file itself and nothing renames it, so the file carries its
            // final name while it is being written.
            write(file)
            file
        } catch (e: Exception) {
            folder.deleteRecursively()
            throw e
        }
    }

    /**
     * Removes every card still on disk.
     */
    open fun clear() {
        synchronized(gate) { root.deleteRecursively() }
    }

    /**
     * Takes a card back off the disk by removing the folder it sits in, together with any other
     * page of the same set.
     *
     * The folder is only removed when it sits directly under the card root, so this cannot delete
     * anything outside the card store.
     */
    open fun discard(file: File) {
        synchronized(gate) {
            // For example, root/abc/card.png has parent root/abc, whose parent is root, so
            // root/abc is removed. A file lying directly in root has parent root, whose parent is
            // the cache folder, so nothing is removed.
            file.parentFile?.takeIf { it.parentFile == root }?.deleteRecursively()
        }
    }

    private class Gate {
        val epoch = AtomicLong()
    }

    private companion object {
        // One gate per card store, shared by every sheet that opens on it.
        val gates = ConcurrentHashMap<String, Gate>()
    }
}
