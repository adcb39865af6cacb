/*
 * Builds every feature model of the signed-in app around one PairingController and connects them
 * to each other. Almost every store reads the couple key lazily through `pairing.currentKey()` and
 * gets the same `viewModelScope` and `io` dispatcher, so their work is cancelled when the view
 * model is cleared. Property initialisers and `init` blocks run top to bottom, so a model can only
 * use models declared above it unless it reads them inside a lambda. Pair-state changes, live
 * events and callbacks mostly lead back to `syncPairScreen()`. That keeps the pair screen in step
 * with changes from any feature.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.Counts
import com.selmelio.app.chat.ChatComposerModel
import com.selmelio.app.chat.ChatStore
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MemoRecorder
import com.selmelio.app.daily.DiaryModel
import com.selmelio.app.daily.LetterStore
import com.selmelio.app.daily.MoodStore
import com.selmelio.app.daily.PlanReminders
import com.selmelio.app.daily.PlanStore
import com.selmelio.app.daily.QuestionPackStore
import com.selmelio.app.daily.QuestionStore
import com.selmelio.app.daily.ReminderScheduler
import com.selmelio.app.daily.SeenLetters
import com.selmelio.app.daily.TurnCardModel
import com.selmelio.app.game.GameBestStore
import com.selmelio.app.game.GameViewModel
import com.selmelio.app.home.AdventureSeenStore
import com.selmelio.app.home.AdventureSeenSync
import com.selmelio.app.home.BabyActions
import com.selmelio.app.home.BabyCall
import com.selmelio.app.home.CardRecords
import com.selmelio.app.home.GearCache
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.KeepsakePoster
import com.selmelio.app.home.SeasonStore
import com.selmelio.app.home.Tab
import com.selmelio.app.live.LiveController
import com.selmelio.app.me.RecapStore
import com.selmelio.app.me.ScrapbookStore
import com.selmelio.app.nearby.InMemorySideBySideStore
import com.selmelio.app.nearby.SideBySideHost
import com.selmelio.app.pair.BondChoiceStore
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pair.PracticeFarewellStore
import com.selmelio.app.pair.WrapStore
import com.selmelio.app.pet.BondDraft
import com.selmelio.app.pet.DraftDelivery
import com.selmelio.app.pet.DraftMode
import com.selmelio.app.pet.HatchViewModel
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.app.pet.PetDraftStore
import com.selmelio.app.pet.SqueakSweep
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
import com.selmelio.core.DiaryStore
import com.selmelio.core.ModelDiaryWriter
import com.selmelio.core.TurnStore
import com.selmelio.core.api.Api
import com.selmelio.core.art.EggWrap
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.rules.DayKeepsake
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Feature toggles and platform services come in as constructor arguments, and a nullable argument
 * switches its feature off. A null `keepsakeDir` gives no poster, null `drafts` gives no draft
 * delivery, and a null `sideBySideFactory` falls back to an in-memory Side by Side store.
 */
