/*
 * Builds every feature model of the signed-in app around one PairingController and connects them
 * to each other. Almost every store reads the couple key lazily through `pairing.currentKey()` and
 * gets the same `viewModelScope` and `io` dispatcher, so their work is cancelled when the view
 * model is cleared. Property initialisers and `init` blocks run top to bottom, so a model can only
 * use models declared above it unless it reads them inside a lambda. Pair-state changes, live
 * events and callbacks mostly lead back to `syncPairScreen()`. That keeps the pair screen in step
 * with changes from any feature.
 *
 * pairedScreens lists the screens that count as paired; link and tab requests wait for them.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.Counts
import com.selmelio.app.R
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
import com.selmelio.app.me.RecapSources
import com.selmelio.app.me.RecapStore
import com.selmelio.app.me.ScrapbookStore
import com.selmelio.app.me.showsDoubles
import com.selmelio.app.nearby.InMemorySideBySideStore
import com.selmelio.app.nearby.SideBySideHost
import com.selmelio.app.pair.BondChoiceStore
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.DoubleResult
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pair.PracticeFarewellStore
import com.selmelio.app.pair.WrapStore
import com.selmelio.app.pet.AudioOut
import com.selmelio.app.pet.BondDraft
import com.selmelio.app.pet.DraftDelivery
import com.selmelio.app.pet.DraftMode
import com.selmelio.app.pet.HatchViewModel
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.app.pet.PetDraft
import com.selmelio.app.pet.PetDraftStore
import com.selmelio.app.pet.SqueakPlayer
import com.selmelio.app.pet.SqueakSweep
import com.selmelio.app.pet.TalkEditorViewModel
import com.selmelio.app.pet.VoiceUploadStore
import com.selmelio.app.pet.bondScreen
import com.selmelio.app.pet.petScreen
import com.selmelio.app.push.FcmRegistrar
import com.selmelio.app.push.PushMapper
import com.selmelio.app.share.CardFiles
import com.selmelio.app.shop.RoomStore
import com.selmelio.app.shop.ShelfStore
import com.selmelio.app.shop.ShopStore
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.OutboxEntry
import com.selmelio.app.visit.VisitViewModel
import com.selmelio.app.widget.AndroidWidgets
import com.selmelio.app.widget.WidgetSink
import com.selmelio.core.DiaryStateStore
import com.selmelio.core.DiaryStore
import com.selmelio.core.ModelDiaryWriter
import com.selmelio.core.TurnStore
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.ofLink
import com.selmelio.core.crypto.BabySeal
import com.selmelio.core.crypto.DoubleLink
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Identity
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.model.Hue
import com.selmelio.core.model.MePatch
import com.selmelio.core.model.SessionResponse
import com.selmelio.core.rules.DayKeepsake
import com.selmelio.core.rules.PendingGesture
import com.selmelio.core.rules.PracticeFarewell
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull


private val pairedScreens = setOf<Screen>(Screen.Pair, Screen.Paired, Screen.Make, Screen.Waiting,
    Screen.Hatch, Screen.Home, Screen.Draft)

/**
 * Feature toggles and platform services come in as constructor arguments, and a nullable argument
 * switches its feature off. A null `keepsakeDir` gives no poster, null `drafts` gives no draft
 * delivery, and a null `sideBySideFactory` falls back to an in-memory Side by Side store.
 */
