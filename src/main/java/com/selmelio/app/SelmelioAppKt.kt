/*
 * Root composable that turns the sign-in view model's state flows into one full-screen screen at a
 * time and wires audio, recording, haptics and permissions around it. It collects the main state
 * and each sub-model's state (pairing, make, draft maker, draft, talk, hatch), so any emission
 * recomposes the tree. It builds one shared audio output, then a memo player and a squeak player
 * on top of it, then four SqueakActions bundles that all reuse the recorder chosen for the first
 * bundle, which is why that bundle must be built first. AnimatedContent then picks the screen from
 * state.screen, while effects keyed on the screen handle resume, the notification prompt and
 * haptics.
 */
@file:JvmName("SelmelioAppKt")
@file:JvmMultifileClass

package com.selmelio.app

import android.Manifest
import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.chat.ChatScreen
import com.selmelio.app.chat.ChatState
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.daily.LetterUi
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.MoodStore
import com.selmelio.app.daily.MoodUi
import com.selmelio.app.daily.PlanUi
import com.selmelio.app.daily.QuestionCard
import com.selmelio.app.daily.QuestionSheet
import com.selmelio.app.daily.QuestionUi
import com.selmelio.app.daily.Questions
import com.selmelio.app.daily.TurnCard
import com.selmelio.app.daily.TurnCardActions
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.game.GameEnv
import com.selmelio.app.game.GameInvitation
import com.selmelio.app.game.GameOverlay
import com.selmelio.app.game.GameScreenState
import com.selmelio.app.game.GameSlot
import com.selmelio.app.home.BabyHomeActions
import com.selmelio.app.home.BabyNotice
import com.selmelio.app.home.CardOfferActions
import com.selmelio.app.home.HomePet
import com.selmelio.app.home.CardOfferSheetHost
import com.selmelio.app.home.DaySceneGate
import com.selmelio.app.home.HomeState
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.HomeVisitorsSlot
import com.selmelio.app.home.MoodPickerSheet
import com.selmelio.app.home.PartnerMoodCard
import com.selmelio.app.home.PracticeInviteSticker
import com.selmelio.app.home.PrefsDaySceneStore
import com.selmelio.app.home.SeasonSheetHost
import com.selmelio.app.home.StickerHost
import com.selmelio.app.home.StickerHostState
import com.selmelio.app.home.Tab
import com.selmelio.core.model.GestureEvent
import com.selmelio.app.home.TabsScreen
import com.selmelio.app.home.bondStripItems
import com.selmelio.app.home.homeDayScene
import com.selmelio.app.home.rememberStickerHostState
import com.selmelio.app.live.SqueezeState
import com.selmelio.app.me.MoodCalendarCard
import com.selmelio.app.me.MoodCalendarSheet
import com.selmelio.app.me.RecapUi
import com.selmelio.app.me.ScrapbookState
import com.selmelio.app.pair.BondsUi
import com.selmelio.app.pair.PairScreen
import com.selmelio.app.pair.PairState
import com.selmelio.app.pair.PairedScreen
import com.selmelio.app.pair.PracticeByeSheet
import com.selmelio.app.pet.AudioOut
import com.selmelio.app.pet.ColourUi
import com.selmelio.app.pet.FilmState
import com.selmelio.app.pet.HatchFilmJob
import com.selmelio.app.pet.HatchScreen
import com.selmelio.app.pet.HatchState
import com.selmelio.app.pet.MakePetScreen
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.MakeState
import com.selmelio.app.pet.MediaCodecFilmEncoder
import com.selmelio.app.pet.MediaPlayerOut
import com.selmelio.app.pet.MediaSqueakRecorder
import com.selmelio.app.pet.ReactionSqueaks
import com.selmelio.app.pet.SqueakActions
import com.selmelio.app.pet.SqueakPlayer
import com.selmelio.app.pet.SqueakRecorder
import com.selmelio.app.pet.TalkEditorState
import com.selmelio.app.pet.TalkUi
import com.selmelio.app.pet.WaitingScreen
import com.selmelio.app.pet.platformFrames
import com.selmelio.app.pet.rememberFilmShare
import com.selmelio.app.quick.QuickLove
import com.selmelio.app.quick.QuickLoveStore
import com.selmelio.app.shop.ShopScreen
import com.selmelio.app.signin.CodeScreen
import com.selmelio.app.signin.DraftView
import com.selmelio.app.signin.EmailScreen
import com.selmelio.app.signin.KeyTakeoverState
import com.selmelio.app.signin.LetterRoute
import com.selmelio.app.signin.LoadingScreen
import com.selmelio.app.signin.MoveKeysScreen
import com.selmelio.app.signin.NameScreen
import com.selmelio.app.signin.Screen
import com.selmelio.app.signin.SignInState
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.signin.WelcomeScreen
import com.selmelio.app.signin.messageText
import com.selmelio.app.visit.HugUi
import com.selmelio.app.visit.ThumbUi
import com.selmelio.app.visit.VisitActions
import com.selmelio.app.visit.VisitScreen
import com.selmelio.app.visit.VisitState
import com.selmelio.core.DiaryUi
import com.selmelio.core.TurnUi
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.art.HatchFilm
import com.selmelio.core.art.look
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Letter
import com.selmelio.core.model.Mood
import com.selmelio.core.model.QuestionPackItem
import com.selmelio.core.model.SeasonLanguage
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Top level: the sign-in flow, then the pet screens.
 */
