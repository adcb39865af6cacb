/*
 * Pages scrapbook entries through the supplied fetch function and publishes them as one
 * ScrapbookState. load fetches an unbounded first page. tileShown calls loadMore once the UI nears
 * the end of the list, and each page moves a shared cursor to the last fetched entry's createdAt.
 * The loadingMore flag is claimed atomically by begin, so load and loadMore never run a fetch at
 * the same time. allEntries walks every page on the calling thread without touching the state or
 * the cursor. Every page needs both an opener and couple state, otherwise it comes back null.
 */
package com.selmelio.app.me

import com.selmelio.core.CoupleOpener
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Scrapbook
import com.selmelio.core.model.ScrapbookEntry
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Report-ordered paging over the scrapbook: open what is revealable in the page, move the
 * cursor by its oldest report, and stop when a page comes back short or the cursor no longer
 * moves. UI state lives behind one StateFlow.
 */
class ScrapbookStore(
    private val fetch: (Instant?) -> Scrapbook,
    private val opener: () -> CoupleOpener?,
    private val couple: () -> CoupleState?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    /**
     * All writes go through update or getAndUpdate, so coroutines on io change fields without
     * overwriting each other.
     */
    private val _state = MutableStateFlow(ScrapbookState())
    val state: StateFlow<ScrapbookState> = _state

    /**
     * Written on the io coroutine and read by loadMore on the caller's thread. While it is null,
     * loadMore does nothing.
     */
    @Volatile
    private var cursor: Instant? = null

    /** Bumped by clear; a fetch started under an older value writes nothing back. */
    @Volatile
    private var generation = 0

    /** Loads the first page; on success the cursor restarts from it. */
    fun load() {
        // If a fetch is already in flight, this call is dropped, not queued.
        if (!begin()) return
        val gen = generation
        scope.launch(io) {
            try {
                val page = page(null)
                // A null page means there is no opener or couple state.
                if (page == null) {
                    write(gen) { it.copy(loadingMore = false, loaded = true) }
                    return@launch
                }
                // The cursor restarts here even if paging had moved further before.
                if (gen == generation) cursor = page.oldest
                // hasMore counts the unfiltered fetch. For example, 30 fetched entries with 5 of
                // unknown kind open 25 entries but still report more.
                write(gen) {
                    it.copy(
                        entries = page.opened,
                        hasMore = page.size >= PAGE_SIZE,
                        loadingMore = false,
                        loaded = true,
                    )
                }
            } catch (cancel: CancellationException) {
                // Cancellation is not an error. Reset the guard so a later
                // load can run again, then rethrow.
                write(gen) { it.copy(loadingMore = false) }
                throw cancel
            } catch (e: Exception) {
                write(gen) { it.copy(loadingMore = false, loaded = true) }
            }
        }
    }

    /** Loads the next page once [index] comes near the end of the loaded entries. */
    fun tileShown(index: Int) {
        // This snapshot check only filters calls. begin is the real guard against two fetches.
        val current = _state.value
        // With 30 entries and NEAR_END 6, any index from 24 up triggers a load. The isNotEmpty
        // check matters because an empty list would pass the index test with 0 >= -6.
        if (index >= current.entries.size - NEAR_END && current.hasMore &&
            !current.loadingMore && current.entries.isNotEmpty()
        ) {
            loadMore()
        }
    }

    private fun loadMore() {
        // Nothing loads before the first page or after clear.
        val from = cursor ?: return
        if (!begin()) return
        val gen = generation
        scope.launch(io) {
            try {
                // The bound is one second past the cursor, so a cursor of 12:00:00 asks with
                // 12:00:01. Any overlap with the previous page is removed by the id check below.
                val page = page(from.plusSeconds(1))
                // Unlike load, this does not set failed, and hasMore is kept, so a later tileShown
                // tries again.
                if (page == null) {
                    write(gen) { it.copy(loadingMore = false) }
                    return@launch
                }
                // A page whose oldest report is missing or did not move ends the paging.
                val moved = page.oldest != null && page.oldest != from
                if (moved && gen == generation) cursor = page.oldest
                // seen.add returns false for an id already present, which also drops duplicates
                // inside the new page.
                write(gen) { cur ->
                    val seen = cur.entries.map { it.id }.toHashSet()
                    cur.copy(
                        entries = cur.entries + page.opened.filter { seen.add(it.id) },
                        hasMore = page.size >= PAGE_SIZE && moved,
                        loadingMore = false,
                    )
                }
            } catch (cancel: CancellationException) {
                write(gen) { it.copy(loadingMore = false) }
                throw cancel
            } catch (e: Exception) {
                // hasMore and failed are left as they were, so the next tileShown retries.
                write(gen) { it.copy(loadingMore = false) }
            }
        }
    }

    /** Walks the whole table; null on any failure. */
    fun allEntries(): List<ScrapbookEntry>? {
        // Blocks the caller for the whole walk. It uses its own bound and has no begin guard.
        try {
            // Keeps the first-seen order and one entry per id.
            val out = LinkedHashMap<String, ScrapbookEntry>()
            var before: Instant? = null
            // Holds the previous page's oldest report. The same value twice in a row ends the
            // walk.
            var repeated: Instant? = null
            while (true) {
                // One missing page discards everything collected so far.
                val page = page(before) ?: return null
                val fresh = page.opened.filter { out.putIfAbsent(it.id, it) == null }
                val oldest = page.oldest
                // A page that opens only entries already seen means the walk is
                // not making progress.
                val stuck = fresh.isEmpty() && page.opened.isNotEmpty()
                // For example, pages of 30, 30 and 12 raw entries take three fetches, and the walk
                // returns after the third.
                if (page.size < PAGE_SIZE || oldest == null ||
                    stuck || oldest == repeated
                ) {
                    return out.values.toList()
                }
                repeated = oldest
                before = oldest.plusSeconds(1)
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            return null
        }
    }

    /** Drops the page, the cursor, and the failed state. */
    fun clear() {
        generation++
        cursor = null
        _state.value = ScrapbookState()
    }

    /**
     * size is the raw fetch count, not the number of opened entries.
     */
    private class Page(val size: Int, val opened: List<ScrapbookEntry>, val oldest: Instant?)

    /**
     * Fetches one page and opens it — returns null when there is no opener or couple state.
     * Only entries of a [ScrapbookEntry.KNOWN_KINDS] kind are opened; the page size and the
     * cursor still come from the unfiltered fetch.
     */
    private fun page(before: Instant?): Page? {
        val opener = opener() ?: return null
        val couple = couple() ?: return null
        val page = fetch(before).entries
        /**
         * Maps both pets' ids to their design names for openScrapbook.
         */
        val names =
            mapOf(
                couple.myPet.id to couple.myPet.design.name,
                couple.theirPet.id to couple.theirPet.design.name,
            )
        val opened = opener.openScrapbook(page.filter { it.kind in ScrapbookEntry.KNOWN_KINDS }, names)
        /**
         * oldest comes from the last fetched entry, including entries of unknown kind. It is null
         * for an empty page.
         */
        return Page(page.size, opened, page.lastOrNull()?.createdAt)
    }

    /**
     * getAndUpdate returns the previous state, so only the caller that found loadingMore false
     * gets true. Any racing second caller gets false.
     */
    private fun begin(): Boolean =
        _state.getAndUpdate { if (it.loadingMore) it else it.copy(loadingMore = true) }.let {
            !it.loadingMore
        }

    private fun write(gen: Int, change: (ScrapbookState) -> ScrapbookState) {
        _state.update { if (gen == generation) change(it) else it }
    }

    companion object {
        /**
         * A page with fewer raw entries than this is treated as the last one.
         */
        const val PAGE_SIZE = 30
        const val NEAR_END = 6
    }
}
