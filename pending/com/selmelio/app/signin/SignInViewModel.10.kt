/*
 * Manages the signed-in session and the teardown of every per-user store when that session ends,
 * and routes an opened letter to either the reader or a sheet once pairing is ready. The UI
 * observes state, a StateFlow of SignInState; the other flows hold one-shot navigation and UI
 * values. begin saves the session, then runs afterSession and maps an ApiError status of 401 to
 * expired and any other status to cantReach. signOut and expired reset the same collaborators in a
 * fixed order and replace _state with a fresh value as their last step. Collaborators that may be
 * null are skipped through safe calls.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.chat.ChatComposerModel
import com.selmelio.app.chat.ChatStore
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.daily.DiaryModel
import com.selmelio.app.daily.LetterStore
import com.selmelio.app.daily.MoodStore
import com.selmelio.app.daily.PlanStore
import com.selmelio.app.daily.QuestionStore
import com.selmelio.app.daily.TurnCardModel
import com.selmelio.app.game.GameViewModel
import com.selmelio.app.home.AdventureSeenSync
import com.selmelio.app.home.CardRecords
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.KeepsakePoster
import com.selmelio.app.home.Tab
import com.selmelio.app.live.LiveController
import com.selmelio.app.me.RecapStore
import com.selmelio.app.me.ScrapbookStore
import com.selmelio.app.nearby.SideBySideHost
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pet.DraftDelivery
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.app.pet.PetDraftStore
import com.selmelio.app.pet.TalkEditorViewModel
import com.selmelio.app.push.FcmRegistrar
import com.selmelio.app.share.CardFiles
import com.selmelio.app.shop.RoomStore
import com.selmelio.app.shop.ShelfStore
import com.selmelio.app.shop.ShopStore
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.VisitViewModel
import com.selmelio.app.widget.WidgetSink
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.SessionResponse
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class SignInViewModel(
    private val store: SecretStore,
    private val push: FcmRegistrar? = null,
    private val outbox: Outbox? = null,
    private val keys: KeyTakeover,
    private val widgets: WidgetSink,
    private val cardFiles: CardFiles? = null,
    private val cardRecords: CardRecords,
    private val live: LiveController,
    private val io: CoroutineDispatcher,
    private val sideBySide: SideBySideHost? = null,
    private val drafts: PetDraftStore? = null,
    val pairing: PairingController,
    private val bonds: BondController,
    private val shop: ShopStore,
    private val shelf: ShelfStore,
    private val room: RoomStore,
    private val chat: ChatStore,
    private val games: GameViewModel,
    private val questions: QuestionStore,
    private val diary: DiaryModel,
    private val turns: TurnCardModel,
    private val moods: MoodStore,
    private val plans: PlanStore,
    private val recap: RecapStore,
    private val scrapbook: ScrapbookStore,
    val letters: LetterStore,
    private val keepsakes: KeepsakePoster? = null,
    private val media: MediaLoader,
    private val draftDelivery: DraftDelivery? = null,
    private val draftMaker: MakePetViewModel,
    private val talk: TalkEditorViewModel,
    private val colour: PetColourViewModel,
    private val adventures: AdventureSeenSync,
    private val home: HomeViewModel,
    private val visit: VisitViewModel,
    private val composer: ChatComposerModel,
    private val doubles: DoubleController,
) : ViewModel() {
    private val _state = MutableStateFlow(SignInState())
    val state: StateFlow<SignInState> = _state
    // Reset to false on sign-out.
    private val _practiceBye = MutableStateFlow(false)
    // Null means no navigation is pending. openLetter sets it, and letterRouteShown, signOut and
    // expired clear it.
    private val _letterRoute = MutableStateFlow<LetterRoute?>(null)
    // openLetter sets this to Tab.Us. Both teardowns set it back to null.
    private val _tab = MutableStateFlow<Tab?>(null)
    private val _event = MutableStateFlow<String?>(null)
    private var userId: String? = null
    private var email: String? = null
    private var waitingLink: PairingLink.Parsed? = null
    private var waitingDouble: String? = null
    private var meeting: Boolean = false
    private val _draftState = MutableStateFlow<DraftView?>(null)
    // Cleared by clearOutbox, so it is emptied on both sign-out and expiry.
    private val keepsakeLive = CopyOnWriteArrayList<GestureEvent>()
    // Atomic because openLetter reads it on the io dispatcher while other threads may set it.
    private val bondTap = AtomicReference<BondTap?>(null)

    // A StateFlow replays its last value to new collectors, so the UI clears the route once it has
    // acted on it. Otherwise the route would fire again.
    fun letterRouteShown() { _letterRoute.value = null }

    fun openLetter(id: String) {
        // Without a saved session, the call returns before it changes the tab or starts any work.
        store.getSession() ?: return
        _tab.value = Tab.Us
        // This is a snapshot taken at call time. The wait below also requires bondTap to be null
        // only if a tap was already held here.
        val tapHeld = bondTap.get() != null
        viewModelScope.launch(io) {
            // Wait for the couple to be in place; gives null if it doesn't come in time.
            val ready = withTimeoutOrNull(AWAIT_MS) {
                // first suspends until a pairing emission matches the condition. After AWAIT_MS,
                // which is 10000 ms, withTimeoutOrNull gives null instead of throwing.
                pairing.state.first { it.couple != null && (!tapHeld || bondTap.get() == null) }
            }
            // On timeout the route falls back to Sheet, and the letter store is not reloaded.
            if (ready == null) {
                _letterRoute.value = LetterRoute.Sheet
                return@launch
            }
            // The id is looked up only after the reload.
            letters.reload()
            val letter = letters.letter(id)
            // This is null if the couple has gone since the wait. For example, an unopened letter
            // from the partner leads to Sheet, while an opened one leads to Reader(id).
            val me = pairing.state.value.couple?.me?.id
            // Only a letter already opened, or one we sent ourselves, goes straight to the reader.
            _letterRoute.value = if (letter == null || !(letter.isOpened || letter.fromId == me)) {
                LetterRoute.Sheet
            } else {
                LetterRoute.Reader(id)
            }
        }
    }

    fun signOut() {
        // The session is read before anything clears it, so push is told which session it is
        // releasing.
        val dropping = store.getSession()
        dropCards()
        // The release action that push returns runs on io. Sign-out carries on without waiting for
        // it.
        push?.signOut(dropping)?.let { release ->
            viewModelScope.launch(io) { release() }
        }
        _tab.value = null
        dropTaps()
        home.resetBaby()
        home.resetCards()
        _event.value = null
        _practiceBye.value = false
        // Runs after the push call above, which needs the session read earlier.
        store.setSession(null)
        email = null
        waitingLink = null
        waitingDouble = null
        meeting = false
        sideBySide?.stop()
        doubles.clear()
        bonds.clear()
        live.clear()
        games.reset()
        chat.clear()
        questions.reset()
        plans.reset()
        turns.reset()
        diary.reset()
        letters.reset()
        scrapbook.clear()
        recap.clear()
        _letterRoute.value = null
        moods.reset()
        shop.reset()
        shelf.reset()
        room.reset()
        media.clear()
        pairing.forgetInviteWrap()
        draftDelivery?.cancel()
        pairing.clear()
        keys.clear()
        clearOutbox()
        adventures.clearPending()
        drafts?.deleteAll()
        draftMaker.reset()
        _draftState.value = null
        userId = null
        // Replacing the state last means observers see the default SignInState only after every
        // store has been reset.
        _state.value = SignInState()
    }

    // Shuts live down completely, whereas the teardowns only call clear on it.
    override fun onCleared() {
        live.shutdown()
    }

    /** Marks the state busy; false when a call is already running. */
    private fun busy(): Boolean {
        // Returns without touching the state when a call is already marked busy, so a second call
        // is not started.
        if (_state.value.busy) return false
        _state.update { it.copy(busy = true, error = null) }
        return true
    }

    // Marks the state busy without checking it first. Only ApiError becomes an error message; any
    // other exception propagates out of attempt.
    private suspend fun attempt(block: suspend () -> Unit) {
        _state.update { it.copy(busy = true, error = null) }
        try {
            block()
            _state.update { it.copy(busy = false) }
        } catch (e: ApiError) {
            fail(e)
        }
    }

    private fun fail(e: ApiError) {
        // Clears busy and sets the text chosen by SignInCopy.message as the error.
        _state.update { it.copy(busy = false, error = SignInCopy.message(e)) }
    }

    // Replaces the whole state, so any earlier error or busy flag is dropped. Only offline and
    // canRetry stay set.
    private fun cantReach() {
        email = null
        keys.finish()
        _state.value = SignInState(offline = true, canRetry = true)
    }

    // revoke runs at once on the caller's thread. Deleting the files runs on io, and runCatching
    // swallows any failure there.
    private fun dropCards() {
        cardFiles?.revoke()
        viewModelScope.launch(io) {
            runCatching { cardFiles?.clear() }
        }
    }

    // Mirrors signOut's teardown but passes null to push and ignores its result. It ends in
    // SignInState(expired = true) rather than the default state.
    private fun expired() {
        dropCards()
        draftDelivery?.cancel()
        draftMaker.reset()
        _draftState.value = null
        userId = null
        dropTaps()
        push?.signOut(null)
        _tab.value = null
        home.resetBaby()
        home.resetCards()
        store.setSession(null)
        waitingDouble = null
        doubles.clear()
        bonds.clear()
        live.clear()
        games.reset()
        chat.clear()
        questions.reset()
        plans.reset()
        turns.reset()
        diary.reset()
        letters.reset()
        scrapbook.clear()
        recap.clear()
        _letterRoute.value = null
        moods.reset()
        shop.reset()
        shelf.reset()
        room.reset()
        media.clear()
        keys.clear()
        clearOutbox()
        _state.value = SignInState(expired = true)
    }

    // The widget and card-record calls are wrapped in runCatching, so a failure in either still
    // lets clearQueued run.
    private fun clearOutbox() {
        keepsakes?.reset()
        keepsakeLive.clear()
        runCatching { widgets.cleared() }
        runCatching { cardRecords.clear() }
        clearQueued()
    }

    // Resets the outbox and the view models that hold queued or in-progress input.
    private fun clearQueued() {
        outbox?.clear()
        visit.reset()
        talk.reset()
        colour.reset()
        composer.reset()
    }

    private suspend fun begin(response: SessionResponse) {
        // The session is saved before afterSession so that calls inside it run under it. If
        // afterSession fails with a 401, expired clears the session again.
        store.setSession(response.session)
        try {
            afterSession()
        } catch (e: ApiError) {
            // A 401 means the session is no longer valid; anything else is a connection problem.
            if (e.status == 401) {
                expired()
            } else {
                cantReach()
            }
        }
    }

    companion object {
        /** How long a letter open waits for the couple to be ready. */
        const val AWAIT_MS = 10_000L
    }
}
