/*
 * Keeps the question catalogue in a JSON file under dir and publishes its questions through the
 * items StateFlow. load fills items and installedRev from the file once, without touching the
 * network. sync then decides from the couple's packsRev whether to call the api, sending the
 * cached rev. A returned catalogue is saved and then published. read and save share one lock, so a
 * read never sees a half-written file from this instance. Saving before publishing means a failed
 * save still leaves the fetched questions in memory.
 */
package com.selmelio.app.daily

import com.selmelio.app.writeAtomically
import com.selmelio.core.api.Api
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.QuestionPackCatalog
import com.selmelio.core.model.QuestionPackCatalogSerializer
import com.selmelio.core.model.QuestionPackItem
import com.selmelio.core.model.QuestionPacks
import com.selmelio.core.model.selmelioJson
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Device cache of the question-content catalogue, keyed by its `rev`.
 *
 * [sync] reports nothing on failure; the cached catalogue (if any) stays in [items].
 */
class QuestionPackStore(
    private val api: Api,
    private val dir: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val lock = Any()
    /**
     * Lets one sync reach the api at a time; a concurrent caller returns at once rather than
     * waiting, so it sees no update from that call.
     */
    private val fetching = AtomicBoolean(false)
    private val _items = MutableStateFlow<List<QuestionPackItem>>(emptyList())
    val items: StateFlow<List<QuestionPackItem>> = _items

    /** The rev of the catalogue currently loaded into [items]. */
    @Volatile private var installedRev: String? = null

    /** The `packsRev` the last successful fetch covered, kept in memory only, so the same rev
     *  is not asked for again in this session. */
    @Volatile private var answeredFor: String? = null

    /**
     * Both paths are rebuilt from dir on every access, so read and save always agree on the names.
     */
    private val file get() = File(dir, FILE_NAME)
    private val tempFile get() = File(dir, "$FILE_NAME.tmp")

    /**
     * When the file is missing or unreadable, read gives null and nothing changes: items stays
     * empty and installedRev null, so the next sync can fetch.
     */
    fun load() {
        runCatching {
            val cached = read() ?: return@runCatching
            installedRev = cached.rev
            _items.value = cached.questions
        }
    }

    /**
     * Fetches the catalogue when the couple's `packsRev` differs from the installed one.
     * Failures are swallowed; cancellation is rethrown.
     */
    suspend fun sync(couple: CoupleState?) {
        val needed = couple?.packsRev
        if (!QuestionPacks.needsFetch(needed, installedRev)) return
        if (needed == answeredFor) return        // already fetched for this rev
        // Done last, so a caller turned away by the checks above never takes the flag.
        if (!fetching.compareAndSet(false, true)) return   // another fetch is in progress

        try {
            withContext(io) {
                val cached = read()                      // null when absent OR unreadable
                // cached?.rev is null when no readable file exists. A null result keeps the
                // current catalogue but still marks the rev as answered.
                val fetched = api.questionPacks(cached?.rev)
                if (fetched != null) {
                    runCatching { save(fetched) }        // keep the fetched catalogue in memory even if saving fails
                    installedRev = fetched.rev
                    _items.value = fetched.questions
                }
                // With no new catalogue the cached one stays; either way the rev is covered.
                answeredFor = needed
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed round trip changes nothing; the next sync tries again.
        } finally {
            // Cleared on success, failure and cancellation alike; otherwise every later sync would
            // return here.
            fetching.set(false)
        }
    }

    private fun read(): QuestionPackCatalog? = synchronized(lock) {
        try {
            if (file.exists()) {
                selmelioJson.decodeFromString(QuestionPackCatalogSerializer, file.readText())
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun save(catalog: QuestionPackCatalog) = synchronized(lock) {
        // Serialises rev and every question, with its id, category and per-key text strings, to
        // tempFile and hands both paths to writeAtomically.
        writeAtomically(
            tempFile,
            file,
            buildJsonObject {
                put("rev", catalog.rev)
                put("questions", buildJsonArray {
                    for (q in catalog.questions) add(buildJsonObject {
                        put("id", q.id)
                        put("category", q.category)
                        // Each entry of the text map becomes one string field, so a map with two
                        // keys gives an object with two fields.
                        put("text", buildJsonObject { q.text.forEach { (l, s) -> put(l, JsonPrimitive(s)) } })
                    })
                })
            }.toString().toByteArray()
        )
    }

    companion object { const val FILE_NAME = "question-packs.json" }
}
