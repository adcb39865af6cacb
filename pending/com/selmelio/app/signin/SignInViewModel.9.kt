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

    /** Bumped by every tap, so a late bond choice can tell that it is stale. */
    private var tapSerial = 0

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

    /**
     * A null id means the tap asks for the partner bond.
     */
    private class BondTap(val id: String?)

    fun saveName(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        names.name = clean
        // The screen is set first because the launched block checks it: if nextBondScreen gives
        // MoveKeys, the waiting link is not opened.
        _state.update { it.copy(screen = nextBondScreen()) }
        // With a couple or a link waiting, refresh and open the link,
        // unless the keys still have to be moved first.
        if (waitingLink != null || pairing.state.value.couple != null) {
            viewModelScope.launch {
                // With a couple, the refresh finishes before the link is opened.
                if (pairing.state.value.couple != null) refreshNow()
                if (_state.value.screen != Screen.MoveKeys) {
                    openWaitingLink()
                }
            }
        }
    }

    fun wrongEmail() {
        email = null
        _state.update { it.copy(screen = Screen.EmailEntry, email = null, error = "") }
    }

    /** Clears the requested event once the host has shown it. */
    fun eventShown() {
        _event.value = null
    }

    /**
     * Bumping tapSerial makes the finish step of any tap still running return early, even if it
     * reaches its finally block before cancellation.
     */
    private fun dropTaps() {
        pairing.endSession()
        bondTap.set(null)
        tapSerial += 1
        tapWork.cancelChildren()
    }

    /** Selects the bond a tapped push asked for; true when it switched bonds. */
    private suspend fun chooseTappedBond(): Boolean {
        // Cheap check without the lock; the real claim happens at getAndSet below.
        if (bondTap.get() == null) return false
        return switchLock.withLock {
            // Loads the bond list when it is empty so the target lookup below has data.
            if (bonds.state.value.bonds.isEmpty()) bonds.load()
            val tap = bondTap.getAndSet(null) ?: return@withLock false
            val list = bonds.state.value.bonds
            val partnerId = list.firstOrNull { it.kind == Bond.Kind.PARTNER }?.id
            val target = tap.id
            if (target != null && target != partnerId) {
                // An unknown target, or one already shown as headerBond, changes nothing. For
                // example, target "b2" with headerBond "b2" returns false.
                if (list.none { it.id == target } || bonds.headerBond == target) return@withLock false
                dropBondDrafts()
                bonds.select(target)
                return@withLock true
            }
            // A null target, or one equal to the partner id, switches to the partner only when
            // headerBond is set and a partner bond exists.
            if (bonds.headerBond == null || partnerId == null) return@withLock false
            dropBondDrafts()
            bonds.select(partnerId)
            return@withLock true
        }
    }

    /** Opens the tab a tapped push points at; with [chooseBond] the push's bond is chosen first. */
    fun openPush(
        event: String,
        eventId: String? = null,
        bondId: String? = null,
        chooseBond: Boolean = false,
    ) {
        if (store.session == null) return
        val tab = PushMapper.tabFor(event) ?: return
        _tab.value = tab
        val doubleEvent = event == "double" || event == "double_linked"
        // An event id is passed on only for Chat; other tabs get null.
        val requested = eventId.takeIf { tab == Tab.Chat }
        // Each tap gets a new generation, so a newer tap wins over an older one still switching
        // bonds.
        val generation = ++tapSerial
        if (!chooseBond) {
            _event.value = requested
            if (doubleEvent) refreshDoublesForTap()
            return
        }
        bondTap.set(BondTap(bondId))
        // Before userId is known the event is published at once; the stored tap stays until
        // chooseTappedBond is called.
        if (userId == null) {
            _event.value = requested
            return
        }
        // Cleared so the old event is not shown while the bond is still being switched.
        _event.value = null
        suspend fun finish() {
            if (generation != tapSerial) return
            _event.value = requested
            if (doubleEvent) refreshDoublesForTap()
        }
        viewModelScope.launch(tapWork) {
            try {
                chooseTappedBond()
            } catch (_: ApiError) {
            } finally {
                // Runs after an ApiError too, so the event is still published for the current
                // generation.
                finish()
            }
        }
    }

    private fun refreshDoublesForTap() {
        // The refresh runs only when showsDoubles allows it for the current couple, the open bond
        // kind and the known bonds.
        if (!showsDoubles(
                pairing.state.value.couple,
                openBondKind.value == Bond.Kind.PARTNER,
                bonds::hasBond,
            )
        ) return
        viewModelScope.launch(io) { doubles.refresh() }
    }

    fun tabShown() {
        _tab.value = null
    }
}
