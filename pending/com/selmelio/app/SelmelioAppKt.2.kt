/*
 * Picks and composes the app's whole UI for the current step, from sign-in through pairing, pet
 * making and hatching to the home tabs. The caller passes the step as a nullable Screen along with
 * State holders and squeak actions. Each branch of one `when` wires a screen's inputs to
 * SignInViewModel methods and sub-models such as pairing, make, hatch, home, games and moods. Flow
 * collection, remembered state and effects are created inside the branch that uses them, so they
 * exist only while that screen is shown. The Home branch wraps its content in a key on the chosen
 * bond, so its local state and effects restart when the bond changes.
 */
package com.selmelio.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.daily.MoodStore
import com.selmelio.app.daily.TurnCard
import com.selmelio.app.daily.TurnCardActions
import com.selmelio.app.game.GameEnv
import com.selmelio.app.game.GameInvitation
import com.selmelio.app.game.GameOverlay
import com.selmelio.app.home.BabyHomeActions
import com.selmelio.app.home.CardOfferActions
import com.selmelio.app.home.CardOfferSheetHost
import com.selmelio.app.home.DaySceneGate
import com.selmelio.app.home.HomeVisitorsSlot
import com.selmelio.app.home.MoodPickerSheet
import com.selmelio.app.home.PartnerMoodCard
import com.selmelio.app.home.PrefsDaySceneStore
import com.selmelio.app.home.SeasonSheetHost
import com.selmelio.app.home.StickerHost
import com.selmelio.app.home.Tab
import com.selmelio.app.home.TabsScreen
import com.selmelio.app.home.bondStripItems
import com.selmelio.app.home.homeDayScene
import com.selmelio.app.home.rememberStickerHostState
import com.selmelio.app.pair.PairScreen
import com.selmelio.app.pair.PairState
import com.selmelio.app.pair.PairedScreen
import com.selmelio.app.pet.HatchFilmJob
import com.selmelio.app.pet.HatchScreen
import com.selmelio.app.pet.HatchState
import com.selmelio.app.pet.MakePetScreen
import com.selmelio.app.pet.MakeState
import com.selmelio.app.pet.MediaCodecFilmEncoder
import com.selmelio.app.pet.ReactionSqueaks
import com.selmelio.app.pet.SqueakActions
import com.selmelio.app.pet.SqueakPlayer
import com.selmelio.app.pet.WaitingScreen
import com.selmelio.app.pet.platformFrames
import com.selmelio.app.pet.rememberFilmShare
import com.selmelio.app.shop.ShopScreen
import com.selmelio.app.signin.CodeScreen
import com.selmelio.app.signin.DraftView
import com.selmelio.app.signin.EmailScreen
import com.selmelio.app.signin.LoadingScreen
import com.selmelio.app.signin.MoveKeysScreen
import com.selmelio.app.signin.NameScreen
import com.selmelio.app.signin.Screen
import com.selmelio.app.signin.SignInState
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.signin.WelcomeScreen
import com.selmelio.app.signin.messageText
import com.selmelio.core.art.HatchFilm
import com.selmelio.core.art.look
import com.selmelio.core.model.Bond
import com.selmelio.core.model.Mood
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope

