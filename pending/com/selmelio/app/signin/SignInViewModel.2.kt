/*
 * Holds the sign-in state and builds the feature models that share one Api, SecretStore and IO
 * dispatcher. The constructor takes stores, flags and ready-made view models. The body then
 * creates chat, shop, pairing, home, live, diary and pet-draft models, passing earlier ones into
 * later ones: chat goes into home, the composer and live, and doubles goes into pairing, bonds and
 * side-by-side hosting. Each UI-facing value is a private MutableStateFlow with a read-only
 * StateFlow view beside it. Work across threads relies on an atomic tap slot, a monitor object, a
 * coroutine Mutex and a parent Job.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel

import com.selmelio.app.Counts
import com.selmelio.app.chat.ChatComposerModel
import com.selmelio.app.chat.ChatStore
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MemoRecorder
import com.selmelio.app.daily.DiaryModel
import com.selmelio.app.daily.LetterStore
import com.selmelio.app.daily.MoodStore
import com.selmelio.app.daily.PlanStore
import com.selmelio.app.daily.QuestionPackStore
import com.selmelio.app.daily.QuestionStore
import com.selmelio.app.daily.TurnCardModel
import com.selmelio.app.game.GameViewModel
import com.selmelio.app.home.AdventureSeenStore
import com.selmelio.app.home.AdventureSeenSync
import com.selmelio.app.home.CardRecords
import com.selmelio.app.home.GearCache
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.KeepsakePoster
import com.selmelio.app.home.SeasonStore
import com.selmelio.app.home.Tab
import com.selmelio.app.live.LiveController
import com.selmelio.app.me.RecapStore
import com.selmelio.app.me.ScrapbookStore
import com.selmelio.app.nearby.SideBySideHost
import com.selmelio.app.pair.BondChoiceStore
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pair.PracticeFarewellStore
import com.selmelio.app.pet.DraftDelivery
import com.selmelio.app.pet.HatchViewModel
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.app.pet.PetDraftStore
import com.selmelio.app.pet.TalkEditorViewModel
import com.selmelio.app.pet.VoiceUploadStore
import com.selmelio.app.push.FcmRegistrar
import com.selmelio.app.share.CardFiles
import com.selmelio.app.shop.RoomStore
import com.selmelio.app.shop.ShelfStore
import com.selmelio.app.shop.ShopStore
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.VisitViewModel
import com.selmelio.app.widget.AndroidWidgets
import com.selmelio.app.widget.WidgetSink
import com.selmelio.core.DiaryStateStore
import com.selmelio.core.ModelDiaryWriter
import com.selmelio.core.api.Api
import com.selmelio.core.art.EggWrap
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.GestureEvent
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Property initializers in the body run top to bottom during construction. A model passed into
 * another, such as chat, shelf, doubles, games or hatch, must therefore stay declared above the
 * model that uses it.
 */
