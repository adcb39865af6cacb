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

    private var waitingLink: PairingLink.Parsed? = null
    /**
     * The raw URL is kept because acceptDouble works from the URL, not the parsed form.
     */
    private var waitingDouble: String? = null
    // The wrap carried by the URL of [waitingLink], held alongside it.
    private var waitingWrap: EggWrap = EggWrap.RIBBON

    private var bestieJob: Job? = null
    /**
     * Highest round accepted so far; it and bestieJob are read and written only under bestieLock.
     */
    private var bestieRound = 0L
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

    // Only the newest round's list reaches the widgets; an older pending one is cancelled.
    private fun bestiesListed(list: List<Bond>, round: Long) {
        val widgets = bestieWidgets ?: return
        // Captured now so that a job running after the session epoch changes skips the widget
        // update.
        val sessionEpoch = pairing.sessionEpoch
        // Created lazily so that a stale round can be cancelled before it ever runs.
        val job = viewModelScope.launch(io, CoroutineStart.LAZY) {
            if (pairing.sessionEpoch == sessionEpoch) widgets.showBesties(list, round)
        }
        val newer = synchronized(bestieLock) {
            // For example, if round 3 arrives and then round 2, round 2 is not newer: its job is
            // cancelled and round 3's job keeps going.
            val newer = round > bestieRound
            if (newer) {
                bestieRound = round
                bestieJob?.cancel()
                bestieJob = job
            }
            newer
        }
        // The job is started outside the lock, so the lock is held only for the bookkeeping.
        if (newer) job.start() else job.cancel()
    }

    fun open(url: String) {
        // Held until a session exists and a paired screen is showing.
        val parsed = PairingLink.parse(url) ?: return
        val wrap = EggWrap.ofLink(url)
        if (store.session != null && _state.value.screen in pairedScreens) {
            viewModelScope.launch { openNow(parsed, wrap) }
        } else {
            waitingLink = parsed
            waitingWrap = wrap
        }
    }

    /**
     * Holds a [DoubleLink] like [open] does, and also waits until a couple exists.
     */
    fun openDouble(url: String) {
        // The parse is used only as a validity check; the unparsed URL goes on.
        DoubleLink.parse(url) ?: return
        if (store.session != null && _state.value.screen in pairedScreens &&
            pairing.state.value.couple != null) {
            viewModelScope.launch { acceptDouble(url) }
        } else {
            waitingDouble = url
        }
    }

    internal suspend fun acceptDouble(url: String) {
        // The held URL is cleared first, so runWaitingDouble won't run it again.
        waitingDouble = null
        val result = doubles.accept(url)
        // Only notice results are shown; other results are left to doubles.
        if (result is DoubleResult.Notice) doubles.show(result.notice)
    }

    /**
     * Re-runs the held [DoubleLink] once the same gate as [openDouble] passes.
     */
    private suspend fun runWaitingDouble() {
        val url = waitingDouble ?: return
        if (store.session != null && _state.value.screen in pairedScreens &&
            pairing.state.value.couple != null) {
            acceptDouble(url)
        }
    }

    internal suspend fun openNow(parsed: PairingLink.Parsed, wrap: EggWrap = EggWrap.RIBBON) {
        // Cleared before acting, so openWaitingLink cannot replay a link that is already being
        // handled.
        waitingLink = null
        when (val kind = parsed.kind) {
            is PairingLink.Kind.Invite -> pairing.acceptInvite(kind.code, parsed.link, wrap)
            PairingLink.Kind.Verify -> pairing.verifyPartner(parsed.link)
        }
        // Re-syncs the screen because accepting or verifying may change the bond state.
        syncPairScreen()
    }

    /**
     * Runs the held double link, then the held pairing link once a paired
     * screen is showing.
     */
    private suspend fun openWaitingLink() {
        // The double link is tried first and on its own, whether or not a pairing link is held.
        runWaitingDouble()
        val p = waitingLink ?: return
        // This gate checks the screen only, unlike open, which also requires a session.
        if (_state.value.screen in pairedScreens) {
            openNow(p, waitingWrap)
        }
    }

    /**
     * Moves a paired screen to the screen the current bond state calls for;
     * other screens are left as they are.
     */
    internal fun syncPairScreen() {
        // The target is computed once, outside the update, and applied only if the screen is still
        // a paired one.
        val target = nextBondScreen()
        _state.update { current ->
            if (current.screen in pairedScreens) current.copy(screen = target) else current
        }
    }

    fun createInvite() {
        viewModelScope.launch { pairing.createInvite() }
    }

}