@Composable
fun SelmelioApp(vm: SignInViewModel, squeakRecorder: SqueakRecorder? = null) {
    // The delegated value is read on every recomposition, so each new emission of vm.state redraws
    // everything below that reads it.
    val state by vm.state.collectAsState()
    val pairingState by vm.pairing.state.collectAsState()
    // Read here during composition and used later inside transitionSpec, so turning animations off
    // applies from the next screen change on.
    val rememberAnimationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val context = LocalContext.current
    // The play lambdas below launch player.playKey in this scope, so any playback coroutine still
    // running is cancelled when SelmelioApp leaves composition.
    val scope = rememberCoroutineScope()
    val makeState by vm.make.state.collectAsState()
    val draftMakeState by vm.draftMaker.state.collectAsState()
    val draftState by vm.draftState.collectAsState()
    // Squeaks and memos share one output; playing or stopping a squeak
    // forgets the memo in progress.
    val out = remember { MediaPlayerOut() }
    // Memo playback and the squeak wrapper below share this same output object, so at most one
    // sound plays through it at a time.
    val memos = remember(out) { MemoPlayback(out) }
    val squeakOut = remember(out, memos) {
        // Wraps the shared output so every squeak action runs through MemoPlayback's bookkeeping
        // before it reaches the player.
        object : AudioOut {
            override fun play(bytes: ByteArray) {
                // forget runs before out.play, so the memo state is cleared before the shared
                // output switches to the squeak bytes.
                memos.forget()
                out.play(bytes)
            }

            override fun stop() {
                // The same order as play: the memo is forgotten first, then the shared output is
                // stopped.
                memos.forget()
                out.stop()
            }
        }
    }
    // Keyed on vm and squeakOut, and squeakOut's keys never change, so the same SqueakPlayer is
    // kept unless a different view model is passed in.
    val player: SqueakPlayer = remember(vm, squeakOut) { vm.squeakPlayer(squeakOut) }
    // The recorder is chosen only when this block runs; a different squeakRecorder passed on a
    // later recomposition is not picked up unless vm or player also changes.
    val actions = remember(vm, player) {
        // Falls back to the media recorder when none is passed in.
        val recorder: SqueakRecorder =
            squeakRecorder ?: MediaSqueakRecorder(context.applicationContext)
        // owner is a lambda, so vm.make.clipOwner is read each time it is called, not captured once
        // when the actions are built.
        SqueakActions(
            recorder = recorder,
            onAdd = vm.make::addSqueak,
            onReplace = vm.make::replaceSqueak,
            onRemove = vm.make::removeSqueak,
            onPlayLocal = player::playLocal,
            onPlayKey = { key -> scope.launch { player.play(key) } },
            onStopPlay = player::stop,
            onMicDenied = vm.make::micDenied,
            onHint = vm.make::squeakHint,
            owner = { vm.make.clipOwner },
        )
    }
    // Shares actions.recorder, so the draft, make, talk and gesture flows all record through one
    // recorder; no owner argument is passed here, unlike the other three bundles.
    val draftActions = remember(vm, player) {
        SqueakActions(
            recorder = actions.recorder,
            onAdd = vm.draftMaker::addSqueak,
            onReplace = vm.draftMaker::replaceSqueak,
            onRemove = vm.draftMaker::removeSqueak,
            onPlayLocal = player::playLocal,
            onPlayKey = { key -> scope.launch { player.play(key) } },
            onStopPlay = player::stop,
            onMicDenied = vm.draftMaker::micDenied,
            onHint = vm.draftMaker::squeakHint,
        )
    }
    // Collected here because the Home branch reads talkState.anyTime.
    val talkState by vm.talk.state.collectAsState()
    // Routes the Home tab's squeaks into the talk model's any-time list; add, replace and remove
    // map one-to-one onto addAnyTime, replaceAnyTime and removeAnyTime.
    val talkActions = remember(vm, player) {
        SqueakActions(
            recorder = actions.recorder,
            onAdd = vm.talk::addAnyTime,
            onReplace = vm.talk::replaceAnyTime,
            onRemove = vm.talk::removeAnyTime,
            onPlayLocal = player::playLocal,
            onPlayKey = { key -> scope.launch { player.play(key) } },
            onStopPlay = player::stop,
            onMicDenied = vm.talk::micDenied,
            onHint = vm.talk::squeakHint,
            owner = { vm.talk.clipOwner },
        )
    }
    // Records against whatever gesture is picked at call time: add and replace both call
    // recordGesture with the current picked value and ignore the clip key, and remove drops the
    // whole gesture; when picked is null all three do nothing.
    val gestureActions = remember(vm, player) {
        SqueakActions(
            recorder = actions.recorder,
            onAdd = { audio ->
                vm.talk.state.value.picked?.let { g -> vm.talk.recordGesture(g, audio) }
            },
            onReplace = { _, audio ->
                vm.talk.state.value.picked?.let { g -> vm.talk.recordGesture(g, audio) }
            },
            onRemove = { _ ->
                vm.talk.state.value.picked?.let { g -> vm.talk.removeGesture(g) }
            },
            onPlayLocal = player::playLocal,
            onPlayKey = { key -> scope.launch { player.play(key) } },
            onStopPlay = player::stop,
            onMicDenied = vm.talk::micDenied,
            onHint = vm.talk::squeakHint,
            owner = { vm.talk.clipOwner },
        )
    }
    val hatchState by vm.hatch.state.collectAsState()
    // Keyed on Unit, so the resume check runs once when SelmelioApp first enters composition, not
    // on each recomposition.
    LaunchedEffect(Unit) { vm.resumeIfSignedIn() }
    // Kept as State objects and read inside the Home branch, where a non-null value here wins over
    // state.requestedTab and state.requestedEvent.
    val requestedTabState = vm.requestedTab.collectAsState()
    val requestedEventState = vm.requestedEvent.collectAsState()
    // Notification permission is asked once, the first time Home shows on
    // Android 13 and later; the answer itself is not used.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* answered, never re-asked */ }
    // Used as the key of the effects below, so they rerun on each screen change and not on other
    // state updates.
    val screen = state.screen
    LaunchedEffect(screen) {
        // TIRAMISU is API 33, the first level where POST_NOTIFICATIONS is a runtime permission; on
        // older levels nothing is asked.
        if (state.screen == Screen.Home && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag lives in private shared preferences, so it survives restarts; clearing app
            // data allows the prompt once more.
            val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("askedNotifications", false)) {
                // The flag is written before the dialog launches, so dismissing the dialog or
                // leaving the app during it still counts as asked.
                prefs.edit().putBoolean("askedNotifications", true).apply()
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // CONFIRM and REJECT exist from API 30 (R); earlier devices get LONG_PRESS for both, so
    // confirm and reject feel the same there.
    val confirmHaptic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        HapticFeedbackConstants.CONFIRM
    } else {
        HapticFeedbackConstants.LONG_PRESS
    }
    val rejectHaptic = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        HapticFeedbackConstants.REJECT
    } else {
        HapticFeedbackConstants.LONG_PRESS
    }
    // System back steps out of email entry or code entry while not busy;
    // other screens keep the system's default.
    BackHandler(
        enabled = !state.busy &&
            (state.screen == Screen.EmailEntry || state.screen == Screen.EmailCode),
    ) {
        // From code entry back goes through wrongEmail, and from email entry through closeEmail;
        // while busy the handler is disabled and the system handles back.
        if (state.screen == Screen.EmailCode) vm.wrongEmail() else vm.closeEmail()
    }
    // A confirm haptic on the forward steps.
    val forwardScreens = setOf(
        Screen.AskName, Screen.Pair, Screen.Paired, Screen.MoveKeys,
        Screen.Make, Screen.Waiting, Screen.Hatch, Screen.Home, Screen.Draft,
    )
    // Fires once per screen change, on entering a listed screen; for example Make to Waiting
    // buzzes once on Waiting, while going to Move or BootKeys does not buzz.
    LaunchedEffect(screen) {
        if (state.screen in forwardScreens) view.performHapticFeedback(confirmHaptic)
    }
    // A message on the code screen buzzes once.
    LaunchedEffect(state.message) {
        // Keyed on the message value, so the same message set twice in a row buzzes only once, and
        // a message set on another screen does not buzz when the code screen opens later.
        if (state.message != null && state.screen == Screen.EmailCode) {
            view.performHapticFeedback(rejectHaptic)
        }
    }
    // Sign-in flow, then into the pet; nothing shows while resuming on Welcome.
    val contentScreen = if (state.resuming && state.screen == Screen.Welcome) null else state.screen
    Box(Modifier.fillMaxSize()) {
        // Each distinct contentScreen gets its own content composition, so anything remembered
        // inside a branch is dropped when that screen leaves and rebuilt when it returns.
        AnimatedContent(
            targetState = contentScreen,
            label = "screens",
            transitionSpec = {
                if (rememberAnimationsOff) {
                    // With animations off, screens swap at once with no enter or exit motion.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    (
                        fadeIn(tween(220, easing = FastOutSlowInEasing)) +
                            slideInVertically(tween(220, easing = FastOutSlowInEasing)) { 12 }
                    ) togetherWith
                        // The new screen fades in while sliding up from 12 pixels below, and the
                        // old one only fades out, both over 220 ms with the same easing.
                        fadeOut(tween(220, easing = FastOutSlowInEasing))
                }
            },
        ) { s ->
            // The routing of this app: each screen of the sign-in flow, pairing, pet making,
            // hatching and the home tabs, wired in SelmelioAppScreen.
            SelmelioAppScreen(
                vm, context, scope, draftActions, actions, player,
                vm.state.collectAsState(), vm.pairing.state.collectAsState(), vm.draftState.collectAsState(),
                vm.draftMaker.state.collectAsState(), vm.make.state.collectAsState(), vm.hatch.state.collectAsState(),
                requestedTabState, !rememberAnimationsOff, memos, talkActions, gestureActions,
                vm.talk.state.collectAsState(), rememberUpdatedState(pairingState.couple?.me?.name ?: ""), s,
            )
        }
        // The practice goodbye sheet, while the model asks for it.
        val practiceBye by vm.practiceBye.collectAsState()
        // Drawn after AnimatedContent in the same Box, so the sheet sits above whichever screen is
        // showing.
        if (practiceBye) {
            PracticeByeSheet(onDismiss = vm::dismissPracticeBye)
        }

        // On Welcome, the signed-out notice or the current message shows as
        // a banner at the top.
        if (state.screen == Screen.Welcome) {
            // Aligned to the top centre of the full-screen Box, so the banner overlays the Welcome
            // content.
            Box(Modifier.align(Alignment.TopCenter)) {
                ErrorBanner(
                    message = if (state.signedOutNotice) {
                        // The signed-out notice takes precedence, so a pending message stays
                        // hidden until the notice is no longer set.
                        stringResource(com.selmelio.app.R.string.signed_out)
                    } else {
                        // The banner text comes from the current message through messageText, and
                        // dismissing the banner hands control back to the view model.
                        messageText(state.message)
                    },
                    onDismiss = vm::dismissMessage,
                )
            }
        }
    }
}

