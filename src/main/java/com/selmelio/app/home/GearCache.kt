/*
 * Caches the couple's gear catalog in a JSON file and installs it into GearArtLibrary, from disk
 * at startup and later from the network when the couple's revision changes. sync compares gearRev
 * with the installed rev and lets one caller through with an atomic flag. It then asks the api
 * using the stored rev, and saves and installs the reply. File access is serialized on a
 * per-instance lock, and writes go atomically through a temp file.
 */
package com.selmelio.app.home

import com.selmelio.app.writeAtomically
import com.selmelio.core.api.Api
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GearArtSerializer
import com.selmelio.core.model.GearCatalog
import com.selmelio.core.model.GearCatalogSerializer
import com.selmelio.core.model.selmelioJson
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps the couple's gear catalog on this device and installs it into
 * [GearArtLibrary]. The catalog is stored in the shared GearCatalog format.
 */
class GearCache(
    private val api: Api,
    private val dir: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val file = File(dir, "gear.json")
    /**
     * Resolves to gear.json.tmp, because FILE_NAME matches the literal used for file.
     */
    private val temp = File(dir, "$FILE_NAME.tmp")
    private val lock = Any()
    /**
     * True while a fetch runs; concurrent callers return at once instead of waiting.
     */
    private val fetching = AtomicBoolean(false)

    /** Startup: install the stored catalog, if any. */
    fun load() {
        // A failed read or install leaves the library as it was.
        runCatching {
            read()?.let { catalog -> GearArtLibrary.install(catalog.rev, catalog.arts, catalog.names) }
        }
    }

    /**
     * Fetches the catalog only when the couple's revision differs from the
     * installed one. Guarded so concurrent callers make one request; a failed
     * fetch is swallowed.
     */
    suspend fun sync(couple: CoupleState?) {
        val revision = couple?.gearRev ?: return
        if (revision == GearArtLibrary.rev) return
        if (!fetching.compareAndSet(false, true)) return
        try {
            withContext(io) {
                val known = read()?.rev
                // A null reply ends the sync with nothing saved or installed.
                val catalog = api.gear(known) ?: return@withContext
                save(catalog)
                GearArtLibrary.install(catalog.rev, catalog.arts, catalog.names)
            }
        } catch (cancel: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates, while other exceptions are
            // dropped.
            throw cancel
        } catch (_: Exception) {
        } finally {
            // Reset on every path, so a failure or cancellation never blocks later syncs.
            fetching.set(false)
        }
    }

    /**
     * A missing or malformed file yields null.
     */
    private fun read(): GearCatalog? = synchronized(lock) {
        try {
            if (file.exists()) selmelioJson.decodeFromString(GearCatalogSerializer, file.readText()) else null
        } catch (_: Exception) {
            null
        }
    }

    private fun save(catalog: GearCatalog) = synchronized(lock) {
        // Stored in the shared catalog format.
        val json = buildJsonObject {
            put("rev", catalog.rev)
            putJsonArray("gear") {
                // Writes one entry per art id, so a name without art is not stored.
                for ((id, art) in catalog.arts) {
                    add(
                        buildJsonObject {
                            put("id", id)
                            catalog.names[id]?.let { put("name", it) }
                            put("art", GearArtSerializer.toJson(art))
                        },
                    )
                }
            }
        }
        writeAtomically(temp, file, json.toString().toByteArray())
    }

    companion object {
        const val FILE_NAME = "gear.json"
    }
}
