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

}
