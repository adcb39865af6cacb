/*
 * Unwrapped ids are recorded in a shared store as seen and as pending, and the pending ones are
 * then delivered one by one through the api function on a coroutine launched on the io dispatcher.
 * unwrap adds ids and starts a drain. flush runs one drain pass at a time. attach makes lifecycle
 * start and resume events call flush. The store is the only channel between callers and the
 * running pass, so ids added mid-pass are still picked up.
 */
package com.selmelio.app.home

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selmelio.app.visit.isRetryable
import com.selmelio.core.api.ApiError
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Client-side adventure-seen unwrap syncer. Each unwrap is recorded in
 * [AdventureSeenStore] as seen and as pending; pending unwraps are sent
 * on [flush], which also runs whenever the attached lifecycle starts or
 * resumes.
 */
class AdventureSeenSync(
    private val api: (String) -> Unit,
    private val store: AdventureSeenStore,
    private val signedIn: () -> Boolean,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    private var attached: Pair<Lifecycle, DefaultLifecycleObserver>? = null
    /**
     * Set by whichever caller wins the compareAndSet and cleared in the finally block, so an
     * exception or cancellation inside the pass cannot block later flushes.
     */
    private val delivering = AtomicBoolean(false)

    /**
     * Record an unwrap and immediately attempt delivery. If it cannot be
     * sent now it stays pending for the next flush.
     */
    fun unwrap(id: String) {
        store.add(id)
        store.addPending(id)
        flush()
    }

    /**
     * Send every pending unwrap, each at most once per pass. Overlapping
     * calls coalesce behind [delivering], and the pending set is read
     * again after each send. A retryable error or a 401 ends the pass and
     * keeps the id pending; any other API error drops it.
     */
    fun flush() {
        // These cheap checks run before the flag is claimed, so an early return leaves nothing to
        // reset.
        if (!signedIn() || store.pending().isEmpty()) return
        if (!delivering.compareAndSet(false, true)) return
        scope.launch(io) {
            val attempted = HashSet<String>()
            var drained = false
            try {
                while (signedIn()) {
                    // Re-reading pending each round picks up ids added while a send was in flight;
                    // the attempted set stops a kept-pending id from being retried forever within
                    // one pass.
                    val id = store.pending().firstOrNull { it !in attempted }
                    if (id == null) {
                        drained = true
                        break
                    }
                    attempted.add(id)
                    try {
                        api(id)
                    } catch (e: ApiError) {
                        // Any other ApiError falls through to removePending, so that id is dropped
                        // without being retried.
                        if (e.isRetryable() || e.status == 401) break
                    } catch (e: Exception) {
                        // Exceptions that are not an ApiError also end the pass and leave the id
                        // pending.
                        break
                    }
                    // If sign-in was lost during the call, the id is left pending rather than
                    // cleared.
                    if (!signedIn()) break
                    store.removePending(id)
                }
            } finally {
                delivering.set(false)
                // Ids added after the last read of pending would otherwise wait for the next trigger.
                if (drained && store.pending().any { it !in attempted }) flush()
            }
        }
    }

    /** Drops every pending unwrap. */
    fun clearPending() = store.clearPending()

    /**
     * Idempotent trigger wiring: flush on start and on resume. A second
     * call does nothing.
     */
    fun attach(lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle) {
        // attached is only read here, so it acts purely as the once-only guard.
        if (attached != null) return
        val observer =
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = flush()

                override fun onResume(owner: LifecycleOwner) = flush()
            }
        attached = lifecycle to observer
        lifecycle.addObserver(observer)
    }
}
