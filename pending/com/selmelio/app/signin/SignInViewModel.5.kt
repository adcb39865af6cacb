/*
 * Routes incoming pairing and double links into pairing actions, holding each link until its gate
 * passes: a session exists and a paired screen is showing, plus a couple for doubles. It builds
 * the hatch, visit and doubles child view models, whose callbacks feed back into pairing state and
 * re-sync the screen through syncPairScreen. Bestie lists sent to widgets are ordered by a round
 * counter, so only the newest round is shown.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.DoubleResult
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pet.HatchViewModel
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.OutboxEntry
import com.selmelio.app.visit.VisitViewModel
import com.selmelio.app.widget.AndroidWidgets
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.ofLink
import com.selmelio.core.crypto.DoubleLink
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.rules.PendingGesture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SignInViewModel(
    val pairing: PairingController,
    private val bonds: BondController,
    private val store: SecretStore,
    private val outboxFile: Outbox,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val bestieWidgets: AndroidWidgets? = null,
) : ViewModel() {

    /**
     * Screen state read by every link gate and rewritten only by syncPairScreen here.
     */
    private val _state = MutableStateFlow(SignInState())

    // The wrap carried by the URL of [waitingLink], held alongside it.
    private var waitingWrap: EggWrap = EggWrap.RIBBON

    private val bestieLock = Any()
    private var meeting = false

    /**
     * The hatch reports its meeting flag, and the pair screen is re-synced each time.
     */
    val hatch = HatchViewModel(pairing, io) { meeting ->
        this.meeting = meeting
        syncPairScreen()
    }

    // Settles and expiries of queued gestures are reported back here; it is
    // handed the ids already in the outbox.
    val visit = VisitViewModel(
        coupleId = { pairing.state.value.couple?.id },
        onSettled = { e: OutboxEntry, r: GestureResponse ->
            visit.settled(e.id)
            if (e.bondId == bonds.headerBond) pairing.applyServer(r.couple)
        },
        onExpired = { expired() },
        onQueued = { it: PendingGesture -> visit.queued(it) },
        onDropped = { it: OutboxEntry -> visit.settled(it.id) },
        bondId = { bonds.headerBond },
        knownIds = { outboxFile.load().map { it.id }.toSet() },
    )

    /**
     * The transport is fixed at construction and is null if no session existed then.
     */
    val doubles = DoubleController(
        transport = store.session?.let { DoublePairTransport(client = it.client) },
        snackbar = _state::reportNotice,
        bestieCount = visit::bestieCount,
    )

}