// Lays out the screen for the current sign-in step; a null screen shows the loading view.
@Composable
private fun AnimatedContentScope.SelmelioAppScreen(
    model: SignInViewModel,
    context: Context,
    scope: CoroutineScope,
    cheer: SqueakActions,
    greet: SqueakActions,
    player: SqueakPlayer,
    signIn: State<SignInState>,
    pair: State<PairState>,
    draftState: State<DraftView>,
    draftMake: State<MakeState>,
    make: State<MakeState>,
    hatch: State<HatchState>,
    openTab: State<Tab>,
    bounce: Boolean,
    memoPlayback: MemoPlayback,
    heart: SqueakActions,
    kiss: SqueakActions,
    decoShelf: State<*>,
    decoRoom: State<*>,
    screen: Screen?,
): Unit {
    // Only the matching branch is composed on each recomposition, so changing the screen disposes
    // the previous branch's remembered state, effects and collectors.
    when (screen) {
        null -> {
            // cantReach comes from the current sign-in state; goBack and retry are passed as
            // method references and run only when the loading view calls them.
            LoadingScreen(
                signIn.value.cantReach,
                model::goBack,
                model::retry,
            )
        }
        Screen.Welcome -> {
            // startEmail needs the Context and the scope passed in, so it is wrapped in a lambda;
            // the other callbacks are plain method references.
            WelcomeScreen(
                signIn.value.busy,
                model::signIn,
                { model.startEmail(context, scope) },
                model::useAddress,
            )
        }
        Screen.Email -> {
            // The third argument is always an empty string; typed text goes out through
            // onEmailChange rather than being read back from here.
            EmailScreen(
                signIn.value.busy,
                signIn.value.message,
                "",
                model::onEmailChange,
                model::sendEmail,
            )
        }
        Screen.Code -> {
            // sentTo, busy and message are read from the sign-in state on every recomposition, so
            // the code screen follows state changes without keeping a copy.
            CodeScreen(
                signIn.value.sentTo,
                signIn.value.busy,
                signIn.value.message,
                model::onCodeChange,
                model::verifyCode,
                model::resendCode,
            )
        }
        Screen.Name -> {
            NameScreen(model::onNameChange)
        }
        // The keys flow is collected only inside this branch, so it is observed just while this
        // screen is shown.
        Screen.MoveKeys -> {
            val takeover = model.keys.state.collectAsState().value
            MoveKeysScreen(
                takeover,
                model::back,
                { model.close(context) },
                model::keepKeys,
                model::moveKeys,
                model::openPrivacy,
                model::openTerms,
                model::startOver,
            )
        }
        Screen.Pair -> {
            // Invite wrap and draft inputs come from two sources: the wrap from pair state with a
            // setter on pairing, and the draft from draftState with remove and save on the model;
            // the share counter logs the "invite" label and does nothing when counts is null.
            PairScreen(
                pair.value,
                model::pairBack,
                model::pairPick,
                model::pairInvite,
                model::pairCode,
                model::pairJoin,
                model::pairAccept,
                model.pairing::copy,
                { model.counts?.countShare("invite") },
                draftState.value,
                model::removeDraft,
                model::saveDraft,
                pair.value.inviteWrap,
                model.pairing::setInviteWrap,
                model::newWrap,
            )
        }
        Screen.Draft -> {
            // This screen drives draftMaker rather than make, passes an empty partner name and the
            // cheer squeaks, and its final callback calls choosePairFirst with true.
            val state = draftMake.value
            val offered = model.draftMaker.offeredGear
            MakePetScreen(
                state,
                "",
                offered,
                model.draftMaker::setName,
                model.draftMaker::setColor,
                model.draftMaker::setSize,
                model.draftMaker::toggleGear,
                model.draftMaker::pick,
                model::nextDraft,
                model.draftMaker::back,
                cheer,
                true,
                { model.choosePairFirst(true) },
            )
        }
        Screen.Make -> {
            // Keying on the chosen bond discards MakePetScreen's internal state whenever the bond
            // changes, so a new bond starts from a fresh composition. The partner name falls back
            // to an empty string when there is no couple or partner.
            key(model.bonds.state.collectAsState().value.chosen) {
                MakePetScreen(
                    make.value,
                    pair.value.couple?.partner?.name ?: "",
                    model.make.offeredGear,
                    model.make::setName,
                    model.make::setColor,
                    model.make::setSize,
                    model.make::toggleGear,
                    model.make::pick,
                    { model.make.deliver(scope) },
                    model.make::back,
                    greet,
                )
            }
        }
        // refreshPairing is wrapped in a lambda, while back and cancel are method references on
        // the model.
        Screen.WaitingForYou -> {
            WaitingScreen(
                pair.value,
                { model.refreshPairing() },
                model::waitBack,
                model::waitCancel,
            )
        }
        Screen.Hatch -> {
            // rememberUpdatedState lets the lambdas captured once by the remembered film job read
            // the latest pair and hatch values, not those from its first composition.
            val live = rememberUpdatedState(pair.value)
            val stage = rememberUpdatedState(hatch.value)
            // remember has no keys, so one HatchFilmJob is built per visit to this screen and kept
            // across recompositions. Frames are written under a "films" folder in the cache
            // directory, and each encoder comes from its factory lambda.
            val film = remember {
                HatchFilmJob(
                    File(context.cacheDir, "films"),
                    { MediaCodecFilmEncoder() },
                    platformFrames(
                        context,
                        {
                            // The facts are rebuilt each time this lambda runs: the pet design
                            // name and the partner name, each turned into an empty string when
                            // missing, plus a fixed true.
                            HatchFilm.Facts(
                                live.value.couple?.myPet?.design?.name.orEmpty(),
                                live.value.couple?.partner?.name.orEmpty(),
                                true,
                            )
                        },
                        { live.value.receivedWrap },
                        {
                            (stage.value.pet ?: live.value.couple?.myPet)?.let {
                                // The hatch stage's pet takes priority, then the couple's own pet;
                                // with neither, error throws an IllegalStateException with the
                                // message "no pet to film".
                                look(
                                    it,
                                    Mood.RADIANT,
                                )
                            } ?: error("no pet to film")
                        },
                    ),
                )
            }
            // Leaving the Hatch screen disposes this effect and cancels the film job, since the
            // remembered job would otherwise outlive its screen.
            DisposableEffect(film) { onDispose { film.cancel() } }
            // The job's state is collected so HatchScreen recomposes when the film's progress
            // changes.
            val filmState = film.state.collectAsState()
            // Sharing logs the "hatch" label; when counts is null the safe call skips it.
            val share = rememberFilmShare({ model.counts?.countShare("hatch") })
            HatchScreen(
                hatch.value,
                pair.value.couple,
                { model.hatch.tap(scope) },
                model.hatch::back,
                { model.hatchDone() },
                model.hatch::retry,
                pair.value.receivedWrap,
                filmState.value,
                { film.render(scope) },
                share,
                film::close,
            )
        }
        Screen.Home -> {
            // The chosen bond is read here, outside the key below, because it is the key's value.
            val chosen = model.bonds.state.collectAsState().value.chosen
            // The selected tab is saved outside the key, so it survives bond changes and
            // configuration changes; it starts on Tab.Home.
            val tab = rememberSaveable { mutableStateOf(Tab.Home) }
            // Everything below is rebuilt when the chosen bond changes.
            key(chosen) {
                // Collecting with a null initial value makes homeState null until the first
                // emission, so every reader below handles a null home state.
                val homeState = model.home.states.collectAsState(null)
                val openCard = model.home.openCard.collectAsState()
                // These Unit-keyed effects run once per key instance, so switching bonds cancels
                // them and starts them again, and watch then receives the new chosen value.
                LaunchedEffect(Unit) { model.home.watch(chosen) }
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                LaunchedEffect(Unit) { model.observe(lifecycle) }
                // Keyed on the tab, this effect restarts each time the selected tab changes,
                // passing the lifecycle together with the new tab.
                LaunchedEffect(tab.value) { model.trackTab(lifecycle, tab.value) }
                val squeeze = model.live.squeeze.collectAsState()
                val thumb = model.live.thumb.state.collectAsState()
                val connected = model.live.connected.collectAsState()
                val notice = model.home.notice.collectAsState()
                val babyBusy = model.home.babyBusy.collectAsState()
                val babyNotice = model.home.babyNotice.collectAsState()
                // These sheet flags are saveable, but inside the key they start false again for a
                // newly chosen bond.
                val moodPickerOpen = rememberSaveable { mutableStateOf(false) }
                val partnerMoodOpen = rememberSaveable { mutableStateOf(false) }
                val seasonOpen = rememberSaveable { mutableStateOf(false) }
                val questionOpen = rememberSaveable { mutableStateOf(false) }
                val cuddleScene = model.home.cuddleScene.collectAsState()
                // The gate is remembered per Context; its store is backed by PrefsDaySceneStore,
                // and feature counting is skipped when counts is null.
                val gate = remember(context) {
                    DaySceneGate(
                        PrefsDaySceneStore(context),
                        false,
                        { model.counts?.countFeature(it) },
                    )
                }
                // The list is filled by loadSceneList, which receives it directly; because it is a
                // snapshot state list, later changes to it trigger recomposition.
                val seenScenes = remember { mutableStateListOf<String>() }
                LaunchedEffect(Unit) { model.loadSceneList(seenScenes) }
                val plans = model.plans.state.collectAsState()
                // Plain remember, unlike the flags above, so this flag is lost on configuration
                // changes.
                val daySceneOpen = remember { mutableStateOf(false) }
                // The list instance never changes, so its size is used as the key: seeing a third
                // scene moves the size from 2 to 3 and recomputes the scene. Countdowns are read
                // inside, but the plans state value is the key that triggers recomputation.
                val scene = remember(pair.value.couple, plans.value, seenScenes.size) {
                    homeDayScene(
                        pair.value.couple,
                        model.plans.countdowns(),
                        seenScenes.toList(),
                    )
                }
                val hasQuestion = pair.value.couple?.question != null
                // Whenever the couple loses its question, the open question flag is forced to
                // false so no question view stays open without data.
                LaunchedEffect(hasQuestion) { if (!hasQuestion) questionOpen.value = false }
                val moods = model.moods.state.collectAsState()
                val moodCount = remember { mutableIntStateOf(0) }
                // moodCount is handed to countMoods once per key instance and is read by the pet
                // tab.
                LaunchedEffect(Unit) { model.countMoods(moodCount) }
                // ReactionSqueaks is rebuilt only when the player changes, and the effect keyed on
                // it restarts squeak with the new instance.
                val squeaks = remember(player) { ReactionSqueaks(player) }
                LaunchedEffect(squeaks) { model.squeak(scope, squeaks) }
                val requestedTab = model.openTab.collectAsState()
                val bonds = model.bonds.state.collectAsState()
                // Only the PARTNER kind counts as open; any other kind or a null value gives
                // false.
                val partnerOpen = model.openBondKind.collectAsState().value == Bond.Kind.PARTNER
                // Strip items are recomputed only when the bonds state or the couple instance
                // changes, and are reused otherwise.
                val stripItems = remember(bonds.value, pair.value.couple) {
                    bondStripItems(bonds.value.bonds, bonds.value.chosen, model.pairing::bondName)
                }
                // The couple is captured at composition, so a later dismissal passes the offer
                // couple from the home state of that composition.
                val offerCouple = homeState.value?.offerCouple
                val stickerHost = rememberStickerHostState()
                val gameState = model.games.state.collectAsState()
                // Tab bodies are passed as lambdas, so each one composes only when TabsScreen
                // chooses to show it.
                TabsScreen(
                    homeState.value,
                    model.home::refresh,
                    Modifier.semantics {
                        // While the game screen is showing, the tabs are hidden from accessibility
                        // services so they do not read out content under the game overlay.
                        if (gameState.value.showsGameScreen) invisibleToUser()
                    },
                    tab.value,
                    messageText(pair.value.message),
                    model::openAccount,
                    { HomeTopBar(model, bounce, pair) },
                    { HomeChatTab(model, context, partnerOpen, pair, scope, memoPlayback) },
                    {
                        // The pet tab receives the live squeeze, connection and thumb states as
                        // State objects, so it reads their current values itself.
                        HomePetTab(
                            model, scope, stickerHost, heart, kiss, squeeze, connected, pair, moodCount, thumb,
                            decoShelf,
                        )
                    },
                    { HomeMemosTab(model, pair, memoPlayback, decoRoom) },
                    {
                        // With no couple, the shop tab composes nothing.
                        val couple = pair.value.couple
                        if (couple != null) {
                            ShopScreen(model.shop, couple, model.room, shelf = model.shelf)
                        }
                    },
                    notice.value,
                    model.home::clearNotice,
                    questionCard = { HomeQuestionSlot(questionOpen, model, context, pair) },
                    turnCard = {
                        val turnState = model.turns.state.collectAsState()
                        val couple = pair.value.couple
                        LaunchedEffect(couple?.id) { model.turns.load(couple) }
                        TurnCard(
                            pair.value.couple,
                            model.bonds.headerBond == null,
                            turnState.value,
                            TurnCardActions(
                                model.turns::openTurn,
                                model.turns::answer,
                                model.turns::react,
                                model.turns::skip,
                                model.turns::dismiss,
                                model.turns.announcedLocked,
                            ),
                        )
                    },
                    bondStrip = { HomeBondStrip(stripItems, model, scope, bonds) },
                    partnerBondOpen = partnerOpen,
                    onOpenMoodPicker = { moodPickerOpen.value = true },
                    onOpenPartnerMood = { partnerMoodOpen.value = true },
                    accountPane = { HomeAccountPane(model, pair) },
                    onOpenRoom = model.home::openRoom,
                    onOpenShelf = model.home::openShelf,
                    onOpenSeason = { seasonOpen.value = true },
                    seasonOpen = seasonOpen.value,
                    onSeasonSeen = model.home::markSeasonSeen,
                    cardOfferActions = CardOfferActions(
                        { model.home.openOffer(it, chosen) },
                        { model.home.dismissOffer(it, offerCouple) },
                    ),
                    room = model.room.state.collectAsState().value,
                    shownTab = openTab.value,
                    onTabShown = model::tabShown,
                    requestedTab = requestedTab.value,
                    onRequestedTabHandled = model::openTabHandled,
                    stickerActions = stickerHost.actions,
                    moodRow = {
                        HomeMoodRow(
                            model, partnerOpen, hasQuestion, homeState, moodPickerOpen, partnerMoodOpen, seasonOpen,
                            openCard, questionOpen,
                        )
                    },
                    dayScene = { HomeDayScene(gate, scene, partnerOpen, pair, cuddleScene, daySceneOpen) },
                    visitors = {
                        val couple = pair.value.couple
                        if (couple != null) {
                            // Visitors appear only when a couple exists; selecting one goes
                            // through bonds.open.
                            HomeVisitorsSlot(model.doubles, couple, partnerOpen, model.bonds::open)
                        }
                    },
                    gameInvitation = {
                        val games = model.games.state.collectAsState()
                        val couple = pair.value.couple
                        if (couple != null) {
                            // The invitation reads the server time lazily through a lambda, so
                            // each call gets the value current at that moment.
                            GameInvitation(
                                couple.partner.name,
                                games.value,
                                { model.games.serverNowMs },
                                model.games.actions(),
                            )
                        }
                    },
                    cuddleOpen = cuddleScene.value != null && partnerOpen,
                    daySceneOpen = daySceneOpen.value,
                    babyActions = BabyHomeActions(
                        { model.home.proposeBaby(it) },
                        { model.home.acceptBaby() },
                        { model.home.dropBabyProposal() },
                        babyBusy.value,
                        babyNotice.value,
                        model.home::dismissBabyNotice,
                        model.home::openBabySheet,
                    ),
                    onSelectTab = { tab.value = it },
                )
                // Composed after TabsScreen, the overlay is drawn on top of it. The partner counts
                // as online only when a couple exists and its online flag is exactly true.
                GameOverlay(
                    model.games,
                    pair.value.couple,
                    GameEnv(
                        true,
                        connected.value,
                        pair.value.couple?.partner?.online == true,
                    ),
                )
                // The sticker host and every sheet below are composed only when a couple exists,
                // so an open flag has no visible effect without one.
                val couple = pair.value.couple
                if (couple != null) {
                    StickerHost(
                        couple,
                        stickerHost,
                        { model.counts?.countFeature("sticker_copied") },
                    )
                    if (moodPickerOpen.value) {
                        // The current check is passed only while activeMine finds an active mood
                        // of mine at this instant; otherwise the picker gets null.
                        val check = if (MoodStore.activeMine(couple, Instant.now()) != null) {
                            couple.vibes?.me?.check
                        } else {
                            null
                        }
                        MoodPickerSheet(
                            couple,
                            check,
                            moods.value,
                            model.moods::pick,
                            model.moods::setNote,
                            model.moods::clear,
                            { moodPickerOpen.value = false },
                        )
                    }
                    // This host is always composed while a couple exists and is given the open
                    // card state, the couple id and the chosen bond.
                    CardOfferSheetHost(
                        openCard.value,
                        couple.id,
                        chosen,
                        { model.counts?.countShare(it) },
                        model.home::closeCard,
                    )
                    // Closing the sheet only resets the local flag; homeState may be null, so the
                    // season may also be null.
                    if (seasonOpen.value) {
                        SeasonSheetHost(
                            model.home,
                            homeState.value?.season,
                            couple,
                            { seasonOpen.value = false },
                        )
                    }
                    if (partnerMoodOpen.value) {
                        // The partner's mood is looked up again for the current instant on every
                        // recomposition; sending a visit passes the chosen kind together with the
                        // composition scope.
                        PartnerMoodCard(
                            couple,
                            MoodStore.partnerMood(couple, Instant.now()),
                            { kind -> model.visit.send(scope, kind) },
                            { partnerMoodOpen.value = false },
                        )
                    }
                }
            }
        }
        // The verify callbacks go to the model, unlinking goes to pairing, and sharing logs the
        // "verify" label.
        Screen.Paired -> {
            PairedScreen(
                pair.value,
                model::verifyBack,
                model::verifyCancel,
                model::verifyResend,
                model::verifyRetry,
                model::verifySend,
                model.pairing::unlink,
                { model.counts?.countShare("verify") },
            )
        }
    }
}