class SignInViewModel(
    private val api: Api,
    private val store: SecretStore,
    private val names: NameStore,
    private val io: CoroutineDispatcher,
    private val timeZone: () -> String,
    private val voiceUploads: VoiceUploadStore,
    private val outbox: Outbox,
    private val memoRecorder: MemoRecorder,
    private val push: FcmRegistrar,
    private val pushToken: suspend () -> String,
    private val gearCache: GearCache,
    private val questionPacks: QuestionPackStore,
    private val widgets: WidgetSink,
    private val counts: Counts,
    private val drafts: PetDraftStore,
    private val adventureSeen: AdventureSeenStore,
    private val seasonStore: SeasonStore,
    private val cardRecords: CardRecords,
    private val farewell: PracticeFarewellStore,
    private val bondChoices: BondChoiceStore,
    private val loadBonds: Boolean,
    private val syncDoubles: Boolean,
    private val bestieWidgets: AndroidWidgets,
    private val cardFiles: CardFiles,
    private val diaryStateStore: DiaryStateStore,
    private val diaryModel: ModelDiaryWriter,
    private val keys: KeyTakeover,
    private val room: RoomStore,
    private val questions: QuestionStore,
    private val moods: MoodStore,
    private val plans: PlanStore,
    private val recap: RecapStore,
    private val scrapbook: ScrapbookStore,
    private val make: MakePetViewModel,
    private val draftDelivery: DraftDelivery,
    private val talk: TalkEditorViewModel,
    private val colour: PetColourViewModel,
    private val openBondKind: StateFlow<Bond.Kind>,
    private val visit: VisitViewModel,
) : ViewModel() {
    // This is a plain class, not a data class, so every instance is distinct. The AtomicReference
    // at bondTap can therefore tell two taps on the same id apart.
    private class BondTap(val id: String)
    private val chat = ChatStore(api, store, io = io, names = names)
    // Starts as SignedOut, and the state field below exposes it only as a read-only StateFlow.
    private val _state = MutableStateFlow<SignInState>(SignInState.SignedOut)
    private val state: StateFlow<SignInState> = _state.asStateFlow()
    private val _practiceBye = MutableStateFlow(false)
    private val practiceBye: StateFlow<Boolean> = _practiceBye.asStateFlow()
    private val _openTab = MutableStateFlow<Tab?>(null)
    private val openTab: StateFlow<Tab?> = _openTab.asStateFlow()
    private val _draftState = MutableStateFlow<DraftView>(DraftView.Idle)
    private val draftState: StateFlow<DraftView> = _draftState.asStateFlow()
    private val shelf = ShelfStore(store, names = names)
    // The shop gets shelf as its names argument rather than the NameStore, which is why shelf is
    // built on the line above.
    private val shop = ShopStore(api, store, io = io, names = shelf)
    private var waitingLink: PairingLink.Parsed? = null
    // One DoubleController instance is handed to pairing, bonds and sideBySide, so all three work
    // on the same object.
    private val doubles = DoubleController(store)
    // A plain monitor for synchronized blocks. It differs from switchLock, which is a suspending
    // Mutex and is not reentrant.
    private val bestieLock = Any()
    private var waitingDouble: String? = null
    private val letters = LetterStore(api, store)
    // Created with no parent, so no scope cancels it automatically. Cancelling it cancels every
    // child job started under it.
    private val tapWork: CompletableJob = Job()
    private val hatch = HatchViewModel(api, store, seasonStore)
    private var waitingWrap: EggWrap? = null
    private val adventures = AdventureSeenSync(api, adventureSeen)
    // Iteration walks a snapshot of the list, so readers never hit ConcurrentModificationException
    // while another thread adds. The cost is that every add copies the backing array.
    private val keepsakeLive = CopyOnWriteArrayList<GestureEvent>()
    private var resumeStarted = false
    private val _tab = MutableStateFlow<Tab?>(null)
    private val requestedTab: StateFlow<Tab?> = _tab.asStateFlow()
    private val turns = TurnCardModel(api, store)
    private var meeting = false
    private val pairing = PairingController(store, names, doubles = doubles)
    private val _event = MutableStateFlow<String?>(null)
    private val games = GameViewModel(store, api)
    // The home model gets the same games, chat, outbox and draft store instances used elsewhere,
    // so changes made through it are seen by those shared objects.
    private val home = HomeViewModel(
        store,
        api,
        games = games,
        io = io,
        chat = chat,
        seasonStore = seasonStore,
        outbox = outbox,
        draftStore = drafts)
    private val requestedEvent: StateFlow<String?> = _event.asStateFlow()
    // Starts null and holds at most one pending tap. A compareAndSet on it only succeeds against
    // the exact BondTap instance read earlier.
    private val bondTap = AtomicReference<BondTap?>(null)
    private val switchLock = Mutex()
    private var bestieJob: Job? = null
    private var bestieRound = 0L
    private var email: String? = null
    private var userId: String? = null
    private var tapSerial = 0
    private val live = LiveController(store, api, chat, io = io)
    private val _letterRoute = MutableStateFlow<LetterRoute?>(null)
    private val letterRoute: StateFlow<LetterRoute?> = _letterRoute.asStateFlow()
    private val diary = DiaryModel(api, store, io = io)
    private val media = MediaLoader(store, io = io)
    // Null until something assigns it. It takes sealed bytes with their SealContext and returns
    // bytes, so callers must handle the case where it is not yet set.
    private var mediaOpener: ((ByteArray, SealContext) -> ByteArray)? = null
    // The composer gets chat.threads and chat.blocked from the ChatStore above, so it reads the
    // same thread and block data that chat holds.
    private val composer = ChatComposerModel(
        store,
        chat.threads,
        media,
        chat.blocked,
    )
    private val keepsakes = KeepsakePoster(
        store,
        api,
        voiceUploads = voiceUploads,
        cardFiles = cardFiles,
    )
    private val bonds = BondController(store, outbox = outbox, doubles = doubles)
    private val sideBySide = SideBySideHost(
        store,
        doubles,
        games,
    )
    // Built here from the local hatch and the injected draftDelivery. It is a separate instance
    // from the MakePetViewModel passed in as make.
    private val draftMaker = MakePetViewModel(
        api,
        store,
        hatch,
        delivery = draftDelivery,
        seasonStore = seasonStore,
    )
    // Built from store alone. It is a separate instance from the injected outbox that is passed to
    // home and bonds.
    private val outboxFile = Outbox(store)
    // The lambda asks bondChoices on every call, so the answer follows later changes instead of
    // freezing the value seen at construction.
    private val partnerBond: () -> Boolean = { bondChoices.hearsPartner() }
}
