/*
 * Runs the egg's tap sequence locally: the first tap unwraps, the next taps add cracks, and the
 * third crack makes one hatch call on the io dispatcher. The server's reply goes through the
 * pairing controller. A hatched pet is published in the state flow and the host is told through
 * the callback. A failure rolls back one crack so the next tap retries.
 */
package com.selmelio.app.pet

import com.selmelio.app.R
import com.selmelio.app.pair.PairingController
import com.selmelio.app.signin.Message
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.model.PetPhase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Owns the egg-hatching mechanic: a local tap sequence that ends with a
 * single [Api.hatchPet] call.
 *
 * It does not navigate: when the crack is done the ViewModel flips `revealed`
 * and hands off to the host through [onMeeting].
 */
class HatchViewModel(
    private val api: Api,
    private val pairing: PairingController,
    private val io: CoroutineDispatcher,
    /** True at the last tap's hand-off, false from [sayHi]. */
    private val onMeeting: (sayHi: Boolean) -> Unit,
) {
    private val _state = MutableStateFlow(HatchState())
    val state: StateFlow<HatchState> = _state.asStateFlow()

    /** Advance the egg one step in [scope]. */
    fun tap(scope: CoroutineScope) {
        scope.launch {
            tapNow()
        }
    }

    /**
     * Advance the egg one step: unwrap, then crack, and on the last crack call
     * the server's hatch.
     */
    suspend fun tapNow() {
        val s = _state.value
        // The busy check keeps a second hatch call from starting while one is in flight, and
        // revealed turns every later tap into a no-op.
        if (s.revealed || s.busy) return
        if (s.wrapped) {
            _state.update { it.copy(wrapped = false, message = null) }
            return
        }
        if (s.cracks >= MAX_CRACKS) return

        val newCracks = s.cracks + 1
        // With cracks at 0 or 1, the tap only records the new count. From 2, newCracks becomes 3
        // and the tap goes on to the hatch call.
        if (newCracks < MAX_CRACKS) {
            _state.update { it.copy(cracks = newCracks, message = null) }
            return
        }

        // The last tap: call the server's hatch.
        _state.update { it.copy(cracks = newCracks, busy = true, message = null) }
        try {
            val couple = withContext(io) { api.hatchPet() }
            // The reply counts as a success only if the pairing controller returns a result whose
            // own pet is in the HATCHED phase. A null result, a null pet or any other phase shows
            // the generic hatch error.
            val pet = pairing.applyServer(couple)?.myPet
            if (pet?.phase == PetPhase.HATCHED) {
                _state.update { it.copy(busy = false, revealed = true, pet = pet) }
                onMeeting(true)
            } else {
                failed(Message.Res(R.string.hatch_error))
            }
        } catch (e: ApiError) {
            // Only ApiError is caught. Its message is shown as literal text.
            failed(Message.Text(e.message))
        }
    }

    /** The hatch call failed: step back to the crack before the last so the tap can be retried. */
    private fun failed(message: Message) {
        // Setting cracks to MAX_CRACKS - 1 (2) means the next tap computes 3 again and repeats the
        // hatch call.
        _state.update {
            it.copy(cracks = MAX_CRACKS - 1, busy = false, message = message)
        }
    }

    /** Dismiss the inline hatch error. */
    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    /** Hands the host back with `false` and resets the egg. */
    fun sayHi() {
        onMeeting(false)
        // Replacing the whole state brings back the wrapped egg with no pet and no message.
        _state.value = HatchState()
    }

    companion object {
        /** The cracks it takes to hatch. */
        const val MAX_CRACKS = 3
    }
}
