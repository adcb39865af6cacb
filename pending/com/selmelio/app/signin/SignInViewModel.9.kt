package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.home.Tab
import com.selmelio.app.me.showsDoubles
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.PairingController
import com.selmelio.app.push.PushMapper
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns sign-in and pairing. Views call functions and observe the state:
 * the screens send intents, this decides.
 *
 * @param io Where background work such as the doubles refresh runs.
 */
class SignInViewModel(
    private val store: SecretStore,
    private val names: NameStore,
    private val io: CoroutineDispatcher,
    val pairing: PairingController,
    val bonds: BondController,
) : ViewModel() {
    /**
     * Seeded from the secret store; a missing name starts as an empty display name.
     */
    private val _state = MutableStateFlow(
        SignInState(displayName = store.name ?: "", dashCode = store.dashCode),
    )

    /** The id of the signed-in user. */
    private var userId: String? = null

    private var email: String? = null
    /**
     * Taken by openWaitingLink once saveName has a name and the screen is not MoveKeys.
     */
    private var waitingLink: PairingLink.Parsed? = null // kept while the name is asked for

    /**
     * Read only by refreshDoublesForTap to tell showsDoubles whether the open bond is the partner
     * bond.
     */
    private val openBondKind: StateFlow<Bond.Kind?>

    private val _tab = MutableStateFlow<Tab?>(null)
    /**
     * Holds the tab a push asked for until the host calls tabShown.
     */
    val requestedTab: StateFlow<Tab?> = _tab
    private val _event = MutableStateFlow<String?>(null)
    val requestedEvent: StateFlow<String?> = _event

    /**
     * The pending tap; chooseTappedBond takes it with getAndSet under switchLock, so at most one
     * coroutine acts on a given tap.
     */
    private val bondTap = AtomicReference<BondTap?>(null)
    private val switchLock = Mutex()
    /**
     * Parent of every tap coroutine, so dropTaps can cancel them all without touching other
     * viewModelScope work.
     */
    private val tapWork: CompletableJob = SupervisorJob()

    val letterRoute: StateFlow<LetterRoute>

}
