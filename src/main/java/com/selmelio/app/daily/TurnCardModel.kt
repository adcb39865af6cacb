/*
 * Wraps a TurnStore built from a callback that pushes each new TurnUi into a StateFlow for the
 * card to observe. User actions are forwarded to the store as coroutines on the io dispatcher in
 * the given scope. Only reset and dismissNotice call the store on the caller's thread. takeDoodle
 * also checks the day and switches to main before reporting back.
 */
package com.selmelio.app.daily

import com.selmelio.core.TurnStore
import com.selmelio.core.TurnUi
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Doodle
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Glue around [TurnStore]: it owns the [TurnUi] snapshot the card reads and runs the
 * store's calls on [io].
 */
class TurnCardModel(
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val main: CoroutineDispatcher = Dispatchers.Main,
    build: ((TurnUi) -> Unit) -> TurnStore,
) {
    private val _state = MutableStateFlow(TurnUi())
    val state: StateFlow<TurnUi> = _state

    /**
     * _state is declared first, so it already exists if build calls the callback during
     * construction.
     */
    private val store: TurnStore = build { _state.value = it }

    /** days already announced as locked */
    val announcedLocked: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    fun sync(couple: CoupleState) {
        scope.launch(io) { store.sync(couple) }
    }

    fun reset() { announcedLocked.clear(); store.reset() }

    fun refresh() {
        scope.launch(io) { store.refresh() }
    }

    fun takeWord(text: String) {
        scope.launch(io) { store.takeWord(text) }
    }

    fun finishDare() {
        scope.launch(io) { store.finishDare() }
    }

    /**
     * Hands a doodle to the store on [io]. [onLanded] runs on [main] with whether the write
     * landed, and only while the day that was on screen when this was called is still today
     * and the write landed or an entry of mine is there.
     */
    fun takeDoodle(doodle: Doodle, onLanded: (landed: Boolean) -> Unit) {
        // The day is captured on the caller's thread before launching, so a null day here means
        // onLanded is never called.
        val day = store.state.today?.day
        scope.launch(io) {
            val landed = store.takeDoodle(doodle)
            // read the state after the write, so a day that changed meanwhile is skipped
            val final = store.state
            // For example, if the write failed but today already holds my entry, onLanded still
            // runs, with false.
            if (day != null && final.today?.day == day && (landed || final.today?.mine != null)) {
                withContext(main) {
                    // the day may have moved on while switching to main
                    if (store.state.today?.day == day) {
                        store.dismissNotice()
                        onLanded(landed)
                    }
                }
            }
        }
    }

    fun dismissNotice() {
        store.dismissNotice()
    }
}
