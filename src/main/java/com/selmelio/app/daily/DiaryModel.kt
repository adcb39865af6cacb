/*
 * Bridges a core DiaryStore to flows that the UI can collect. The store is built with a callback
 * that writes every DiaryUi it produces into state. Its sync, foreground and reload work is
 * launched on the io dispatcher inside the given scope. The showing flag lives only here.
 */
package com.selmelio.app.daily

import com.selmelio.core.DiaryStore
import com.selmelio.core.DiaryUi
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The diary tab's state. Delegates to the core [DiaryStore] and owns what
 * belongs in the app alone: the open/closed flag and the open's telemetry.
 * Closing is pure UI.
 */
class DiaryModel(
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val count: (String) -> Unit = {},
    private val practice: () -> Boolean = { false },
    build: (((DiaryUi) -> Unit) -> DiaryStore),
) {
    // Holds a default DiaryUi until the store publishes its first value.
    private val _state = MutableStateFlow(DiaryUi())
    val state: StateFlow<DiaryUi> = _state

    private val _showing = MutableStateFlow(false)
    val showing: StateFlow<Boolean> = _showing

    // Must stay below _state, since property initializers run in order and build may call the
    // callback at once.
    private val store: DiaryStore = build { _state.value = it }

    // Fire-and-forget: the call returns at once, and the result reaches state through the store's
    // callback.
    fun sync(couple: CoupleState) { scope.launch(io) { store.sync(couple) } }
    fun foreground() { scope.launch(io) { store.foreground() } }

    /** Re-fetches the diary on the io dispatcher. */
    fun reload() { scope.launch(io) { store.reload() } }

    /** Shows the diary if it isn't showing yet, counts the open (`diary_open`)
     *  unless [practice] is on, then reloads. */
    fun open() {
        // Opening while already showing neither counts nor reloads again.
        if (_showing.value) return
        _showing.value = true
        if (!practice()) count("diary_open")
        reload()
    }

    fun close() { _showing.value = false }

    // Unlike close, this also resets the store, and it runs on the caller's thread, not on io.
    fun reset() { _showing.value = false; store.reset() }
}
