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

}
