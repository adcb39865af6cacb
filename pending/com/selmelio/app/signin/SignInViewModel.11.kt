package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.live.LiveController
import com.selmelio.app.pair.BondChoiceStore
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.push.FcmRegistrar
import com.selmelio.app.visit.VisitViewModel
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.MePatch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the steps that follow a started session: it checks the signed-in user and this device's key
 * on the server, refreshes pairing and bond data, and then picks the next screen.
 */
class SignInViewModel(
    private val api: Api,
    private val store: SecretStore,
    private val names: NameStore,
    private val timeZone: () -> String,
    private val bondChoices: BondChoiceStore,
    val pairing: PairingController,
    val keys: KeyTakeover,
    private val live: LiveController,
    val bonds: BondController,
    private val draftMaker: MakePetViewModel,
    private val visit: VisitViewModel,
    private val push: FcmRegistrar? = null,
    private val pushToken: suspend () -> String? = { null },
    private val loadBonds: Boolean = false,
    private val syncDoubles: Boolean = false,
    private val io: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {
    private class BondTap(val id: String)

    // Holds the account last seen by afterSession; it changes only when the server reports a
    // different user id, and that change triggers a draft reload.
    internal var userId: String? = null
        private set

    private val _state = MutableStateFlow(SignInState())

    private suspend fun afterSession() {
        // Read before any suspending call, so markMeAnswered gets the epoch from when this pass
        // began.
        val sessionEpoch = pairing.sessionEpoch

        // Who is this person, and does the server hold this device's key?
        val (me, moveTo) = withContext(io) {
            val identity = store.identity()
            var screen: Screen? = null
            // Retries only once, and only when a header bond is set and the error is a 404 with
            // code not_found; any other error, or a second failure, leaves the function.
            val response = try {
                api.me()
            } catch (e: ApiError) {
                // A chosen header bond the server no longer finds: forget that choice and ask again.
                if (bonds.headerBond == null || e.status != 404 || e.code != "not_found") throw e
                // If userId is still null, the saved choice is left alone but the request is still
                // retried.
                userId?.let { bondChoices.choose(it, null) }
                api.me()
            }
            val publicKey = response.user.publicKey
            // A null key publishes this device's key, a matching key does nothing, and any other
            // key starts the key move and sets screen to MoveKeys.
            if (publicKey == null) {
                // No key on the server yet: publish this device's.
                api.updateMe(MePatch(identity.publicKeyText, timeZone()))
            } else if (publicKey != identity.publicKeyText) {
                // The server holds another key: hand over to the key move.
                keys.begin(publicKey)
                screen = Screen.MoveKeys
            }
            response to screen
        }

        pairing.markMeAnswered(sessionEpoch)

        // A different account: reload the pet draft for it.
        if (userId != me.user.id) {
            userId = me.user.id
            draftMaker.load()
        }

        refreshDraftState()
        // While a key move is pending, invite, couple, bond and pending-pairing refreshes are all
        // skipped.
        if (moveTo == null) {
            pairing.invite = me.invite
            withContext(io) { pairing.refreshWith(me.couple) }
            pairing.checkPending()
            if (loadBonds) bonds.load()
            val wasTap = chooseTappedBond()
            // A refresh runs only when chooseTappedBond returned false and a header bond exists.
            if (!wasTap && bonds.headerBond != null) {
                pairing.refresh()
                reloadBondStores()
            }
        }

        // A pending key move wins; otherwise a blank or null name leads to AskName.
        val screen = if (moveTo == null) {
            keys.finish()
            val name = names.name
            if (!name.isNullOrBlank()) nextBondScreen() else Screen.AskName
        } else {
            moveTo
        }

        _state.update {
            it.copy(screen = screen, connecting = false, error = null, busy = false, sending = false)
        }
        live.sync()
        visit.flushNow()
        if (moveTo == null && syncDoubles) {
            // Launched without waiting, so the screen change above is not held up by it.
            viewModelScope.launch(io) { doubles.sync() }
        }
        openWaitingLink()
        viewModelScope.launch(io) {
            // Runs in the background; a null token or a null push registrar means nothing is
            // offered.
            val token = pushToken()
            if (token != null) push?.offer(token)
        }
    }
}
