/*
 * keeps the colour sheet's state in one flow and drives a single save of their pet's recoloured
 * design. open pins the pet id and starting hue, pick changes the hue only locally, and saveNow
 * re-reads the pairing, re-checks every gate, seals the changed design and sends it through a
 * session for the bond captured when the save began. The reply is applied only if no reset
 * happened in between and the bond and couple still match. reset bumps an epoch, so results from
 * older saves are dropped without touching the fresh state.
 */
package com.selmelio.app.pet

import com.selmelio.app.R
import com.selmelio.app.pair.PairingController
import com.selmelio.app.signin.Message
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Hue
import com.selmelio.core.model.toSealedJson
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * recolouring the other soul's pet.
 *
 * the design is changed in one place (its hue), sealed again with the
 * bond key and handed to [com.selmelio.core.api.Api.savePetDesign].
 * the seal is REFUSED if there is no bond key, if their pet changed or
 * is not idle (design unknown or locked), if
 * [PairingController.sealedMayLeave] says no, if the sealed text is too
 * long, or if the bond changed meanwhile; the refusal is shown as a
 * message.
 *
 * @param onSaved called with the coupleId just coloured.
 */
class PetColourViewModel(
    private val api: Api,
    private val pairing: PairingController,
    private val io: CoroutineDispatcher,
    private val onSaved: (coupleId: String) -> Unit = {},
) {
    // only this class writes the sheet state; the ui reads it through [state].
    private val _state = MutableStateFlow(PetColourState())
    val state: StateFlow<PetColourState> = _state.asStateFlow()

    /**
     * bumped the instant a bond begins or ends ([reset]). Each save
     * captures the epoch it started in, and its result only lands while
     * that epoch is still current.
     */
    @Volatile
    private var bondEpoch = 0

    /** open the sheet on their pet as it stands, if its design is known
     *  and it is not locked. */
    fun open(couple: CoupleState) {
        val pet = couple.theirPet
        // an unknown or locked design leaves the sheet closed and the state untouched.
        if (!pet.isDesignKnown || pet.isLocked) return
        _state.value = PetColourState(
            open = true,
            petId = pet.id,
            hue = pet.design.hue,
            original = pet.design.hue,
        )
    }

    /** the quick pick lands in place, locally, until you save; ignored mid-save. */
    fun pick(hue: Hue) {
        // the save seals the hue read when it began, so a pick made mid-save would not be sent.
        if (_state.value.busy) return
        _state.update { it.copy(hue = hue, message = null) }
    }

    /** close the sheet. a no-op mid-save. */
    fun close() {
        if (_state.value.busy) return
        // the default state has open false and no petId, so a later saveNow returns at once.
        _state.value = PetColourState()
    }

    /**
     * forget everything, synchronously, the instant a bond begins or
     * ends: the sheet, the pick, the in-flight flag and any message.
     * [bondEpoch] also invalidates any save already in flight.
     */
    fun reset() {
        // a save that captured epoch 3 now sees 4 after this line, so its result and its errors
        // are dropped instead of overwriting the cleared state.
        bondEpoch++
        _state.value = PetColourState()
    }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    /** fire and forget from the ui scope ([saveNow] re-checks every gate). */
    fun save(scope: CoroutineScope) {
        // the job lives in the caller's scope, so cancelling that scope also cancels the request.
        scope.launch { saveNow() }
    }

    /** apply the pick, or report why we cannot. */
    suspend fun saveNow() {
        val before = _state.value
        // busy stops a second save from overlapping; a closed sheet has nothing to apply.
        if (before.busy || !before.open) return
        // the bond this save belongs to
        val bond = api.bond
        val prepared = pairing.sealingNow()
        // refusals only set a message: busy stays false and the sheet stays open, so the user can
        // try again.
        if (prepared == null) { refuse(R.string.make_blocked_nokey); return }
        val (snapshot, key) = prepared
        val pet = snapshot.theirPet
        // their pet may have changed since the sheet opened
        if (pet.id != before.petId || !pet.isDesignKnown || pet.isLocked) {
            // compared against the id pinned by open, not against whatever pet is current.
            refuse(R.string.game_retry_note); return
        }
        if (!pairing.sealedMayLeave(snapshot)) {
            refuse(R.string.colour_key_check); return
        }
        // only the hue changes; every other part of the design comes from the current snapshot,
        // not from when the sheet opened.
        val updated = pet.design.copy(hue = before.hue)
        val sealed = key.sealText(
            updated.toSealedJson(),
            SealContext.DESIGN,
            snapshot.id,
        )
        // oversized seals are refused rather than sent
        if (sealed.length > 2048) { refuse(R.string.game_retry_note); return }
        // the bond must not have changed since this save started
        if (api.bond != bond) {
            refuse(R.string.game_retry_note)
            return
        }
        // the session uses the captured bond, not whatever api.bond is by the time the request
        // runs.
        val session = api.forBond(bond)
        val epoch = bondEpoch
        // busy is set only after every gate has passed, so a refusal never leaves the sheet stuck
        // busy.
        _state.update { it.copy(busy = true, message = null) }
        try {
            val saved = withContext(io) {
                session.savePetDesign(sealed, updated.gear, true)
            }
            // the reply only still matters on the same bond and the same pair
            if (epoch == bondEpoch && api.bond == bond &&
                pairing.state.value.couple?.id == snapshot.id
            ) {
                // the server's reply replaces local pairing state; the sheet then closes with
                // saved set.
                pairing.applyServer(saved)
                _state.value = PetColourState(saved = true)
                onSaved(snapshot.id)
                return
            }
            // the bond or couple changed without a reset, so only busy is cleared; after a reset
            // the fresh state is left alone.
            if (epoch == bondEpoch) {
                _state.update { it.copy(busy = false) }
            }
        } catch (e: ApiError) {
            if (epoch != bondEpoch) return
            _state.update { it.copy(busy = false, message = problem(e)) }
        } catch (e: IOException) {
            if (epoch != bondEpoch) return
            _state.update { it.copy(busy = false, message = Message.Res(R.string.talk_offline)) }
        }
    }

    private fun refuse(res: Int) = _state.update { it.copy(message = Message.Res(res)) }

    // an ApiError with the offline code shows the same message as an IOException; any other error
    // shows its own text.
    private fun problem(e: ApiError): Message =
        if (e.code == ApiError.offline.code) Message.Res(R.string.talk_offline)
        else Message.Text(e.message)
}