class SignInViewModel(
    private val api: Api,
    private val store: SecretStore,
    private val names: NameStore,
    private val io: CoroutineDispatcher,
    /** The device's time zone, read fresh on each use. */
    private val timeZone: () -> String,
    private val voiceUploads: VoiceUploadStore,
    /** The persistent gesture outbox; `null` falls back to one in a temporary directory. */
    private val outbox: Outbox?,
    scheduleOutbox: () -> Unit,
    /** Where keepsake posters are cached; `null` means no posters are rendered. */
    keepsakeDir: File?,
    scheduleKeepsake: (Instant) -> Unit,
    cancelKeepsake: () -> Unit,
    planReminders: ReminderScheduler?,
    private val memoRecorder: MemoRecorder,
    private val push: FcmRegistrar?,
    private val pushToken: suspend () -> String?,
    seenLetters: SeenLetters,
    private val gearCache: GearCache?,
    private val questionPacks: QuestionPackStore?,
    private val widgets: WidgetSink,
    private val counts: Counts?,
    private val drafts: PetDraftStore?,
    wraps: WrapStore,
    private val adventureSeen: AdventureSeenStore,
    private val seasonStore: SeasonStore,
    private val cardRecords: CardRecords,
    sideBySideFactory: ((PairingController, CoroutineScope) -> SideBySideHost)?,
    private val farewell: PracticeFarewellStore,
    private val bondChoices: BondChoiceStore,
    private val loadBonds: Boolean,
    /** Restore the couple's doubles from the server when a couple lands. */
    private val syncDoubles: Boolean,
    private val bestieWidgets: AndroidWidgets?,
    private val cardFiles: CardFiles?,
    private val diaryStateStore: DiaryStateStore?,
    private val diaryModel: ModelDiaryWriter?,
    gameBests: GameBestStore,
) : ViewModel() {

    // The signed-in player's id.
    private var userId: String? = null

    /**
     * Both flags start true when the secret store already holds a saved session, and both start
     * false when it does not.
     */
    private val _state = MutableStateFlow(
        SignInState(hasPayer = store.getSession() != null, isSignedIn = store.getSession() != null),
    )
    /**
     * This is the read-only view of `_state`, so only this class can change the sign-in state.
     */
    val state: StateFlow<SignInState> = _state.asStateFlow()

    /**
     * The pairing controller is built first because nearly every model below reads the couple key,
     * state or session epoch from it.
     */
    val pairing = PairingController(
        api = api, store = store, names = names, io = io,
        widgets = widgets, wraps = wraps,
    )

    // Side by Side (nearby phone-to-phone): present only where the platform supplies one.
    private val sideBySide: SideBySideHost? =
        sideBySideFactory?.invoke(pairing, viewModelScope)

    /**
     * Media decryption goes through this object via `mediaOpener`, further down.
     */
    private val keys = KeyTakeover(api, store, io)

    // The shop catalogue and the couple's shelf.
    val shop = ShopStore(api, { pairing.currentKey() }, pairing::applyServer, viewModelScope, io)
    /**
     * The shelf gets the shop instance itself, so it works on the catalogue loaded by `shop`.
     */
    private val shelf = ShelfStore(api, { pairing.currentKey() }, shop, viewModelScope, io)

    /**
     * The room reads the user id and session epoch through lambdas, so it always sees current
     * values. `follow` is handed the pairing state reduced to its couple, so the room tracks
     * couple changes.
     */
    private val room = RoomStore(
        api,
        { pairing.currentKey() },
        { userId },
        viewModelScope,
        io,
        { pairing.sessionEpoch },
    ).also { room -> room.follow(pairing.state.map { it.couple }) }

    // Live sync; each sync reloads the shop catalogue and then the shelf.
    val live = LiveController(
        api = api,
        store = store,
        controller = pairing,
        scope = viewModelScope,
        io = io,
        sync = {
            shop.load()
            shop.loadShelf()
        },
    )

    /**
     * Chat has to come after `live` because it attaches to the live event flow. Outgoing chat
     * events go straight to `api.events`.
     */
    private val chat = ChatStore(
        send = api::events,
        authorName = pairing::openEvent,
        scope = viewModelScope,
        io = io,
    ).also { it.attach(live.events) }

    // Game actions go out through the live controller; the game store follows the current couple.
    private val games = GameViewModel(
        send = live::gameAction,
        hasCouple = { pairing.currentKey() },
        nickname = { userId },
        bests = gameBests,
        scope = viewModelScope,
    ).also { g ->
        live.games = g.store
        // This runs on `io` and lasts as long as the view model scope.
        viewModelScope.launch(io) {
            // Null couple ids are dropped and repeats are skipped, so `onCouple` fires only when
            // the couple actually changes. For example, emissions "a", null, "a", "b" call
            // `onCouple("a")` and then `onCouple("b")`.
            pairing.state.map { it.coupleId }.filterNotNull().distinctUntilChanged().collect { g.onCouple(it) }
        }
    }

    /**
     * The result is true only when a couple key exists and the bond controller marks it as a
     * partner couple. With no key, `null == true` gives false. `bonds` is declared further down,
     * so this lambda must not be called before that property is set. Questions, plans, letters,
     * moods, draft delivery and the composer all share this predicate as their local-only test.
     */
    private val partnerBond: () -> Boolean = {
        pairing.currentKey()?.let { bonds.isPartnerCouple(it) } == true
    }
    /**
     * The key, time zone and user id are read fresh on each call, so the question store never
     * holds a stale couple.
     */
    private val questions = QuestionStore(
        api = api,
        state = { pairing.currentKey() },
        daily = { timeZone() },
        scope = viewModelScope,
        io = io,
        localOnly = partnerBond,
        syncTurn = { userId },
    )
    /**
     * The diary store factory receives the nullable state store and model writer unchanged.
     * Feature use is counted only when `counts` is present.
     */
    private val diary = DiaryModel(
        viewModelScope,
        io,
        { counts?.countFeature(it) },
        { pairing.currentKey() },
        { onChange -> DiaryStore(diaryStateStore, diaryModel, onChange) },
    )
    /**
     * Turn cards are kept through a `TurnStore` that reports changes back to the model.
     */
    private val turns = TurnCardModel(
        scope = viewModelScope, io = io,
        persist = { onChange -> TurnStore(onChange) },
    )
    /**
     * Server results from moods are applied back into the pairing state.
     */
    private val moods = MoodStore(
        api,
        { pairing.currentKey() },
        { timeZone() },
        pairing::applyServer,
        viewModelScope,
        io,
        { partnerBond() },
    )
    /**
     * Reminders are wired only when a reminder scheduler was supplied, and otherwise the plan
     * store gets null. Its refresh callback re-syncs the pair screen.
     */
    private val plans = PlanStore(
        api,
        { pairing.currentKey() },
        { timeZone() },
        planReminders?.let { PlanReminders(it) },
        viewModelScope,
        io,
        sync = { userId },
        localOnly = partnerBond,
        refresh = { syncPairScreen() },
    )
    /**
     * The counting callback ignores its second argument and counts only the feature name.
     */
    private val recap = RecapStore(
        { pairing.currentKey() },
        { timeZone() },
        { feature, _ -> counts?.countFeature(feature) },
        viewModelScope,
        io,
    )
    /**
     * Scrapbook pages are fetched through `api.scrapbook` for the current couple key.
     */
    private val scrapbook = ScrapbookStore(
        api::scrapbook,
        { pairing.currentKey() },
        { timeZone() },
        viewModelScope,
        io,
    )

    /**
     * Letters share the partner-bond predicate and the seen-letters record.
     */
    private val letters = LetterStore(
        api = api,
        state = { pairing.currentKey() },
        email = { timeZone() },
        seen = seenLetters,
        scope = viewModelScope,
        io = io,
        localOnly = partnerBond,
        qa = { userId },
    )

    // The keepsake poster: null when no keepsake directory is given.
    private val keepsakes: KeepsakePoster? = keepsakeDir?.let { dir ->
        KeepsakePoster(
            api = api,
            fileDir = dir,
            keyHex = { pairing.currentKey() },
            isPartnerCouple = { key -> bonds.isPartnerCouple(key) },
            epoch = { pairing.sessionEpoch },
            nudged = { couple -> pairing.applyServer(couple) },
            counted = { feature -> counts?.countFeature(feature) },
            schedule = scheduleKeepsake,
            cancel = cancelKeepsake,
            randomDelay = { DayKeepsake.randomDelay(Random) },
            io = io,
        )
    }

    // Live events collected for the keepsake poster.
    private val keepsakeLive = CopyOnWriteArrayList<GestureEvent>()

    /**
     * The bond controller receives `loadBonds` as a lambda and calls back into this class to
     * reload bond stores and re-sync the pair screen. When the bond ends, pairing clears the
     * controller.
     */
    val bonds = BondController(
        api,
        pairing,
        bondChoices,
        { loadBonds },
        io,
        { reloadBondStores() },
        { counts?.countFeature(it) },
        { pairing.currentKey() },
        { userId },
        { syncPairScreen() },
        { _, _ -> syncPairScreen() },
    ).also { controller ->
        pairing.onBondGone = { controller.clear() }
    }

    /**
     * This block has to follow `bonds` so that the bond predicate and state already exist.
     */
    init {
        // Side by Side then asks the bond controller whether a couple is a partner couple.
        sideBySide?.partnerCouple = bonds::isPartnerCouple
        if (sideBySide != null) {
            // This collects on the scope's default dispatcher, not on `io`, and forwards every
            // bond state until the scope is cancelled.
            viewModelScope.launch {
                bonds.state.collect { sideBySide.onBonds(it) }
            }
        }
    }

    /**
     * This starts false, and only this class can change it.
     */
    private val _practiceBye = MutableStateFlow(false)
    val practiceBye: StateFlow<Boolean> = _practiceBye.asStateFlow()

    init {
        // Pairing calls `onApplied` after it applies a change.
        pairing.onApplied = ::onApplied
    }

    // Which tab the shell opens on.
    private val _openTab = MutableStateFlow<Tab?>(null)
    /**
     * This stays null until a tab is chosen.
     */
    val openTab: StateFlow<Tab?> = _openTab.asStateFlow()

    /**
     * These collectors start after every model above has been built, and each one lives as long as
     * the view model scope.
     */
    init {
        keepsakes?.let { k ->
            viewModelScope.launch(io) {
                // The collector adds events on `io` while other threads may read the list. A
                // copy-on-write list lets readers iterate a snapshot without
                // concurrent-modification errors.
                live.events.collect { keepsakeLive.add(it) }
            }
            viewModelScope.launch(io) {
                // Every pair state is forwarded so the poster can react to couple changes.
                pairing.state.collect { k.onPairState(it) }
            }
        }
        viewModelScope.launch(io) {
            // Every pair state emission, duplicates included, re-syncs the pair screen.
            pairing.state.collect { syncPairScreen() }
        }
        // Bundled question packs are loaded on `io` and seeded into the question store. Nothing is
        // seeded when no pack store exists.
        questionPacks?.let { packs ->
            viewModelScope.launch(io) { questions.seed(packs.load()) }
        }
        // Cached gear is seeded into the shop, so items can show before the catalogue loads.
        gearCache?.let { cache ->
            viewModelScope.launch(io) { shop.seedGear(cache.load()) }
        }
    }

    // Decrypts sealed media bytes; the loader goes through this property so it can be replaced.
    private var mediaOpener: (ByteArray, SealContext) -> ByteArray = { sealed, context -> keys.open(sealed, context) }
    /**
     * The loader calls a lambda that reads `mediaOpener` at each use. A reassigned opener
     * therefore takes effect for later loads, whereas capturing `mediaOpener` once would keep the
     * first one.
     */
    private val media = MediaLoader(
        api::media,
        { sealed, context -> mediaOpener(sealed, context) },
        viewModelScope,
        io,
    )

    /**
     * This is direct pet creation. A bond draft is wired only when a draft store exists, and it
     * reads the header bond at call time, giving null when there is none.
     */
    private val make = MakePetViewModel(
        api, pairing, io, voiceUploads,
        bondDraft = drafts?.let { d ->
            BondDraft({ bonds.headerBond?.let { d.bond(it) } }, { userId })
        },
        onCreated = ::syncPairScreen,
    )

    /**
     * Draft delivery exists only when `drafts` is non-null. In that case pairing forwards each new
     * couple to it through `onCouple`.
     */
    private val draftDelivery: DraftDelivery? = drafts?.let { d ->
        DraftDelivery(
            api,
            pairing,
            d,
            { userId },
            partnerBond,
            voiceUploads,
            SqueakSweep(api, voiceUploads),
            viewModelScope,
            io,
            { feature -> counts?.countFeature(feature) },
            {
                // The draft state is refreshed before the pair screen is re-synced, so the screen
                // sees the current draft.
                refreshDraftState()
                // The pair screen is re-synced after that.
                syncPairScreen()
            },
        )
    }?.also { pairing.onCouple = it::onCouple }

    // The saved pet draft, or null when there is none.
    private val _draftState = MutableStateFlow<DraftView?>(null)
    /**
     * This is the read-only draft view.
     */
    val draftState: StateFlow<DraftView?> = _draftState.asStateFlow()
    /**
     * A second maker works in draft mode. It gets null mode when there is no draft store.
     */
    private val draftMaker = MakePetViewModel(
        api = api,
        controller = pairing,
        io = io,
        voiceUploads = voiceUploads,
        mode = drafts?.let {
            // Parking a draft counts "make_first" before the state refreshes. Confirming adoption
            // goes on to `choosePairFirst(true)`.
            DraftMode(
                drafts = it,
                userId = { userId },
                onDraftChanged = { parked ->
                    if (parked) counts?.countFeature("make_first")
                    refreshDraftState()
                    syncPairScreen()
                },
                onAdoptConfirmed = { choosePairFirst(true) },
            )
        },
    )

    /**
     * The talk editor shares the controller and voice uploads with the pet makers.
     */
    private val talk = TalkEditorViewModel(api = api, controller = pairing, io = io, voiceUploads = voiceUploads)

    /**
     * The name of each applied header is counted as a feature.
     */
    private val colour = PetColourViewModel(
        api = api,
        controller = pairing,
        io = io,
        onHeaderApplied = { counts?.countFeature(it) },
    )

    // Seen adventure tiles, pushed to the server; pending marks are flushed at start.
    private val adventures = AdventureSeenSync(
        api::markAdventureSeen,
        adventureSeen,
        { pairing.currentKey() },
        viewModelScope,
        io,
    ).also { it.flush() }

    /**
     * The season is read on `io`. Without Side by Side, Home gets an in-memory store and an empty
     * noticed flow, so it always has both. Baby calls are sent on `io`, and the resulting changes
     * go back through pairing and the pair-screen sync.
     */
    private val home = HomeViewModel(
        pairing.state,
        reactions = live.reactions,
        adventureSeen = adventureSeen,
        markTileSeen = adventures::onHome,
        season = { withContext(io) { seasonStore.current() } },
        seasonStore = seasonStore,
        sideBySide = sideBySide?.store ?: InMemorySideBySideStore(),
        noticed = sideBySide?.noticed ?: emptyFlow(),
        onFeature = { counts?.countFeature(it) },
        bondHomeDismissed = bonds::dismissHome,
        bondLines = bonds.state,
        actions = BabyActions(
            { call ->
                withContext(io) {
                    api.forBond(null).run {
                        when (call) {
                            is BabyCall.Propose -> proposeBaby(call.sealed)
                            BabyCall.Accept -> acceptBaby()
                            BabyCall.Drop -> dropBabyProposal()
                        }
                    }
                }
            },
            { a, b -> names.display(a, b) },
            { userId },
            pairing::applyServer,
            { pairing.refresh() },
            { syncPairScreen() },
            viewModelScope,
        ),
        cardRecords = cardRecords,
    )

    // Without a persistent outbox, queue into a fresh temporary directory.
    private val outboxFile = outbox ?: Outbox(java.nio.file.Files.createTempDirectory("selmelio-outbox").toFile())

    // The open bond's kind; defaults to the partner line until the bond state emits.
    private val openBondKind: StateFlow<Bond.Kind> = bonds.state.map { it.kind }.stateIn(
        viewModelScope, SharingStarted.Eagerly, Bond.Kind.PARTNER,
    )

    /**
     * The visit model and the composer share `outboxFile`. A confirmed tap is handed to chat
     * through `confirm`. Kind and tap poster come from eagerly shared flows, so they hold current
     * values even with no other subscriber.
     */
    private val visit = VisitViewModel(
        api = api,
        pairing = pairing,
        outbox = outboxFile,
        io = io,
        schedule = scheduleOutbox,
        onSent = { syncPairScreen() },
        onTapSent = { entry, response -> chat.confirm(entry, response) },
        kind = openBondKind,
        failNotice = { userId },
        tapPoster = bonds.state.map { it.tap }.stateIn(viewModelScope, SharingStarted.Eagerly, null),
    )

    /**
     * Pending messages are added to chat and dropped from it through the callbacks passed here.
     * Sends queue into the shared outbox and can be rescheduled with `scheduleOutbox`.
     */
    private val composer = ChatComposerModel(
        api,
        { pairing.currentKey() },
        { userId },
        outboxFile,
        chat,
        scheduleOutbox,
        io,
        { entry, response -> chat.confirm(entry, response) },
        { syncPairScreen() },
        { chat.addPending(it) },
        { chat.drop(it) },
        localOnly = { partnerBond() },
        memos = memoRecorder,
    )

    /**
     * This block has to follow `outboxFile`, because chat reads the queued ids from it.
     */
    init {
        // Chat asks the outbox for its queued ids each time through this lambda.
        chat.outboxIds = { outboxFile.ids() }
    }

    /**
     * Doubles are tied to the secret store and to the partner-bond test.
     */
    private val doubles = DoubleController(api, pairing, store, bonds::isPartnerCouple, io)

    /**
     * Both doubles hooks are active only when `syncDoubles` is set.
     */
    init {
        if (syncDoubles) {
            viewModelScope.launch(io) {
                // Null ids are not filtered here. Emissions "a", null, "a" call `restore("a")`,
                // then `restore(null)`, then `restore("a")`.
                pairing.state.map { it.coupleId }.distinctUntilChanged().collect { doubles.restore(it) }
            }
        }
        if (syncDoubles) {
            // Each passed check starts an upload on `io` without waiting for it to finish.
            pairing.onCheckPassed = {
                viewModelScope.launch(io) { doubles.upload() }
            }
        }
        // From here on, pairing asks the bond controller before sealing or showing a widget.
        pairing.sealGuard = bonds::canSeal
        pairing.widgetGuard = bonds::canShowWidget
    }

    /**
     * This object has no state of its own and can serve as a monitor for `synchronized` blocks.
     */
    private val bestieLock = Any()

    /**
     * The pair screen is re-synced after a hatch.
     */
    private val hatch = HatchViewModel(api, pairing, io) { syncPairScreen() }

    /**
     * This starts as the ribbon wrap.
     */
    private var waitingWrap = EggWrap.RIBBON

    /**
     * This stays null until a tab is requested.
     */
    private val _tab = MutableStateFlow<Tab?>(null)
    val requestedTab: StateFlow<Tab?> = _tab.asStateFlow()

    /**
     * This stays null until an event is requested.
     */
    private val _event = MutableStateFlow<String?>(null)
    val requestedEvent: StateFlow<String?> = _event.asStateFlow()

    /**
     * The atomic reference lets one bond tap be set or swapped without a lock.
     */
    private val bondTap = AtomicReference<BondTap?>(null)

    /**
     * A coroutine mutex suspends waiting callers instead of blocking, and it is not reentrant.
     */
    private val switchLock = Mutex()

    // Child of the view model's job, so one failed tap does not cancel the others.
    private val tapWork: CompletableJob = SupervisorJob(viewModelScope.coroutineContext[Job])

    /**
     * This stays null until a letter route is set.
     */
    private val _letterRoute = MutableStateFlow<LetterRoute?>(null)
    val letterRoute: StateFlow<LetterRoute?> = _letterRoute.asStateFlow()
}
