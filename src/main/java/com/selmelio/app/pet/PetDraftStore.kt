/*
 * Keeps one pet draft per directory. save writes each squeak to its own numbered file, then a JSON
 * record holding the design, the flags, the owner id, the voice keys and the squeak count. load
 * reads that record back, checks the owner and the count, and rebuilds the draft from the squeak
 * files. Failures in save and in the pairFirst setter are swallowed. bond gives a child store in a
 * subdirectory, while delete clears one level and deleteAll clears the whole tree.
 */
package com.selmelio.app.pet

import com.selmelio.app.writeAtomically
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.selmelioJson
import kotlinx.serialization.Serializable
import java.io.File

/**
 * On-disk store for a [PetDraft]: up to five squeak audio files plus a JSON
 * file with the design and the rest of the draft, tagged with the user id that
 * saved it. A draft saved by another user is not returned.
 */
class PetDraftStore(val dir: File) {

    /** Whether pairing comes before drafting, kept as a marker file. */
    var pairFirst: Boolean
        get() = File(dir, MARKER).exists()
        set(on) = runCatching {
            if (on) File(dir, MARKER).apply { dir.mkdirs() }.createNewFile()
            else File(dir, MARKER).delete()
        }.run { /* best-effort */ }

    /**
     * Only the first five squeaks are kept. Squeak files are written before the JSON, so the
     * record never counts squeaks that are not yet on disk.
     */
    fun save(draft: PetDraft) = runCatching {
        dir.mkdirs()
        val squeaks = draft.squeaks.take(5)
        squeaks.forEachIndexed { i, audio -> File(dir, "squeak-$i").writeAtomic(audio) }
        val stored = Stored(
            draft.design, draft.wrapped, draft.userId,
            (0 until squeaks.size).map { draft.voiceKeys.getOrNull(it) },
            draft.counted, squeaks.size,
        )
        File(dir, JSON).writeAtomic(selmelioJson.encodeToString(Stored.serializer(), stored).toByteArray())
        // A later save may keep fewer squeaks than the last one; drop the rest.
        (squeaks.size until 5).forEach { File(dir, "squeak-$it").delete() }
    }.run { /* best-effort */ }

    /**
     * What was left for [userId], or null. A draft found for somebody else is
     * discarded.
     */
    fun load(userId: String): PetDraft? {
        val stored = runCatching {
            val file = File(dir, JSON)
            if (!file.exists()) return null
            selmelioJson.decodeFromString(Stored.serializer(), file.readText())
        }.getOrElse { return null }

        // A draft saved by another user is removed from disk, not just skipped.
        if (stored.userId != userId) {
            delete()
            return null
        }
        // A squeak count out of range means the stored draft is not usable.
        if (stored.squeakCount !in 0..5) return null

        // A missing or unreadable squeak file makes the whole load return null. Voice keys are
        // matched to squeaks by index and padded with null, so 3 squeaks with 1 stored key give
        // [k0, null, null].
        val squeaks = (0 until stored.squeakCount).map {
            runCatching { File(dir, "squeak-$it").takeIf(File::exists)?.readBytes() }
                .getOrNull() ?: return null
        }
        return PetDraft(
            stored.design, squeaks, stored.wrapped, stored.userId,
            (0 until squeaks.size).map { stored.voiceKeys.getOrNull(it) }, stored.counted,
        )
    }

    /**
     * A store for one bond, in a subdirectory named from the bond id with only
     * ASCII letters and digits, '_' and '-' kept.
     */
    fun bond(bondId: String): PetDraftStore = PetDraftStore(
        File(dir, "bond-" + bondId.filter { (it.isLetterOrDigit() && it < '\u0080') || it == '_' || it == '-' }),
    )

    /**
     * Only plain files are removed here, so the directory delete that follows succeeds only when
     * no bond subdirectories remain.
     */
    fun delete() {
        dir.listFiles()?.forEach { if (it.isFile) it.delete() }
        dir.delete()
    }

    /** Removes the directory with every draft in it. */
    fun deleteAll() {
        dir.deleteRecursively()
    }

    /** Writes through a ".tmp" file in the same directory. */
    private fun File.writeAtomic(bytes: ByteArray) {
        writeAtomically(File(dir, "$name.tmp"), this, bytes)
    }

    /** Serializable snapshot of a saved pet design with its user id, voice clip keys and squeak counters. */
    @Serializable
    private data class Stored(
        val design: PetDesign,
        val wrapped: Boolean,
        val userId: String,
        /** Voice clip keys kept with this design. Defaulted, so stored data without it still decodes. */
        val voiceKeys: List<String?> = emptyList(),
        val counted: Boolean = false,
        val squeakCount: Int = 0,
    )

    companion object {
        const val JSON = "draft.json"
        const val MARKER = "pair-first"
    }
}
