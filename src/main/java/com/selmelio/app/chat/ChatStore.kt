/*
 * Keeps a chat's newest-first event history in a StateFlow, filled by paged fetches on the io
 * dispatcher and by live events, and tracks locally sent notes until they are delivered. A load
 * first claims the single isLoading gate through begin(), then captures the clears counter, and
 * writes its result through updateIfKept, so a clear() in between discards that result. Live
 * events and deliveries go through merge() and delivered(), which union into history, drop
 * matching pending entries and prune. Every event passes openForChat before it is stored, and
 * union keeps ids unique and sorted by createdAt.
 */
package com.selmelio.app.chat

import com.selmelio.core.api.ApiError
import com.selmelio.core.model.EventPage
import com.selmelio.core.model.GestureEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Chat store: pagination, merge, pending entries and dedupe over an
 * injectable fetch.
 *
 * Invariants:
 *  - newest-first history, deduped by id (see union)
 *  - pending entries the outbox no longer holds are pruned (see prune)
 *  - pagination stops when a page comes back short
 *  - a 404 on loadOlder degrades to "no more" rather than an error
 *
 * Concurrency: a clear() bumps [clears]; every in-flight load captures the
 * count when it starts and CAS-retries its state update, but only while the
 * count is unchanged.
 */
class ChatStore(
    private val fetch: (before: String?) -> EventPage,
    /** Opens a sealed event; null drops the ciphertext. */
    private val open: (GestureEvent) -> GestureEvent?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    /**
     * Every change goes through update or getAndUpdate, so fetch coroutines and live collectors
     * retry instead of overwriting each other; only clear() assigns the value directly.
     */
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    /** Current pending outbox ids: prune() drops entries the outbox no longer
     * holds. Null disables pruning. */
    var outboxIds: (() -> Set<String>)? = null

    /** Bumped by clear(): in-flight fetch results tagged with an older value
     *  must not write state. */
    private val clears = AtomicInteger()


    /** Keeps only the pending entries whose ids the outbox still holds. */
    private fun prune(s: ChatState): ChatState {
        // With no outbox supplier the state comes back unchanged, so pruning is opt-in.
        val ids = outboxIds?.invoke() ?: return s
        // Returning the same instance when nothing would be removed avoids emitting a needless
        // copy.
        if (s.pending.all { it.id in ids }) return s
        return s.copy(pending = s.pending.filter { it.id in ids })
    }

    // ---- API ----

    fun loadNewest() {
        // If another load holds the gate, this call does nothing and the running load's result
        // stands.
        if (!begin()) return
        // Captured after the gate is claimed; a clear() after this point makes every updateIfKept
        // below skip.
        val at = clears.get()
        scope.launch(io) {
            try {
                // fetch runs blocking on io, and a null cursor asks for the newest page; events
                // are opened before the state lambda, which may be retried.
                val page = fetch(null).events.map { openForChat(it) }
                updateIfKept(at) { s ->
                    val ids = s.history.mapTo(HashSet()) { it.id }
                    // Example: with ids {a,b} loaded, page [b,c] overlaps and is unioned; page
                    // [x,y] replaces history and re-enables loadOlder, because the gap between
                    // them is unknown.
                    var next = when {
                        // Overlaps loaded history: union with it.
                        page.any { it.id in ids } -> s.copy(history = union(page, s.history))
                        // Disjoint from loaded history: replace it and keep
                        // "load older" available.
                        s.history.isNotEmpty() -> s.copy(
                            history = union(page, emptyList()),
                            canLoadMore = true,
                        )
                        else -> s.copy(history = union(page, s.history))
                    }
                    // On the first newest page, a short page means the whole
                    // log is in hand.
                    if (!s.loadedNewest) next = next.copy(canLoadMore = page.size >= 50)
                    // prune runs last, so pending entries the outbox has released vanish in the
                    // same emission that ends loading.
                    prune(next.copy(isLoading = false, error = false, loadedNewest = true))
                }
            } catch (e: CancellationException) {
                // Clear the load flag, then re-throw so structured
                // concurrency still sees the cancellation.
                updateIfKept(at) { s -> s.copy(isLoading = false) }
                // The flag reset only applies if no clear() intervened.
                throw e
            } catch (e: Exception) {
                // Leave history untouched: a failed refresh must not blank
                // what the user is reading.
                updateIfKept(at) { s -> s.copy(isLoading = false, error = true) }
            }
        }
    }

    fun loadOlder() {
        val current = _state.value
        // History is newest first, so its last entry is the paging cursor; an empty history or
        // canLoadMore false both give null.
        val oldest = if (current.canLoadMore) current.history.lastOrNull() else null
        // begin() is tried only once a cursor exists, so a call with nothing to load never sets
        // isLoading.
        if (oldest == null || !begin()) return
        val at = clears.get()
        scope.launch(io) {
            try {
                // Example: a full 50-event page keeps canLoadMore true; a 12-event page sets it
                // false.
                val page = fetch(oldest.id).events.map { openForChat(it) }
                updateIfKept(at) { s ->
                    // Union, not append: history may have changed while this
                    // request was in flight.
                    s.copy(
                        history = union(s.history, page),
                        canLoadMore = page.size >= 50,
                        isLoading = false, error = false,
                    )
                }
            } catch (e: CancellationException) {
                // Clear the load flag, then re-throw so structured
                // concurrency still sees the cancellation.
                updateIfKept(at) { s -> s.copy(isLoading = false) }
                throw e
            } catch (e: ApiError) {
                // A 404 degrades to "no more" instead of an error state.
                updateIfKept(at) { s ->
                    if (e.status == 404) s.copy(
                        isLoading = false, canLoadMore = false,
                    )
                    else s.copy(isLoading = false, error = true)
                }
            } catch (e: Exception) {
                // History is left as it is; only the flags change.
                updateIfKept(at) { s -> s.copy(isLoading = false, error = true) }
            }
        }
    }

    /** CAS-apply [change] unless a clear() landed since the load began. */
    private inline fun updateIfKept(at: Int, change: (ChatState) -> ChatState) =
        _state.update { s -> if (at == clears.get()) change(s) else s }

    // ---- Pending / live ----

    /** A live event: open it, splice it into history and drop the pending
     * entry aliased to it, all in one update. */
    fun merge(live: GestureEvent) {
        // Opened outside update because the update lambda may run more than once.
        val e = openForChat(live)
        _state.update { s ->
            val outboxId = s.aliases[e.id]
            val history = union(s.history, listOf(e))
            val pending = if (outboxId == null) s.pending
                else s.pending.filterNot { it.id == outboxId }
            prune(s.copy(history = history, pending = pending))
        }
    }

    /**
     * Appends at the end, so pending keeps insertion order.
     */
    fun addPending(note: PendingNote) = _state.update { s ->
        s.copy(pending = s.pending + note)
    }

    /** Flags the pending entries with the given ids as waiting. */
    fun markWaiting(ids: Set<String>) = _state.update { s ->
        s.copy(pending = s.pending.map {
            // Entries already waiting keep their instance.
            if (it.id in ids && !it.waiting) it.copy(waiting = true) else it
        })
    }

    /** Pending -> delivered in ONE update: the pending entry is dropped, the
     * event joins history, its id is aliased to the outbox id, and this
     * device's photo and voice bytes are kept under the event's keys. */
    fun delivered(outboxId: String, event: GestureEvent, photo: ByteArray? = null) {
        // Opened before update for the same retry reason as in merge.
        val e = openForChat(event)
        _state.update { s ->
            val note = s.pending.find { it.id == outboxId }
            // An explicit photo argument takes precedence over the one held on the pending note.
            val shownPhoto = photo ?: note?.photo
            val key = e.photoKey
            val voiceKey = e.voiceKey
            val sealedVoice = note?.voice
            val pending = s.pending.filterNot { it.id == outboxId }
            val history = union(s.history, listOf(e))
            // Bounded: only the newest ALIAS_CAP aliases are kept.
            var aliases = s.aliases + (e.id to outboxId)
            // Map plus keeps insertion order, so with 201 entries drop(1) removes the oldest alias
            // and keeps 200.
            if (aliases.size > ALIAS_CAP) {
                aliases = aliases.entries.drop(aliases.size - ALIAS_CAP)
                    .associate { it.key to it.value }
            }
            // Local bytes are stored only when both the bytes and the event's key are non-null.
            s.copy(history = history, pending = pending, aliases = aliases,
                localPhotos = if (shownPhoto != null && key != null)
                    s.localPhotos + (key to shownPhoto) else s.localPhotos,
                localVoices = if (sealedVoice != null && voiceKey != null)
                    s.localVoices + (voiceKey to sealedVoice)
                else s.localVoices)
        }
    }

    /** Drops the given pending entries, then reloads the newest page. */
    fun dropPending(ids: Set<String>) {
        // An empty set returns early, so no reload is triggered.
        if (ids.isEmpty()) return
        _state.update { s ->
            s.copy(pending = s.pending.filterNot { it.id in ids })
        }
        // If a load is already in flight, begin() refuses and this reload does not happen.
        loadNewest()
    }

    /**
     * Unlike dropPending, removal here triggers no reload.
     */
    fun forget(id: String) = _state.update { s ->
        s.copy(pending = s.pending.filterNot { it.id == id })
    }

    /** Merges every event from [live] as it arrives. */
    fun attach(live: SharedFlow<GestureEvent>) {
        // Each call starts its own collector tied to scope; union keeps repeated merges of one
        // event from duplicating it in history.
        scope.launch(io) { live.collect { merge(it) } }
    }

    /** Resets to an empty state; any fetch still in flight is fenced out by
     * the bump of [clears]. */
    fun clear() {
        // Bumped before the reset, so any load whose update runs after this point sees a changed
        // count and writes nothing.
        clears.incrementAndGet()
        // A fenced-out load never resets isLoading itself, so the gate's state comes from this
        // fresh ChatState.
        _state.value = ChatState()
    }

    // ---- Internals ----

    /** Claims the single fetch gate atomically. False = a load is already in
     * flight. */
    private fun begin(): Boolean =
        _state.getAndUpdate { s ->
            if (s.isLoading) s else s.copy(isLoading = true)
        }.isLoading.not()

    /** Opens a sealed event; if it cannot be opened, the ciphertext is dropped
     * and the event is marked locked. */
    private fun openForChat(e: GestureEvent): GestureEvent = when {
        // Unsealed events pass through untouched.
        e.sealedText == null -> e
        else -> open(e) ?: e.copy(sealedText = null, isTextLocked = true)
    }

    /** Deduped by id (first occurrence wins), newest first. */
    private fun union(a: List<GestureEvent>, b: List<GestureEvent>): List<GestureEvent> {
        // ids.add returns false for a repeat, so the argument order chooses which copy survives:
        // loadOlder keeps current history's copies, merge and delivered keep existing ones, the
        // stable sort keeps ties in concatenation order.
        val ids = HashSet<String>()
        return (a + b).filter { ids.add(it.id) }.sortedByDescending { it.createdAt }
    }

    /**
     * ALIAS_CAP bounds the aliases map in delivered().
     */
    private companion object {
        /** Bounded so a long-lived session cannot grow aliases without limit. */
        const val ALIAS_CAP = 200
    }
}