/*
 * Picks and composes the app's whole UI for the current step, from sign-in through pairing, pet
 * making and hatching to the home tabs. The caller passes the step as a nullable Screen along with
 * State holders and squeak actions. Each branch of one `when` wires a screen's inputs to
 * SignInViewModel methods and sub-models such as pairing, make, hatch, home, games and moods. Flow
 * collection, remembered state and effects are created inside the branch that uses them, so they
 * exist only while that screen is shown. The Home branch wraps its content in a key on the chosen
 * bond, so its local state and effects restart when the bond changes.
 */
// Lays out the screen for the current sign-in step; a null screen shows the loading view.
@Composable
private fun AnimatedContentScope.SelmelioAppScreen(
    model: SignInViewModel,
    context: Context,
    scope: CoroutineScope,
    draftActions: SqueakActions,
    makeActions: SqueakActions,
    player: SqueakPlayer,
    signIn: State<SignInState>,
    pair: State<PairState>,
    draftState: State<DraftView?>,
    draftMake: State<MakeState>,
    make: State<MakeState>,
    hatch: State<HatchState>,
    openTab: State<Tab?>,
    bounce: Boolean,
    memoPlayback: MemoPlayback,
    talkActions: SqueakActions,
    gestureActions: SqueakActions,
    talk: State<TalkEditorState>,
    displayName: State<String>,
    screen: Screen?,
): Unit {
    // Only the matching branch is composed on each recomposition, so changing the screen disposes
    // the previous branch's remembered state, effects and collectors.
    when (screen) {
        null -> {
            // cantReach comes from the current sign-in state; retryResume and signOut are passed as
            // method references and run only when the loading view calls them.
            LoadingScreen(
                signIn.value.cantReach,
                model::retryResume,
                model::signOut,
            )
        }
        Screen.Welcome -> {
            // launchSignIn needs the Context and the scope passed in, so it is wrapped in a lambda;
            // the other callbacks are plain method references.
            WelcomeScreen(
                signIn.value.busy,
                model::openEmail,
                { launchSignIn(context, scope, model) },
                model::dev,
            )
        }
        Screen.EmailEntry -> {
            // The third argument is always an empty string; typed text goes out through
            // startEmail rather than being read back from here.
            EmailScreen(
                signIn.value.busy,
                signIn.value.message,
                "",
                model::startEmail,
                model::closeEmail,
            )
        }
        Screen.EmailCode -> {
            // sentTo, busy and message are read from the sign-in state on every recomposition, so
            // the code screen follows state changes without keeping a copy.
            CodeScreen(
                signIn.value.sentTo,
                signIn.value.busy,
                signIn.value.message,
                model::verify,
                model::resend,
                model::wrongEmail,
            )
        }
        Screen.AskName -> {
            NameScreen(model::saveName)
        }
        // The keys flow is collected only inside this branch, so it is observed just while this
        // screen is shown.
        Screen.MoveKeys -> {
            val takeover = model.keys.state.collectAsState().value
            MoveKeysScreen(
                takeover,
                model::keysBack,
                { startQrScan(context, model) },
                model::signOut,
                model::moveKeys,
                model::askFresh,
                model::cancelFresh,
                model::startFresh,
            )
        }
        Screen.Pair -> {
            // Invite wrap and draft inputs come from two sources: the wrap from pair state with a
            // setter on pairing, and the draft from draftState with edit and make-first on the model;
            // the share counter logs the "invite" label and does nothing when counts is null.
            PairScreen(
                pair.value,
                model::createInvite,
                model::acceptCode,
                model::refresh,
                model::dismissPairWarning,
                model::dismissPairMessage,
                model::signOut,
                model.pairing::shareUrl,
                { model.counts?.countShare("invite") },
                draftState.value,
                model::editDraft,
                model::makeFirst,
                pair.value.inviteWrap,
                model.pairing::setInviteWrap,
                model::startPractice,
            )
        }
        Screen.Draft -> {
            // This screen drives draftMaker rather than make, passes an empty partner name and the
            // draft squeak actions, and its final callback calls choosePairFirst with true.
            val state = draftMake.value
            val offered = model.draftMaker.offeredGear
            MakePetScreen(
                state,
                "",
                offered,
                model.draftMaker::setName,
                model.draftMaker::setLoves,
                model.draftMaker::setHue,
                model.draftMaker::setEars,
                model.draftMaker::setGear,
                model::wrapDraft,
                model.draftMaker::dismissMessage,
                draftActions,
                true,
                { model.choosePairFirst(true) },
            )
        }
        Screen.Make -> {
            // Keying on the chosen bond discards MakePetScreen's internal state whenever the bond
            // changes, so a new bond starts from a fresh composition. The partner name falls back
            // to an empty string when there is no couple or partner.
            bestieBackContent(model, scope) { key(model.bonds.state.collectAsState().value.chosen) {
                MakePetScreen(
                    make.value,
                    pair.value.couple?.partner?.name ?: "",
                    model.make.offeredGear,
                    model.make::setName,
                    model.make::setLoves,
                    model.make::setHue,
                    model.make::setEars,
                    model.make::setGear,
                    { model.make.deliver(scope) },
                    model.make::dismissMessage,
                    makeActions,
                )
            } }
        }
        // refreshNow is wrapped in a lambda, while dismissing and sign-out are method references on
        // the model.
        Screen.Waiting -> {
            bestieBackContent(model, scope) {
                WaitingScreen(
                    pair.value,
                    { model.refreshNow() },
                    model::dismissPairMessage,
                    model::signOut,
                )
            }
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
                                it.look(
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
                model.hatch::sayHi,
                { model.refreshNow() },
                model.hatch::dismissMessage,
                pair.value.receivedWrap,
                filmState.value,
                { film.render(scope) },
                share,
                film::delete,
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
                // them and starts them again, and the open card is then kept only for the new
                // chosen value.
                LaunchedEffect(Unit) { chosen?.let { keepChosenCard(model, it) } }
                val lifecycle = LocalLifecycleOwner.current.lifecycle
                LaunchedEffect(Unit) { refreshWhileStarted(lifecycle, model) }
                // Keyed on the tab, this effect restarts each time the selected tab changes,
                // passing the lifecycle together with the tab.
                LaunchedEffect(tab.value) { homeShowingWhileStarted(lifecycle, model, tab) }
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
                // A finished season is celebrated once: its sheet opens by itself and says so.
                val celebrateSeason = remember(model.home) { CelebrateSeasonIfDueAction(model.home) }
                val celebrated = stringResource(R.string.season_celebrate_a11y)
                val view = LocalView.current
                LaunchedEffect(homeState.value?.season) {
                    if (celebrateSeason()) { seasonOpen.value = true; view.announceForAccessibility(celebrated) }
                }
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
                // The list is filled with live together-moments, which are handed to it directly;
                // because it is a snapshot state list, later changes to it trigger recomposition.
                val liveTogether = remember { mutableStateListOf<GestureEvent>() }
                LaunchedEffect(Unit) { collectTogetherMoments(model, liveTogether) }
                val plans = model.plans.state.collectAsState()
                // Plain remember, unlike the flags above, so this flag is lost on configuration
                // changes.
                val daySceneOpen = remember { mutableStateOf(false) }
                // The list instance never changes, so its size is used as the key: seeing a third
                // scene moves the size from 2 to 3 and recomputes the scene. Countdowns are read
                // inside, but the plans state value is the key that triggers recomputation.
                val scene = remember(pair.value.couple, plans.value, liveTogether.size) {
                    homeDayScene(
                        pair.value.couple,
                        model.plans.countdowns(),
                        liveTogether.toList(),
                    )
                }
                val hasQuestion = pair.value.couple?.question != null
                // Whenever the couple loses its question, the open question flag is forced to
                // false so no question view stays open without data.
                LaunchedEffect(hasQuestion) { if (!hasQuestion) questionOpen.value = false }
                val moods = model.moods.state.collectAsState()
                val hugCount = remember { mutableIntStateOf(0) }
                // hugCount counts live hugs once per key instance and is read by the pet tab.
                LaunchedEffect(Unit) { countHugs(model, hugCount) }
                // ReactionSqueaks is rebuilt only when the player changes, and the effect keyed on
                // it restarts the reaction collector with the new instance.
                val squeaks = remember(player) { ReactionSqueaks(player) }
                LaunchedEffect(squeaks) { collectReactions(model, scope, squeaks) }
                val requestedTab = model.openTab.collectAsState()
                val bonds = model.bonds.state.collectAsState()
                // Only the PARTNER kind counts as open; any other kind or a null value gives
                // false.
                val partnerOpen = model.openBondKind.collectAsState().value == Bond.Kind.PARTNER
                // Strip items are recomputed only when the bonds state or the couple instance
                // changes, and are reused otherwise.
                val stripItems = remember(bonds.value, pair.value.couple) {
                    bondStripItems(bonds.value.bonds, bonds.value.chosen, model.pairing::openBond)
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
                    model::refresh,
                    Modifier.semantics {
                        // While the game screen is showing, the tabs are hidden from accessibility
                        // services so they do not read out content under the game overlay.
                        if (gameState.value.showsGameScreen) invisibleToUser()
                    },
                    tab.value,
                    messageText(pair.value.message),
                    { model.openTab(Tab.Us) },
                    { warningCardContent(model, bounce, pair) },
                    { usTabContent(model, context, partnerOpen, pair, scope, memoPlayback) },
                    {
                        homeState.value?.let {
                            HomePet(it, model.home::tapPet, model.home::unwrap, model.home::keep, stickerHost.actions)
                        }
                    },
                    { ChatSection(model, pair, memoPlayback, displayName) },
                    {
                        // With no couple, the shop tab composes nothing.
                        val couple = pair.value.couple
                        if (couple != null) {
                            ShopScreen(model.shop, couple, model.room, shelf = model.shelf)
                        }
                    },
                    notice.value,
                    model.home::dismissNotice,
                    questionCard = { DailyQuestionSection(questionOpen, model, context, pair) },
                    turnCard = {
                        val turnState = model.turns.state.collectAsState()
                        val couple = pair.value.couple
                        LaunchedEffect(couple?.id) { couple?.let { model.turns.sync(it) } }
                        TurnCard(
                            pair.value.couple,
                            model.bonds.headerBond == null,
                            turnState.value,
                            TurnCardActions(
                                model.turns::refresh,
                                model.turns::takeWord,
                                model.turns::takeDoodle,
                                model.turns::finishDare,
                                model.turns::dismissNotice,
                                model.turns.announcedLocked,
                            ),
                        )
                    },
                    bondStrip = { bondStripContent(stripItems, model, scope, bonds) },
                    partnerBondOpen = partnerOpen,
                    onOpenMoodPicker = { moodPickerOpen.value = true },
                    onOpenPartnerMood = { partnerMoodOpen.value = true },
                    accountPane = { PracticeInviteSection(model, pair) },
                    // The room and the shelf live in the treats tab.
                    onOpenRoom = { tab.value = Tab.Treats },
                    onOpenShelf = { tab.value = Tab.Treats },
                    onOpenSeason = { seasonOpen.value = true },
                    seasonOpen = seasonOpen.value,
                    cardOfferActions = CardOfferActions(
                        { model.home.openOffer(it, chosen) },
                        { model.home.dismissOffer(it, offerCouple) },
                    ),
                    room = model.room.state.collectAsState().value,
                    shownTab = openTab.value,
                    onTabShown = model::tabShown,
                    requestedTab = requestedTab.value,
                    onRequestedTabHandled = model::tabOpened,
                    stickerActions = stickerHost.actions,
                    moodRow = {
                        cuddleSceneContent(
                            model, partnerOpen, hasQuestion, homeState, moodPickerOpen, partnerMoodOpen, seasonOpen,
                            openCard, questionOpen,
                        )
                    },
                    dayScene = { daySceneContent(gate, scene, partnerOpen, pair, cuddleScene, daySceneOpen) },
                    visitors = {
                        val couple = pair.value.couple
                        if (couple != null) {
                            // Visitors appear only when a couple exists; the bonds tell which
                            // couple is the partner's.
                            HomeVisitorsSlot(model.doubles, couple, partnerOpen, model.bonds::isPartnerCouple)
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
                        model.home::babyHatched,
                    ),
                    onSelectTab = { tab.value = it },
                    visitTab = {
                        // The pet tab receives the live squeeze, connection and thumb states as
                        // State objects, so it reads their current values itself.
                        VisitContent(
                            model, scope, stickerHost, talkActions, gestureActions, squeeze, connected, pair, hugCount, thumb,
                            talk,
                        )
                    },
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
                            model.moods::set,
                            model.moods::clear,
                            model.moods::dismissMessage,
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
        // Refresh, dismissals and sign-out go to the model, the verify link comes from pairing,
        // and sharing logs the "verify" label.
        Screen.Paired -> {
            PairedScreen(
                pair.value,
                model::refresh,
                model::dismissPairNotice,
                model::dismissPairWarning,
                model::dismissPairMessage,
                model::signOut,
                model.pairing::verifyUrl,
                { model.counts?.countShare("verify") },
            )
        }
    }
}

/*
 * Gathers the visit screen's inputs from the parts of SignInViewModel and from states held by the
 * caller, groups them into UI objects, and passes those to VisitScreen. Flows read with
 * collectAsState make this function recompose when they emit. Callbacks that start work capture
 * the caller's scope. Nothing is kept between runs, so every recomposition rebuilds each group.
 */
// Builds the visit screen's state, callbacks and UI models from the view models and passes them to VisitScreen.
@Composable
private fun VisitContent(
    model: SignInViewModel,
    scope: CoroutineScope,
    stickerHost: StickerHostState,
    anyTimeActions: SqueakActions,
    gestureActions: SqueakActions,
    squeezeState: State<SqueezeState>,
    connectedState: State<Boolean>,
    pairState: State<PairState>,
    hugCount: MutableIntState,
    thumbState: State<ThumbUi>,
    talkState: State<TalkEditorState>,
) {
    // The flow's starting value is model.visit.snapshot(), so the first frame shows that snapshot
    // before the flow emits anything.
    val visitState = model.visit.state.collectAsState(model.visit.snapshot()).value
    // Method references pass straight through. The gesture, aimed and note sends are wrapped in
    // lambdas so they also receive the scope. Holding, thumb touches and lifting go to
    // model.live, and sticker actions come from stickerHost.
    val visitActions = model.visit.let { host ->
        VisitActions(
            onArm = host::arm,
            onDisarm = host::disarm,
            onSend = { host.send(scope, it) },
            onAimedTap = { host.sendAimed(scope, it) },
            onNoteChange = host::setNote,
            onSendNote = { host.sendNote(scope) },
            onDismiss = host::dismissMessage,
            onHold = { model.live.hold(it) },
            onTouch = { x, y, following -> model.live.thumb.touch(x, y, following) },
            onLift = model.live.thumb::lift,
            stickers = stickerHost.actions,
        )
    }
    val feelUi =
        HugUi(
            squeeze = squeezeState.value,
            connected = connectedState.value,
            // True only while the paired partner is online.
            partnerOnline = pairState.value.couple?.partner?.online == true,
            hugTick = hugCount.intValue,
        )
    // collectAsState() without a starting value reads the StateFlow's current value.
    val games = model.games.state.collectAsState().value
    // serverNow is a lambda, so each call reads serverNowMs again instead of a value fixed at
    // composition.
    val gameSlot =
        GameSlot(
            state = games,
            actions = model.games.actions(),
            serverNow = { model.games.serverNowMs },
        )
    val thumbUi = thumbState.value
    // Only save needs the scope; the other editor calls are method references.
    val talkUi =
        TalkUi(
            state = talkState.value,
            onOpen = model.talk::open,
            onClose = model.talk::close,
            onPick = model.talk::pick,
            onLine = model.talk::setLine,
            onSave = { model.talk.save(scope) },
            onDismiss = model.talk::dismissMessage,
            anyTimeActions = anyTimeActions,
            gestureActions = gestureActions,
        )
    // The colour state is collected here, so a colour change recomposes this function.
    val colourUi =
        ColourUi(
            state = model.colour.state.collectAsState().value,
            onOpen = model.colour::open,
            onClose = model.colour::close,
            onPick = model.colour::pick,
            onSave = { model.colour.save(scope) },
            onDismiss = model.colour::dismissMessage,
        )
    VisitScreen(
        state = visitState,
        actions = visitActions,
        feel = feelUi,
        feelSurface = thumbUi,
        talk = talkUi,
        colour = colourUi,
        games = gameSlot,
    )
}

/*
 * Three private composable sections draw parts of the paired-user screen from one shared PairState
 * and SignInViewModel: the partner invite sticker, the daily question card with its answer sheet,
 * and the chat. Each reads pair state as a Compose State and sends user actions back to the model
 * or its sub-objects. The sheet's visibility is a MutableState owned by the caller, so it outlives
 * recompositions of this section. Sections that need a couple return early and draw nothing until
 * one exists.
 */
// -- Practice invite -------------------------------------------------------

/** The invite-a-partner sticker. */
@Composable
private fun PracticeInviteSection(
    model: SignInViewModel,
    pair: State<PairState>,
) {
    // The share callback uses a safe call, so a share is not counted while counts is null.
    PracticeInviteSticker(
        invite = pair.value.invite,
        busy = pair.value.busy,
        onGetLink = model::createInvite,
        shareUrl = model.pairing::shareUrl,
        onShared = { model.counts?.countShare("invite") },
    )
}

// -- Daily question --------------------------------------------------------

@Composable
private fun DailyQuestionSection(
    showQuestionSheet: MutableState<Boolean>,
    model: SignInViewModel,
    context: Context,
    pair: State<PairState>,
) {
    // Close the sheet when this section leaves the composition.
    DisposableEffect(Unit) { onDispose { showQuestionSheet.value = false } }
    // The DisposableEffect is registered before these early returns, so the sheet flag is still
    // reset even when no couple or question is drawn.
    val couple = pair.value.couple ?: return
    val question = couple.question ?: return
    val questionUi by model.questions.state.collectAsState()
    // The catalog is loaded once for each Context rather than on every recomposition.
    val catalog = remember(context) { Questions.load(context) }
    // The remembered empty flow gives collectAsState the same flow across recompositions while
    // questionPacks is null.
    val packsFlow = model.questionPacks?.items
        ?: remember { MutableStateFlow(emptyList<QuestionPackItem>()) }
    val remotePacks by packsFlow.collectAsState()
    // Only the first locale of the current configuration picks the language.
    val languageTag = SeasonLanguage.tag(LocalConfiguration.current.locales[0])
    // Merging runs again only when the catalog, the remote packs or the language tag changes.
    val questions = remember(catalog, remotePacks, languageTag) { catalog.withPacks(remotePacks, languageTag) }
    val sheetOpen = showQuestionSheet.value
    QuestionCard(
        assignment = question,
        partnerName = couple.partner?.name.orEmpty(),
        text = questions.text(question.questionId),
        onOpenAnswers = { showQuestionSheet.value = true },
        isPractice = couple.practice,
    )
    // The sheet is drawn only while the flag is true, and its onClose sets the flag back to false.
    if (sheetOpen) {
        QuestionSheet(
            state = questionUi,
            couple = couple,
            questions = questions,
            onRespond = model.questions::answer,
            onClose = { showQuestionSheet.value = false },
            onLoadMore = model.questions::loadMore,
            onDismissMessage = model.questions::dismissMessage,
        )
    }
}

// -- Chat ------------------------------------------------------------------

@Composable
private fun ChatSection(
    model: SignInViewModel,
    pair: State<PairState>,
    memoPlayback: MemoPlayback,
    displayName: State<String>,
) {
    val chatState by model.chat.state.collectAsState()
    // With a Unit key, loadNewest runs once when the section enters composition, not on each
    // recomposition, and it runs even before a couple exists.
    LaunchedEffect(Unit) { model.chat.loadNewest() }
    val couple = pair.value.couple ?: return
    ChatScreen(
        state = chatState,
        couple = couple,
        onLoadEarlier = model.chat::loadOlder,
        onLoadNewer = model.chat::loadNewest,
        media = model.media,
        memoPlayback = memoPlayback,
        composer = model.composer,
        displayName = displayName.value,
    )
}

/*
 * Top-level helpers that read and write Compose state holders for the app's screens, plus two
 * wrappers that start sign-in view-model actions in a coroutine scope and a composable entry
 * point. Callers create and own every state holder. These functions only read `value` or assign
 * it, so a write is seen by any composable that read the same holder. Mood-sheet, panel, card and
 * gesture flags each have a setter here, while most screen states are read-only views. In
 * onGestureChanged, the store write comes first, then the UI state, and the tile refresh runs
 * last.
 */
/**
 * Reading `value` inside composition subscribes the caller, so changing the flag recomposes
 * whatever checked it.
 */
private fun isMoodSheetOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * The calendar card passes true and the sheet's dismiss passes false, so this flag alone decides
 * whether the sheet is shown.
 */
private fun setMoodSheetOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

/**
 * Pairs with setSelectedGesture, which onGestureChanged calls after persisting the choice.
 */
private fun selectedGestureOf(state: MutableState<GestureKind>): GestureKind = state.value

// Stores the chosen gesture, mirrors it in the UI state and refreshes the quick-settings tile.
internal fun onGestureChanged(
  store: QuickLoveStore,
  context: Context,
  state: MutableState<GestureKind>,
  gesture: GestureKind,
) {
  // The choice is persisted before the UI state changes, so the stored gesture and the shown one
  // agree before the tile refresh.
  store.gesture = gesture
  setSelectedGesture(state, gesture)
  QuickLove.refreshTile(context)
}

// Shows the mood calendar card, and the full sheet on top of it while it is open.
@Composable
internal fun CalendarSheetContent(
  couple: CoupleState,
  calendar: MoodCalendarState,
  sheetOpen: MutableState<Boolean>,
) {
  // The card's click lambda only flips the flag; the sheet appears on the recomposition that
  // follows.
  MoodCalendarCard(couple, calendar, { setMoodSheetOpen(sheetOpen, true) })
  // The sheet exists in composition only while the flag is true. Its dismiss lambda clears the
  // flag, which removes it on the next recomposition.
  if (isMoodSheetOpen(sheetOpen)) MoodCalendarSheet(couple, calendar,
      { setMoodSheetOpen(sheetOpen, false) })
}

private fun titleOf(state: MutableState<String>): String = state.value

private fun isPanelShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal rather than private, so other files in the module can toggle the panel while
 * isPanelShown stays local.
 */
internal fun setPanelShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

/**
 * Fire-and-forget: the returned Job is dropped, so the caller returns at once and the action is
 * cancelled with the scope.
 */
private fun launchSignInAction(scope: CoroutineScope, model: SignInViewModel) {
  scope.launch {
    model.refreshNow()
  }
}

/**
 * The letter is captured by the launched coroutine and handed unchanged to letters.delete.
 */
private fun launchLetterAction(
  scope: CoroutineScope,
  model: SignInViewModel,
  letter: Letter,
) {
  scope.launch {
    model.letters.delete(letter)
  }
}

private fun isCardOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing true or false replaces the flag; the state keeps no history of earlier values.
 */
private fun setCardOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

private fun isSecondOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Kept separate from the card flag, so both can be open at the same time.
 */
private fun setSecondOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

/**
 * Read-only holder: this file only reads the diary and never writes it.
 */
private fun diaryOf(state: State<DiaryUi>): DiaryUi = state.value

private fun diaryFlagOf(state: State<Boolean>): Boolean = state.value

private fun openingOf(state: State<LiveMessage.Opening>): LiveMessage.Opening = state.value

private fun prizeOf(state: State<LiveMessage.Prize>): LiveMessage.Prize = state.value

private fun recapOf(state: State<RecapUi>): RecapUi = state.value

private fun letterUiOf(state: State<LetterUi>): LetterUi = state.value

/**
 * Internal, like setTitle, so the letter route can be read outside this file.
 */
internal fun letterRouteOf(state: State<LetterRoute>): LetterRoute = state.value

internal fun setTitle(state: MutableState<String>, title: String) {
  state.value = title
}

private fun scrapbookOf(state: State<ScrapbookState>): ScrapbookState = state.value

private fun setSelectedGesture(state: MutableState<GestureKind>, kind: GestureKind) {
  state.value = kind
}

private fun visitOf(state: State<VisitState>): VisitState = state.value

private fun chatOf(state: State<ChatState>): ChatState = state.value

private fun questionOf(state: State<QuestionUi>): QuestionUi = state.value

/**
 * Returns the holder's list as it stands, which may be empty.
 */
private fun questionPackOf(state: State<List<QuestionPackItem>>): List<QuestionPackItem> =
    state.value

private fun turnOf(state: State<TurnUi>): TurnUi = state.value

private fun gameOf(state: State<GameScreenState>): GameScreenState = state.value

private fun keyTakeoverOf(state: State<KeyTakeoverState>): KeyTakeoverState = state.value

private fun pairOf(state: State<PairState>): PairState = state.value

/**
 * Same read as pairOf; both return the current PairState.
 */
private fun pairStateOf(state: State<PairState>): PairState = state.value

private fun hatchOf(state: State<HatchState>): HatchState = state.value

private fun filmOf(state: State<FilmState>): FilmState = state.value

private fun setTab(state: MutableState<Tab>, tab: Tab) {
  state.value = tab
}

private fun homeOf(state: State<HomeState>): HomeState = state.value

private fun openCardOf(state: State<HomeViewModel.OpenCard>): HomeViewModel.OpenCard = state.value

private fun squeezeOf(state: State<SqueezeState>): SqueezeState = state.value

private fun thumbOf(state: State<ThumbUi>): ThumbUi = state.value

private fun isHomeFlag(state: State<Boolean>): Boolean = state.value

/**
 * The value may be null, and it is returned unchanged so callers handle that case.
 */
private fun intOf(state: State<Int?>): Int? = state.value

private fun isOtherFlag(state: State<Boolean>): Boolean = state.value

private fun babyNoticeOf(state: State<BabyNotice>): BabyNotice = state.value

private fun cuddleSceneOf(state: State<HomeViewModel.CuddleSceneUi>): HomeViewModel.CuddleSceneUi =
    state.value

private fun planOf(state: State<PlanUi>): PlanUi = state.value

private fun moodOf(state: State<MoodUi>): MoodUi = state.value

/**
 * Uses `intValue` on MutableIntState, which stores a primitive Int without boxing.
 */
internal fun setCounter(state: MutableIntState, counter: Int) {
  state.intValue = counter
}

private fun currentTabOf(state: State<Tab>): Tab = state.value

/**
 * Same as currentTabOf; either returns the current Tab.
 */
private fun tabOf(state: State<Tab>): Tab = state.value

private fun bondsOf(state: State<BondsUi>): BondsUi = state.value

private fun bondKindOf(state: State<Bond.Kind>): Bond.Kind = state.value

private fun gameScreenOf(state: State<GameScreenState>): GameScreenState = state.value

private fun isReadyFlag(state: State<Boolean>): Boolean = state.value

private fun signInOf(state: State<SignInState>): SignInState = state.value

private fun makeOf(state: State<MakeState>): MakeState = state.value

/**
 * Same read as makeOf on a MakeState holder.
 */
private fun makeDraftOf(state: State<MakeState>): MakeState = state.value

private fun draftOf(state: State<DraftView>): DraftView = state.value

private fun talkEditorOf(state: State<TalkEditorState>): TalkEditorState = state.value

private fun hatchStateOf(state: State<HatchState>): HatchState = state.value

private fun stringOf(state: State<String>): String = state.value

/**
 * Passes the view model and recorder unchanged to SelmelioApp, as named arguments.
 */
@Composable
internal fun selmelioAppContent(model: SignInViewModel, recorder: SqueakRecorder) {
  SelmelioApp(vm = model, squeakRecorder = recorder)
}
