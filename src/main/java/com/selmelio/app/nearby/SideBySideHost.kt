/*
 * Feeds the side-by-side controller a fresh posture whenever pairing state, the persisted toggle
 * or the foreground flag changes, and calls a callback for each new status instant. The init block
 * combines the three flows and calls refresh on every emission, so refresh runs once at launch and
 * again on each change. setEnabled and setForeground also call refresh directly, so the controller
 * can receive the same posture twice for one change. attach ties the foreground flag to a
 * lifecycle's start and stop.
 */
package com.selmelio.app.nearby

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pair.Verification
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The side-by-side cuddle's lifecycle driver. It re-asks the controller (a) when pairing changes,
 * (b) when the user toggles the feature, (c) when the app moves to/from the foreground.
 *
 * It also carries **`noticed`** — each new, non-null `last` instant from the controller's status.
 */
class SideBySideHost(
    val controller: SideBySideController,
    store: SideBySideStore,
    private val pairing: PairingController,
    scope: CoroutineScope,
    /** Invoked for every event on [noticed]. */
    private val onNoticed: () -> Unit = {},
) {
    val store: SideBySideStore = store

    /** The partner gate for a couple id; accepts every couple by default. */
    var partnerCouple: (String) -> Boolean = { true }

    // Seeded from the store so the toggle survives restarts; setEnabled keeps the store and this
    // flow in step.
    private val _enabled = MutableStateFlow(store.enabled)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    // True while the app is in the foreground; flipped through [setForeground].
    private val foreground = MutableStateFlow(false)

    init {
        // Re-derive whenever pairing, the toggle or the foreground flag changes.
        scope.launch {
            // All three are StateFlows, so combine emits at once. The values are ignored because
            // refresh reads current state itself.
            combine(pairing.state, _enabled, foreground) { _, _, _ -> Unit }.collect { refresh() }
        }
        // Because noticed drops repeats, a status update that keeps the same last instant does not
        // call onNoticed.
        scope.launch { noticed.collect { onNoticed() } }
    }

    /** The controller's `last` instants, without nulls and repeats. */
    val noticed: Flow<Instant>
        get() = controller.status.map { it.last }.filterNotNull().distinctUntilChanged()

    val status: StateFlow<SideBySideStatus>
        get() = controller.status

    /** Re-derive posture from current state and hand it to the controller. */
    fun refresh() {
        val s = pairing.state.value
        val peer = s.couple
        // A mismatched verification hands no key to the controller.
        val key = if (s.verification == Verification.Mismatch) null else pairing.currentKey()
        // A couple the partner gate rejects is passed as null, the same as having no couple.
        val coupleId = peer?.id?.takeIf { partnerCouple(it) }
        // False when there is no couple.
        val isPractice = peer?.practice == true
        controller.update(key, coupleId, isPractice, _enabled.value, foreground.value)
    }

    // The store is written before the flow, so the value is already saved when the combine
    // collector's refresh runs.
    fun setEnabled(on: Boolean) {
        store.enabled = on
        _enabled.value = on
        refresh()
    }

    /** Sets the foreground flag; [attach] wires it from a lifecycle's start/stop. */
    fun setForeground(on: Boolean) {
        foreground.value = on
        refresh()
    }

    /** Stops the controller. */
    fun stop() = controller.stop()

    // The lifecycle and observer once attached; attaching happens only once.
    private var attached: Pair<Lifecycle, DefaultLifecycleObserver>? = null

    fun attach(lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle) {
        // A later call returns here even if it passes a different lifecycle, so only the first
        // lifecycle drives the foreground flag.
        if (attached != null) return
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = setForeground(true)
            override fun onStop(owner: LifecycleOwner) = setForeground(false)
        }
        attached = lifecycle to observer
        lifecycle.addObserver(observer)
    }

}