class SignInViewModel internal constructor(
    val api: Api,
    val store: SecretStore,
    private val names: NameStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** The device's time zone, read fresh on each use. */
    private val timeZone: () -> String = { ZoneId.systemDefault().id },
    private val voiceUploads: VoiceUploadStore,
    /** The persistent gesture outbox; `null` falls back to one in a temporary directory. */
    private val outbox: Outbox?,
    scheduleOutbox: () -> Unit,
    /** Where keepsake posters are cached; `null` means no posters are rendered. */
    keepsakeDir: File?,
    scheduleKeepsake: (Instant) -> Unit,
    cancelKeepsake: () -> Unit,
    planReminders: ReminderScheduler?,
    internal val memoRecorder: MemoRecorder,
    private val push: FcmRegistrar?,
    private val pushToken: suspend () -> String?,
    seenLetters: SeenLetters,
    private val gearCache: GearCache?,
    internal val questionPacks: QuestionPackStore?,
    private val widgets: WidgetSink,
    internal val counts: Counts?,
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
    internal val diaryStateStore: DiaryStateStore?,
    private val diaryModel: ModelDiaryWriter?,
    gameBests: GameBestStore,
) : ViewModel() {

    // The signed-in player's id.
    internal var userId: String? = null

    /**
     * Starts as resuming when the secret store already holds a saved session, and not when it
     * does not.
     */
    internal val _state = MutableStateFlow(
        SignInState(resuming = store.session != null),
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
    val sideBySide: SideBySideHost? =
        sideBySideFactory?.invoke(pairing, viewModelScope)

    /**
     * Moves this account's keys from another phone when the server holds a different one.
     */
    val keys = KeyTakeover(api, store, io)

    // The shop catalogue and the couple's shelf.
    val shop = ShopStore(api, { pairing.state.value.couple }, { pairing.applyServer(it) ?: it }, viewModelScope, io)
    /**
     * The shelf gets the shop instance itself, so it works on the catalogue loaded by `shop`.
     */
    val shelf = ShelfStore(api, { pairing.state.value.couple }, shop, viewModelScope, io)

    /**
     * The room reads the couple and opener through lambdas, so it always sees current
     * values. `follow` is handed the pairing state reduced to its couple, so the room tracks
     * couple changes.
     */
    val room = RoomStore(
        api,
        { pairing.state.value.couple },
        { pairing.opener },
        viewModelScope,
        io,
    ).also { room -> room.follow(pairing.state.mapNotNull { it.couple }) }

    // Live sync; each egg prize reloads the shop catalogue and then the shelf.
    val live = LiveController(
        api = api,
        store = store,
        pairing = pairing,
        scope = viewModelScope,
        io = io,
        onEggPrize = {
            shop.load()
            shop.loadShelf()
        },
    )

    /**
     * Chat has to come after `live` because it attaches to the live event flow. Outgoing chat
     * events go straight to `api.events`.
     */
    val chat = ChatStore(
        fetch = api::events,
        open = pairing::openEvent,
        scope = viewModelScope,
        io = io,
    ).also { it.attach(live.events) }

    // Game actions go out through the live controller; the game store follows the current couple.
    val games = GameViewModel(
        send = live::play,
        myId = { userId },
        coupleId = { pairing.state.value.couple?.id },
        bests = gameBests,
        scope = viewModelScope,
    ).also { g ->
        live.games = g.store
        // This runs on `io` and lasts as long as the view model scope.
        viewModelScope.launch(io) {
            // Null couple ids are dropped and repeats are skipped, so `onCouple` fires only when
            // the couple actually changes. For example, emissions "a", null, "a", "b" call
            // `onCouple("a")` and then `onCouple("b")`.
            pairing.state.map { it.couple?.id }.filterNotNull().distinctUntilChanged().collect { g.onCouple(it) }
        }
    }

    /**
     * The result is true only when a couple exists and the bond controller marks it as a
     * partner couple. With no couple, `null == true` gives false. `bonds` is declared further down,
     * so this lambda must not be called before that property is set. Questions, plans, letters
     * and draft delivery all share this predicate as their local-only test.
     */
    private val partnerBond: () -> Boolean = {
        pairing.state.value.couple?.id?.let { bonds.isPartnerCouple(it) } == true
    }
    /**
     * The couple and opener are read fresh on each call, so the question store never
     * holds a stale couple.
     */
    val questions = QuestionStore(
        api = api,
        couple = { pairing.state.value.couple },
        opener = { pairing.opener },
        scope = viewModelScope,
        io = io,
        partnerBond = partnerBond,
    )
    /**
     * The diary store factory receives the state store (the activity always supplies one) and the
     * model writer unchanged.
     * Feature use is counted only when `counts` is present.
     */
    val diary = DiaryModel(
        viewModelScope,
        io,
        { counts?.countFeature(it) },
        { pairing.state.value.couple?.practice == true },
        { onChange ->
            DiaryStore(
                api, { pairing.state.value.couple }, { pairing.opener },
                stateStore = diaryStateStore!!, model = diaryModel,
                onState = { pairing.applyServer(it) }, onChange = onChange,
            )
        },
    )
    /**
     * Turn cards are kept through a `TurnStore` that reports changes back to the model.
     */
    val turns = TurnCardModel(
        scope = viewModelScope, io = io,
        build = { onChange -> TurnStore(api, { pairing.state.value.couple }, { pairing.opener }, onChange = onChange) },
    )
    /**
     * Server results from moods are applied back into the pairing state.
     */
    val moods = MoodStore(
        api,
        { pairing.state.value.couple },
        { pairing.opener },
        { pairing.applyServer(it) ?: it },
        viewModelScope,
        io,
    )
    /**
     * Reminders are wired only when a reminder scheduler was supplied, and otherwise the plan
     * store gets null. Its refresh callback re-syncs the pair screen.
     */
    val plans = PlanStore(
        api,
        { pairing.state.value.couple },
        { pairing.opener },
        planReminders?.let { PlanReminders(it) },
        viewModelScope,
        io,
        userId = { userId.orEmpty() },
        partnerBond = partnerBond,
    )
    /**
     * The counting callback ignores its second argument and counts only the feature name.
     */
    val recap = RecapStore(
        {
            val opener = pairing.opener
            RecapSources(
                api::events,
                api::questions,
                api::scrapbook,
                api::letters,
                pairing::openEvent,
                { day -> opener?.openAnswers(day) ?: day },
                { entries ->
                    val couple = pairing.state.value.couple
                    val names = couple?.let {
                        mapOf(it.myPet.id to it.myPet.design.name, it.theirPet.id to it.theirPet.design.name)
                    }.orEmpty()
                    opener?.openScrapbook(entries, names) ?: entries
                },
                { letters -> opener?.openLetters(letters) ?: letters },
                { opener != null },
            )
        },
        { pairing.state.value.couple },
        { feature, _ -> counts?.countFeature(feature) },
        viewModelScope,
        io,
        zone = { ZoneId.of(timeZone()) },
    )
    /**
     * Scrapbook pages are fetched through `api.scrapbook` for the current couple key.
     */
    val scrapbook = ScrapbookStore(
        api::scrapbook,
        { pairing.opener },
        { pairing.state.value.couple },
        viewModelScope,
        io,
    )

    /**
     * Letters share the partner-bond predicate and the seen-letters record.
     */
    val letters = LetterStore(
        api = api,
        couple = { pairing.state.value.couple },
        opener = { pairing.opener },
        seen = seenLetters,
        scope = viewModelScope,
        io = io,
        partnerBond = partnerBond,
    )

    // The keepsake poster: null when no keepsake directory is given.
    private val keepsakes: KeepsakePoster? = keepsakeDir?.let { dir ->
        KeepsakePoster(
            api = api,
            dir = dir,
            sealKey = { pairing.currentKey() },
            isPartnerCouple = { coupleId -> bonds.isPartnerCouple(coupleId) },
            epoch = { pairing.sessionEpoch },
            applyServer = { couple -> pairing.applyServer(couple) },
            countFeature = { feature -> counts?.countFeature(feature) },
            schedule = scheduleKeepsake,
            cancel = cancelKeepsake,
            delay = { DayKeepsake.randomDelay(Random) },
            io = io,
        )
    }

    // Live events collected for the keepsake poster.
    internal val keepsakeLive = CopyOnWriteArrayList<GestureEvent>()

    /**
     * The bond controller calls back into this class to reload bond stores after a switch, drop
     * per-bond drafts and reload the bond maker. When the bond ends, pairing clears the controller.
     */
    val bonds: BondController = BondController(
        api,
        pairing,
        bondChoices,
        { userId },
        io,
        { reloadBondStores() },
        { id -> drafts?.bond(id)?.deleteAll() },
        { dropBondDrafts() },
        { make.loadBond() },
        { bestieWidgets?.nextListRound() ?: 0L },
        { list, round -> bestiesListed(list, round) },
    ).also { controller ->
        pairing.onBondGone = { SignInViewModelBondGone(controller)() }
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
                bonds.state.collect { sideBySide.refresh() }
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
        pairing.onApplied = ::notePracticeFarewell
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
                live.events.collect { if (it.coupleMoment != null) keepsakeLive.add(it) }
            }
            viewModelScope.launch(io) {
                // Each pair state with a couple has the poster checked against it, the plans'
                // countdowns and the kept moments.
                pairing.state.collect { state ->
                    state.couple?.let { k.check(it, plans.countdowns(), keepsakeLive.toList()) }
                }
            }
        }
        viewModelScope.launch(io) {
            // Every pair state emission, duplicates included, re-syncs the pair screen.
            pairing.state.collect { syncPairScreen() }
        }
        viewModelScope.launch(io) { pairing.state.collect(SyncCollector(this@SignInViewModel)) }
        // Question packs are loaded on `io` and then follow the pair state. Nothing runs when no
        // pack store exists.
        questionPacks?.let { packs ->
            viewModelScope.launch(io) { loadStore(packs, this@SignInViewModel) }
        }
        // Cached gear is loaded, then follows the pair state, so items can show before the
        // catalogue loads.
        gearCache?.let { cache ->
            viewModelScope.launch(io) { loadGear(cache, this@SignInViewModel) }
        }
    }

    // Decrypts sealed media bytes; the loader goes through this property so it can be replaced.
    internal var mediaOpener: (ByteArray, SealContext) -> ByteArray? =
        { env, ctx -> pairing.opener?.openMedia(env, ctx) }
    /**
     * The loader calls a lambda that reads `mediaOpener` at each use. A reassigned opener
     * therefore takes effect for later loads, whereas capturing `mediaOpener` once would keep the
     * first one.
     */
    val media = MediaLoader(
        api::media,
        { sealed, context -> checkNotNull(mediaOpener(sealed, context)) },
        viewModelScope,
        io,
    )

    /**
     * This is direct pet creation. A bond draft is wired only when a draft store exists, and it
     * reads the header bond at call time, giving null when there is none.
     */
    val make: MakePetViewModel = MakePetViewModel(
        api, pairing, io, voiceUploads,
        bondDraft = drafts?.let { d ->
            BondDraft({ bonds.headerBond?.let { d.bond(it) } }, { userId })
        },
        onCouple = ::syncPairScreen,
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
    }?.also { pairing.onCouple = it::settle }

    // The saved pet draft, or null when there is none.
    private val _draftState = MutableStateFlow<DraftView?>(null)
    /**
     * This is the read-only draft view.
     */
    val draftState: StateFlow<DraftView?> = _draftState.asStateFlow()
    /**
     * A second maker works in draft mode. It gets null mode when there is no draft store.
     */
    val draftMaker = MakePetViewModel(
        api = api,
        pairing = pairing,
        io = io,
        uploads = voiceUploads,
        draft = drafts?.let {
            // Parking a draft counts "make_first" before the state refreshes. Confirming adoption
            // goes on to `choosePairFirst(true)`.
            DraftMode(
                store = it,
                userId = { userId },
                onWrapped = { parked ->
                    if (parked) counts?.countFeature("make_first")
                    refreshDraftState()
                    syncPairScreen()
                },
                onPairFirst = { choosePairFirst(true) },
            )
        },
    )

    /**
     * The talk editor shares the controller and voice uploads with the pet makers.
     */
    val talk = TalkEditorViewModel(api = api, pairing = pairing, io = io, uploads = voiceUploads)

    /**
     * The id of each couple whose colour is saved is counted as a feature.
     */
    val colour = PetColourViewModel(
        api = api,
        pairing = pairing,
        io = io,
        onSaved = { counts?.countFeature(it) },
    )

    // Seen adventure tiles, pushed to the server; pending marks are flushed at start.
    val adventures = AdventureSeenSync(
        api::markAdventureSeen,
        adventureSeen,
        { store.session != null },
        viewModelScope,
        io,
    ).also { it.flush() }

    /**
     * The season is read on `io`. Without Side by Side, Home gets an in-memory store and an empty
     * noticed flow, so it always has both. Baby calls are sent on `io`, and the resulting changes
     * go back through pairing; an expired session on the way signs the user out.
     */
    val home = HomeViewModel(
        pairing.state,
        reactions = live.reactions,
        seen = adventureSeen,
        onUnwrap = adventures::unwrap,
        fetchSeason = { withContext(io) { api.season() } },
        seasons = seasonStore,
        sideBySide = sideBySide?.store ?: InMemorySideBySideStore(),
        sideBySideNoticed = sideBySide?.noticed ?: emptyFlow(),
        countFeature = { counts?.countFeature(it) },
        isPartnerBond = bonds::isPartnerCouple,
        bondChanges = bonds.state,
        baby = BabyActions(
            { call ->
                withContext(io) {
                    api.forBond(null).run {
                        // A when used as an expression must be exhaustive, so each new BabyCall
                        // variant needs a branch.
                        when (call) {
                            is BabyCall.Propose -> proposeBaby(call.sealed)
                            BabyCall.Accept -> acceptBaby()
                            BabyCall.Drop -> dropBabyProposal()
                        }
                    }
                }
            },
            { raw, coupleId -> pairing.currentKey()?.let { BabySeal.seal(raw, it, coupleId) } },
            { pairing.mayLeave },
            { pairing.applyServer(it) ?: it },
            { pairing.refresh() },
            { expired() },
            viewModelScope,
        ),
        cardRecords = cardRecords,
    )

    // Without a persistent outbox, queue into a fresh temporary directory.
    private val outboxFile = outbox ?: Outbox(java.nio.file.Files.createTempDirectory("selmelio-outbox").toFile())

    // The open bond's kind; defaults to the partner line until the bond state emits.
    val openBondKind: StateFlow<Bond.Kind> = bonds.state.map { ui -> ui.bonds.firstOrNull { it.id == ui.chosen }?.kind ?: Bond.Kind.PARTNER }.stateIn(
        viewModelScope, SharingStarted.Eagerly, Bond.Kind.PARTNER,
    )

    /**
     * The visit model and the composer share `outboxFile`. A delivered tap is handed to chat
     * through `delivered`. Kind and chosen bond come from eagerly shared flows, so they hold
     * current values even with no other subscriber.
     */
    internal val visit = VisitViewModel(
        api = api,
        pairing = pairing,
        outbox = outboxFile,
        io = io,
        scheduleRetry = scheduleOutbox,
        onSignedOut = { expired() },
        onEntryDelivered = { entry, response -> chat.delivered(entry.id, response.event) },
        bondKind = openBondKind,
        headerBond = { bonds.headerBond },
        bondId = bonds.state.map { it.chosen }.stateIn(viewModelScope, SharingStarted.Eagerly, null),
    )

    /**
     * Sends queue into the shared outbox and can be rescheduled with `scheduleOutbox`.
     */
    val composer = ChatComposerModel(
        api,
        { pairing.currentKey() },
        { pairing.state.value.couple?.id },
        outboxFile,
        chat,
        scheduleOutbox,
        io,
        { entry, response -> chat.delivered(entry.id, response.event) },
        { expired() },
        bondId = { bonds.headerBond },
        memoRecorder = memoRecorder,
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
    val doubles = DoubleController(api, pairing, store, bonds::isPartnerCouple, io)

    /**
     * Both doubles hooks are active only when `syncDoubles` is set.
     */
    init {
        if (syncDoubles) {
            viewModelScope.launch(io) {
                // When the couple or its doubles revision moves, the doubles are synced and any
                // waiting double runs; no couple syncs nothing.
                pairing.state.map { s -> s.couple?.let { it.id to it.doublesRev } }.distinctUntilChanged().collect {
                    it ?: return@collect
                    doubles.sync(); runWaitingDouble()
                }
            }
        }
        if (syncDoubles) {
            // Each passed check starts an upload on `io` without waiting for it to finish.
            pairing.onCheckPassed = {
                viewModelScope.launch(io) { doubles.sync() }
            }
        }
        // From here on, pairing asks the bond controller before sealing or showing a widget.
        pairing.sealGuard = bonds::holdsCouple
        pairing.widgetGuard = bonds::isPartnerCouple
    }

    /**
     * This object has no state of its own and can serve as a monitor for `synchronized` blocks.
     */
    private val bestieLock = Any()

    /**
     * The pair screen is re-synced after a hatch.
     */
    val hatch = HatchViewModel(api, pairing, io) { meeting = it; syncPairScreen() }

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

    // Bumped each time a tapped bond choice finishes, so waiters can re-check bondTap.
    private val tapDone = MutableStateFlow(0)

    /**
     * A coroutine mutex suspends waiting callers instead of blocking, and it is not reentrant.
     */
    internal val switchLock = Mutex()

    // Child of the view model's job, so one failed tap does not cancel the others.
    private val tapWork: CompletableJob = SupervisorJob(viewModelScope.coroutineContext[Job])

    /**
     * This stays null until a letter route is set.
     */
    private val _letterRoute = MutableStateFlow<LetterRoute?>(null)
    val letterRoute: StateFlow<LetterRoute?> = _letterRoute.asStateFlow()

    /**
     * Passed to petScreen and bondScreen when choosing the next screen; reloadBondStores sets it
     * back to false.
     */
    private var meeting: Boolean = false
    /**
     * Clears every in-progress edit tied to the open bond; runs from the onBondsDropped hook and
     * again inside each reload.
     */
    private fun dropBondDrafts() {
        composer.reset()
        visit.clearNote()
        talk.reset()
        colour.reset()
        make.bondChanged()
        // The unsent letter goes too.
        letters.composerDraft = null
    }

    /** Resets every couple-scoped store and reloads it for the current couple. */
    private suspend fun reloadBondStores() {
        // Every store is emptied before it reloads, so data from the previous couple never mixes
        // with the new one.
        keepsakes?.reset(); keepsakeLive.clear(); doubles.clear(); dropBondDrafts()
        live.clear(); games.reset(); live.sync()
        chat.clear(); chat.loadNewest(); questions.reset(); plans.reset(); turns.reset()
        diary.reset()
        // With no couple, the per-couple syncs are skipped and those stores stay reset. The diary
        // also needs diaryStateStore before it syncs.
        val bondCouple = pairing.state.value.couple
        if (bondCouple != null) { questions.sync(bondCouple); plans.sync(bondCouple); turns.sync(bondCouple)
            if (diaryStateStore != null) diary.sync(bondCouple) }
        moods.reset(); letters.reset(); letters.reload()
        scrapbook.clear(); recap.reset(); scrapbook.load()
        // The shop is reset before load and loadShelf, so the shelf is rebuilt from an empty shop.
        shop.reset(); shelf.reset(); shop.load(); shop.loadShelf(); room.reset(); room.reload()
        adventures.clearPending(); media.clear()
        // Runs last, after every store has reloaded, so the pet maker and the screen choice see
        // the new couple.
        meeting = false
        make.loadBond()
        syncPairScreen()
    }

    /**
     * Advances the signed-in user's practice-farewell record for [couple].
     * Does nothing while a header bond is open.
     */
    internal fun notePracticeFarewell(couple: CoupleState?) {
        // While a header bond is open, neither the stored record nor practiceBye changes.
        if (bonds.headerBond != null) return
        // Prefers the couple's own member id and falls back to userId; with neither, nothing
        // happens.
        val acting = couple?.me?.id ?: userId ?: return
        val saved = farewell.load(acting)
        // Receives the saved record plus (couple id, practice) when a couple exists, or null
        // otherwise; it is written back only when it changed.
        val next = PracticeFarewell.next(saved, couple?.let { it.id to it.practice })
        if (next != saved) farewell.save(acting, next)
        // A farewell that just became pending after a practice couple drops that couple's content.
        if (saved.practiceCoupleId != null && next.byePending && !saved.byePending) {
            // Example: saved has practiceCoupleId set and byePending false, and next has
            // byePending true, so content is dropped once. Later calls see saved.byePending true
            // and skip this.
            forgetPracticeContent()
        }
        _practiceBye.value = next.byePending
    }

    /** Drops queued work and reloads every couple-scoped store. */
    private fun forgetPracticeContent() {
        // Queued work is cleared synchronously before the reload is launched on io.
        clearQueued()
        viewModelScope.launch(io) { reloadBondStores() }
    }

    /** Hides the farewell and stores it as dismissed. */
    fun dismissPracticeBye() {
        // When nothing is showing, the stored record is left untouched.
        if (!_practiceBye.value) return
        _practiceBye.value = false
        // Reloads the latest record before marking it dismissed. If no id is known, the flag is
        // hidden but nothing is stored.
        val acting = pairing.state.value.couple?.me?.id ?: userId ?: return
        farewell.save(acting, PracticeFarewell.dismissed(farewell.load(acting)))
    }

    /** Request a tab for the current composition to consume once. */
    fun openTab(tab: Tab) { _openTab.value = tab }

    /** Clear after consumption so subsequent recompositions don't re-consume. */
    fun tabOpened() { _openTab.value = null }

    /** A squeak player that opens audio with the couple's current opener. */
    fun squeakPlayer(out: AudioOut): SqueakPlayer =
        SqueakPlayer(api, opener = { pairing.opener }, out = out, io = io)

    /** This user's stored pet draft, if any. */
    private fun loadedDraft(): PetDraft? =
        userId?.let { drafts?.load(it) }

    /**
     * A null drafts store gives null. No draft with pairFirst off also gives null. No draft with
     * pairFirst on gives DraftView(PINK, wrapped false, pairFirst true).
     */
    private fun refreshDraftState() {
        val store = drafts
        val draft = loadedDraft()
        _draftState.value = if (store == null || (draft == null && !store.pairFirst)) null
            else DraftView(
                hue = draft?.design?.hue ?: Hue.PINK,
                wrapped = draft?.wrapped == true,
                pairFirst = store.pairFirst,
            )
    }

    /** The pet screen when one applies, otherwise the bond screen for the current draft. */
    private fun nextBondScreen(): Screen =
        petScreen(pairing.state.value.couple, meeting)
            ?: bondScreen(
                pairing.state.value.couple,
                meeting,
                loadedDraft(),
                drafts?.pairFirst == true,
                drafts != null,
            )

    /** Stores whether to pair before making the pet. */
    fun choosePairFirst(on: Boolean) {
        // With no draft store the assignment is skipped, but the state and screen are still
        // refreshed.
        drafts?.pairFirst = on
        refreshDraftState()
        syncPairScreen()
    }

    /** Make the pet first, then pair. */
    fun makeFirst() = choosePairFirst(false)

    /** Reopens the wrapped draft for editing. */
    fun editDraft() {
        // Unwraps first, then turns pairFirst off, so the refreshed state and screen point back to
        // pet making.
        draftMaker.unwrap()
        drafts?.pairFirst = false
        refreshDraftState()
        syncPairScreen()
    }

    /**
     * Wraps only draftMaker; draftState and the screen are left for later refreshes.
     */
    fun wrapDraft() {
        draftMaker.wrap()
    }


    private var waitingLink: PairingLink.Parsed? = null
    /**
     * The raw URL is kept because acceptDouble works from the URL, not the parsed form.
     */
    private var waitingDouble: String? = null
    private var bestieJob: Job? = null
    /**
     * Highest round accepted so far; it and bestieJob are read and written only under bestieLock.
     */
    private var bestieRound = 0L
    // Only the newest round's list reaches the widgets; an older pending one is cancelled.
    private fun bestiesListed(list: List<Bond>, round: Long) {
        val widgets = bestieWidgets ?: return
        // Captured now so that a job running after the session epoch changes skips the widget
        // update.
        val sessionEpoch = pairing.sessionEpoch
        // Created lazily so that a stale round can be cancelled before it ever runs.
        val job = viewModelScope.launch(io, CoroutineStart.LAZY) {
            SignInViewModelBestiesJob(widgets, this@SignInViewModel, list, round, sessionEpoch)(this)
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
    internal suspend fun runWaitingDouble() {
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


    /** Starts practice pairing, then syncs the pair screen. */
    fun startPractice() {
        viewModelScope.launch {
            pairing.startPractice()
            syncPairScreen()
        }
    }

    /** Normalises a typed invite code and opens it when it has 6 to 8 letters or digits. */
    fun acceptCode(text: String) {
        // Example: "ab-12 cd" becomes "AB-12 CD" and then "AB12CD", six characters, so it passes
        // the length check.
        val clean = text.uppercase().filter { it.isLetterOrDigit() }
        // Shorter or longer codes are dropped silently, with no state change.
        if (clean.length !in 6..8) return
        viewModelScope.launch { openNow(PairingLink.Parsed(PairingLink.Kind.Invite(clean), null)) }
    }

    fun refresh() {
        viewModelScope.launch { refreshNow() }
    }

    /**
     * Refreshes pairing. A returned key starts the key move; otherwise the pair screen is
     * synced and pending visits are flushed.
     */
    internal suspend fun refreshNow() {
        val used = pairing.refresh()
        if (used != null) {
            keys.begin(used)
            _state.update {
                // These copy arguments are positional, so they depend on the state class's
                // parameter order.
                it.copy(Screen.MoveKeys, false, null)
            }
        } else {
            syncPairScreen()
            visit.flushNow()
        }
    }

    fun dismissPairNotice() = pairing.dismissNotice()
    fun dismissPairWarning() = pairing.dismissWarning()
    fun dismissPairMessage() = pairing.dismissMessage()

    fun startEmail(address: String) {
        viewModelScope.launch { startEmailNow(address) }
    }

    fun resend() {
        viewModelScope.launch { resendNow() }
    }

    fun verify(code: String) {
        viewModelScope.launch { verifyNow(code) }
    }

    fun google(idToken: String) {
        viewModelScope.launch { signInWithGoogle(idToken) }
    }

    fun dev(name: String) {
        viewModelScope.launch { devSignIn(name) }
    }

    private var resumeStarted = false
    /**
     * Starts the returning-user resume.
     */
    fun resumeIfSignedIn() {
        // The flag is set before launching, so repeated calls never start a second resume.
        if (resumeStarted || !_state.value.resuming) return
        resumeStarted = true
        viewModelScope.launch { resume() }
    }

    /**
     * This is set only after an email sign-in call returns without throwing, so resendNow does
     * nothing until then.
     */
    private var email: String? = null

    fun openEmail() = _state.update { it.copy(screen = Screen.EmailEntry, message = null, resent = false) }

    fun closeEmail() = _state.update { it.copy(screen = Screen.Welcome, message = null) }

    fun dismissMessage() = _state.update { it.copy(message = null, resent = false) }

    fun googleFailed() = _state.update { it.copy(message = Message.Res(R.string.sign_in_google_failed)) }

    fun retryResume() {
        viewModelScope.launch { resume() }
    }

    fun moveKeys() = keys.showCode()

    fun keysBack() = keys.back()

    fun scannerFailed() = keys.scannerFailed()

    fun askFresh() = keys.askFresh()

    fun cancelFresh() = keys.cancelFresh()

    /** The sign-in methods linked to this account, as the server lists them. */
    suspend fun signInProviders(): List<Identity.Provider> =
        withContext(io) { api.identities().identities.map { it.provider } }

    fun scanned(text: String) {
        viewModelScope.launch { takeKeysNow(text) }
    }

    fun startFresh() {
        viewModelScope.launch { startFreshNow() }
    }

    /** Takes the keys from the scanned text and carries on if it took. */
    internal suspend fun takeKeysNow(text: String) {
        if (keys.take(text)) carryOn()
    }

    /** Confirms the fresh-key question and carries on if it took. */
    internal suspend fun startFreshNow() {
        // An ApiError from confirmFresh ends the flow as expired. carryOn runs only when
        // confirmFresh returned true.
        val moved = try {
            keys.confirmFresh()
        } catch (failure: ApiError) {
            expired(); return
        }
        if (moved) carryOn()
    }

    private suspend fun carryOn() {
        // The state is marked busy before afterSession runs. A 401 ApiError counts as expired, and
        // any other status counts as unreachable.
        _state.update { it.copy(busy = true) }
        try {
            afterSession()
        } catch (failure: ApiError) {
            if (failure.status == 401) expired() else cantReach()
        }
    }

    internal suspend fun startEmailNow(address: String) {
        // The cleaned value is the one that is sent, stored in email and shown, so a later resend
        // uses exactly the same form.
        val cleaned = address.trim().lowercase()
        if (!busy()) return
        attempt {
            withContext(io) { api.emailStart(cleaned) }
            email = cleaned
            _state.update { it.copy(screen = Screen.EmailCode, sentTo = cleaned) }
        }
    }

    internal suspend fun resendNow() {
        // If startEmailNow has never completed, there is no stored address and resend returns
        // without a call.
        val address = email ?: return
        attempt { withContext(io) { api.emailStart(address) } }
    }


    // ---------------------------------------------------------- email code

    internal suspend fun verifyNow(code: String) {
        // With no code requested yet, verification returns silently.
        val email = email ?: return
        // Only exactly six ASCII digits pass, so "12345" or "12a456" returns without a network
        // call.
        if (code.length != 6 || !code.all { it in '0'..'9' }) return
        // When busy() returns false, the attempt stops before any request.
        if (!busy()) return
        try {
            val session = withContext(io) { api.emailVerify(email, code) }
            // Reached only on success, since an ApiError jumps to fail(); a later verify then
            // needs a fresh code request.
            this.email = null
            _state.update { it.copy(sentTo = "") }
            begin(session)
        } catch (e: ApiError) {
            fail(e)
        }
    }

    // ---------------------------------------------------------- Google

    internal suspend fun signInWithGoogle(idToken: String) {
        if (!busy()) return
        try {
            val session = withContext(io) { api.signInWithGoogle(idToken) }
            begin(session)
        } catch (e: ApiError) {
            fail(e)
        }
    }

    // ---------------------------------------------------------- dev

    /**
     * Signs in through the developer endpoint under the given name,
     * falling back to a default name when it is blank.
     */
    internal suspend fun devSignIn(name: String) {
        // Trimming happens before the busy check, so "  Ada " is sent as "Ada" and "   " becomes
        // "Juno".
        val trimmed = name.trim().ifEmpty { "Juno" }
        if (!busy()) return
        try {
            val session = withContext(io) { api.devSignIn(trimmed) }
            // The name is saved only after the endpoint returns a session.
            names.setName(trimmed)
            begin(session)
        } catch (e: ApiError) {
            fail(e)
        }
    }

    // ---------------------------------------------------------- session

    /** Picks up a stored session, if there is one, and continues from it. */
    internal suspend fun resume() {
        if (store.session == null) return
        // let yields diary, so it is foregrounded only when diaryStateStore is non-null.
        diaryStateStore?.let { diary }?.foreground()
        _state.update { it.copy(resuming = true, message = null) }
        try {
            afterSession()
        } catch (e: ApiError) {
            // Only a 401 ends the session; any other error is reported as unreachable
            if (e.status == 401) expired() else cantReach()
        }
    }


    /** Bumped by every tap, so a late bond choice can tell that it is stale. */
    private var tapSerial = 0

    /**
     * A null id means the tap asks for the partner bond.
     */
    private class BondTap(val id: String?)

    fun saveName(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        names.setName(clean)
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
        _state.update { it.copy(screen = Screen.EmailEntry, message = null) }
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
        }.also { tapDone.update { n -> n + 1 } }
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
                bonds::isPartnerCouple,
            )
        ) return
        viewModelScope.launch(io) { doubles.refresh() }
    }

    fun tabShown() {
        _tab.value = null
    }

    // A StateFlow replays its last value to new collectors, so the UI clears the route once it has
    // acted on it. Otherwise the route would fire again.
    fun letterRouteShown() { _letterRoute.value = null }

    fun openLetter(id: String) {
        // Without a saved session, the call returns before it changes the tab or starts any work.
        store.session ?: return
        _tab.value = Tab.Us
        // This is a snapshot taken at call time. The wait below also requires bondTap to be null
        // only if a tap was already held here.
        val tapHeld = bondTap.get() != null
        viewModelScope.launch(io) {
            // Wait for the couple to be in place; gives null if it doesn't come in time.
            val ready = withTimeoutOrNull(AWAIT_MS) {
                // first suspends until a pairing emission or a finished tap matches the condition.
                // After AWAIT_MS, which is 10000 ms, withTimeoutOrNull gives null instead of throwing.
                combine(pairing.state, tapDone) { s, _ -> s }
                    .first { it.couple != null && (!tapHeld || bondTap.get() == null) }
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
        val dropping = store.session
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
        store.session = null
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
        _state.update { it.copy(busy = true, message = null) }
        return true
    }

    // Marks the state busy without checking it first. Only ApiError becomes an error message; any
    // other exception propagates out of attempt.
    private suspend fun attempt(block: suspend () -> Unit) {
        _state.update { it.copy(busy = true, message = null) }
        try {
            block()
            _state.update { it.copy(busy = false) }
        } catch (e: ApiError) {
            fail(e)
        }
    }

    private fun fail(e: ApiError) {
        // Clears busy and sets the text chosen by SignInCopy.message as the message.
        _state.update { it.copy(busy = false, message = SignInCopy.message(e)) }
    }

    // Replaces the whole state, so any earlier error or busy flag is dropped. Only cantReach and
    // resuming stay set.
    private fun cantReach() {
        email = null
        keys.finish()
        _state.value = SignInState(cantReach = true, resuming = true)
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
    // SignInState(signedOutNotice = true) rather than the default state.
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
        store.session = null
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
        _state.value = SignInState(signedOutNotice = true)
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
        outboxFile.clear()
        visit.reset()
        talk.reset()
        colour.reset()
        composer.reset()
    }

    private suspend fun begin(response: SessionResponse) {
        // The session is saved before afterSession so that calls inside it run under it. If
        // afterSession fails with a 401, expired clears the session again.
        store.session = response.session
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
            pairing.setInvite(me.invite)
            withContext(io) { me.couple?.let { pairing.refreshWith(it) } }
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
            val name = names.getName()
            if (!name.isNullOrBlank()) nextBondScreen() else Screen.AskName
        } else {
            moveTo
        }

        _state.update {
            it.copy(screen = screen, resuming = false, message = null, busy = false)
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
