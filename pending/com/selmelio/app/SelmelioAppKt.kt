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

package com.selmelio.app

import android.Manifest
import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.pair.PracticeByeSheet
import com.selmelio.app.pet.AudioOut
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.MediaPlayerOut
import com.selmelio.app.pet.MediaSqueakRecorder
import com.selmelio.app.pet.SqueakActions
import com.selmelio.app.pet.SqueakPlayer
import com.selmelio.app.pet.SqueakRecorder
import com.selmelio.app.signin.Screen
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.signin.messageText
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
        // owns is a lambda, so vm.make.clipOwner is read each time it is called, not captured once
        // when the actions are built.
        SqueakActions(
            recorder = recorder,
            add = vm.make::addSqueak,
            replace = vm.make::replaceSqueak,
            remove = vm.make::removeSqueak,
            playLocal = player::playLocal,
            play = { key -> scope.launch { player.playKey(key) } },
            stop = player::stop,
            onMicDenied = vm.make::micDenied,
            squeakHint = vm.make::squeakHint,
            owns = { vm.make.clipOwner },
        )
    }
    // Shares actions.recorder, so the draft, make, talk and gesture flows all record through one
    // recorder; no owns argument is passed here, unlike the other three bundles.
    val draftActions = remember(vm, player) {
        SqueakActions(
            recorder = actions.recorder,
            add = vm.draftMaker::addSqueak,
            replace = vm.draftMaker::replaceSqueak,
            remove = vm.draftMaker::removeSqueak,
            playLocal = player::playLocal,
            play = { key -> scope.launch { player.playKey(key) } },
            stop = player::stop,
            onMicDenied = vm.draftMaker::micDenied,
            squeakHint = vm.draftMaker::squeakHint,
        )
    }
    // Collected here because the Home branch reads talkState.anyTime.
    val talkState by vm.talk.state.collectAsState()
    // Routes the Home tab's squeaks into the talk model's any-time list; add, replace and remove
    // map one-to-one onto addAnyTime, replaceAnyTime and removeAnyTime.
    val talkActions = remember(vm, player) {
        SqueakActions(
            recorder = actions.recorder,
            add = vm.talk::addAnyTime,
            replace = vm.talk::replaceAnyTime,
            remove = vm.talk::removeAnyTime,
            playLocal = player::playLocal,
            play = { key -> scope.launch { player.playKey(key) } },
            stop = player::stop,
            onMicDenied = vm.talk::micDenied,
            squeakHint = vm.talk::squeakHint,
            owns = { vm.talk.clipOwner },
        )
    }
    // Records against whatever gesture is picked at call time: add and replace both call
    // recordGesture with the current picked value and ignore the clip key, and remove drops the
    // whole gesture; when picked is null all three do nothing.
    val gestureActions = remember(vm, player) {
        SqueakActions(
            recorder = actions.recorder,
            add = { audio ->
                vm.talk.state.value.picked?.let { g -> vm.talk.recordGesture(g, audio) }
            },
            replace = { _, audio ->
                vm.talk.state.value.picked?.let { g -> vm.talk.recordGesture(g, audio) }
            },
            remove = { _ ->
                vm.talk.state.value.picked?.let { g -> vm.talk.removeGesture(g) }
            },
            playLocal = player::playLocal,
            play = { key -> scope.launch { player.playKey(key) } },
            stop = player::stop,
            onMicDenied = vm.talk::micDenied,
            squeakHint = vm.talk::squeakHint,
            owns = { vm.talk.clipOwner },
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
            when (s) {
                // Draws nothing while resuming on Welcome.
                null -> Unit
                // The draft editor plays squeaks through draftActions but records memos with
                // actions.recorder and plays them through the shared memos, so draft audio also
                // stops any memo in progress.
                Screen.Draft -> DraftScreen(
                    detail = draftState.detail,
                    phase = draftState.phase,
                    card = draftMakeState.card,
                    actions = draftActions,
                    memos = memos,
                    memoRecorder = actions.recorder,
                    onDraftMemo = vm.detail::recordDraftMemo,
                    onAddSticker = vm.detail::addDraftSticker,
                    onRemoveSticker = vm.detail::removeDraftSticker,
                    onAppearance = vm.detail::setDraftAppearance,
                    onWearables = vm.detail::setDraftWearables,
                    onBg = vm.detail::setDraftBg,
                    onSticker = vm.rewards::placeDraftSticker,
                    onStatus = vm.detail::setDraftStatus,
                    onLimits = vm.detail::setDraftLimits,
                    onSeal = vm.detail::seal,
                    onBack = vm.detail::backFromDraft,
                )
                // initialTab is passed only once homeOpenedOnce is true, and is null before that;
                // loadGrowth is taken from vm.detailLoaders(null) on each recomposition, while
                // loadExplore and loadExpression call detailLoaders only when invoked; a reaction
                // falls back to the SNAP_SELF entry when the key has none; chatReady is false when
                // login is null or when either its familyId or petId is empty.
                Screen.Home -> TabbedHome(
                    loadKit = vm.petKit,
                    foodFor = vm.detail::foodState,
                    memos = memos,
                    memoRecorder = actions.recorder,
                    cameraCapture = remember { AndroidCameraCapture(context.applicationContext) },
                    onVisitError = vm::showMessage,
                    forgetFood = vm.detail::forgetFood,
                    sweepFood = vm.detail::sweepFood,
                    anyTime = talkState.anyTime,
                    maxSqueakMs = SqueakActions.SQUEAK_MAX_MS,
                    actions = talkActions,
                    onAddAnyTime = vm.talk::addAnyTime,
                    onRemoveAnyTime = vm.talk::removeAnyTime,
                    onMoveAnyTime = vm.talk::moveAnyTime,
                    state = state,
                    onRevealParent = vm.requestEmail,
                    paired = pairingState.paired,
                    loadDictionary = vm.petDictionary,
                    onShow = { pet, gesture -> vm.show(pet, gesture, GestureSource.PARENT_APP) },
                    loadFixits = vm.detail::fixitsFor,
                    showToy = vm.detail::showToy,
                    loadSupply = vm.detail::supplyFor,
                    showSupply = vm.detail::showSupply,
                    loadExplore = { vm.detailLoaders(it).loadExplore() },
                    goExplore = vm.detail::goExplore,
                    missionPick = vm.detail::missionPick,
                    continueMission = vm.detail::continueMission,
                    closeMission = vm.detail::closeMission,
                    otherUsersHere = state.otherUsersHere,
                    loadFeelings = vm.detail::loadFeelings,
                    feel = vm.feel::feel,
                    deletePet = vm.detail::deletePet,
                    deleteRadio = vm.detail::deleteRadio,
                    radio = vm.detail.radio,
                    hearRadio = vm.hearRadio,
                    loadExpression = { pet, mood, ref -> vm.detailLoaders(pet).loadExpression(mood, ref) },
                    loadGrowth = vm.detailLoaders(null).loadGrowth,
                    memberModifier = { pet, gesture -> vm.detail.member(pet, gesture) },
                    feelModifier = { pet, mood -> vm.feel.latest(pet, mood) },
                    talkPulse = vm.talkPulses,
                    talkTarget = { vm.detail.tileAt(it) },
                    onSeeAll = { pet, loaders, openThreads ->
                        vm.seeAllPulses(
                            pet, state.login?.familyId.orEmpty(), loaders.loadActivity,
                            vm.detail.threadsTarget(openThreads),
                        )
                    },
                    recentMessages = state.recentMessages,
                    recentVersion = state.recentVersion,
                    onMarkRecentsRead = vm::onMarkRecentsRead,
                    activitySince = state.activitySince,
                    markActivitySeen = vm::markActivitySeen,
                    onMenuAction = { action ->
                        when (action) {
                            // Only these menu actions are handled here; any other SettingsAction
                            // reaches the else branch and does nothing at this level.
                            SettingsAction.LoseSession -> vm.loseSession()
                            SettingsAction.SignOut -> vm.signOut()
                            SettingsAction.DeviceOff -> vm.deviceOff()
                            SettingsAction.FreezeAll -> vm.freezeAll()
                            SettingsAction.ThawAll -> vm.thawAll()
                            SettingsAction.Rotate -> vm.rotate()
                            SettingsAction.Unpair -> vm.unpair()
                            SettingsAction.ShowedPairingCode -> vm.showedPairingCode()
                            else -> Unit
                        }
                    },
                    initialTab = (requestedTabState.value ?: state.requestedTab)
                        .takeIf { state.homeOpenedOnce },
                    onTabChosen = { vm.onTabChosen(it) },
                    initialEvent = requestedEventState.value ?: state.requestedEvent,
                    petName = state.login?.pet?.name.orEmpty(),
                    chatReady = state.login?.let { it.familyId.isNotEmpty() && it.petId.isNotEmpty() } ?: false,
                    thread = state.thread,
                    dialogue = state.threadDialogue,
                    canPost = state.canPost,
                    reported = { state.reportedKeys[it] == true },
                    reaction = { state.reactions[it] ?: state.reactions[SNAP_SELF] },
                    onReact = vm::onReact,
                    onThreadSince = vm::onThreadSince,
                    onPost = vm::onPost,
                    onReportMessage = vm::onReportMessage,
                    onReadMessage = vm::onReadMessage,
                    onMarkSeen = vm::onMarkSeen,
                    onSeen = vm::onSeen,
                    onDelivered = vm::onDelivered,
                    onTimedOut = vm::onTimedOut,
                    delete = { kind, chapterId -> vm.deleteChapter(chapterId, kind) },
                    editChapter = { kind, id, text -> vm.editChapter(id, text, kind) },
                    addChapter = { kind, id, text -> vm.addChapter(id, text, kind) },
                )
                // onSet gets the step as a string; valueOf throws on a name that is not a Step
                // constant, runCatching turns that into null, and the call is then skipped instead
                // of crashing.
                Screen.Make -> MakePetScreen(
                    card = makeState.card,
                    kit = makeState.kit,
                    recording = makeState.recording,
                    peek = makeState.peek,
                    maxSqueakMs = SqueakActions.SQUEAK_MAX_MS,
                    actions = actions,
                    onStep = vm.make::setStep,
                    onPick = vm.make::pick,
                    onShiftTone = vm.make::shiftTone,
                    onSet = { s, kind, index ->
                        runCatching { MakePetViewModel.Step.valueOf(s) }.getOrNull()?.let { step ->
                            vm.make.set(step, kind, index)
                        }
                    },
                    onWearable = vm.make::toggleWearable,
                    onPeek = vm.make::peek,
                    onBg = vm.make::setBg,
                    onName = vm.make::setName,
                    onSpecies = vm.make::setSpecies,
                    onRandom = vm.make::randomize,
                    onHatch = vm.make::hatch,
                )
                // Waiting shows the forecast and home reference and can ask the model to resend
                // the hatch.
                Screen.Waiting -> WaitingForKitScreen(forecast = state.forecast, homeRef = state.homeRef, resendHatch = vm::resendHatch)
                // helloPhrase is null and heardNames is empty when state.hearing is null;
                // forgetPlayed clears the shared memo state so a finished hello memo is not
                // treated as still playing.
                Screen.Hatch -> HatchScreen(
                    phase = hatchState.phase,
                    card = hatchState.card,
                    helloPhrase = state.hearing?.let { helloPhrase(it.pet.name) },
                    actions = actions,
                    heardNames = state.hearing?.heardNames.orEmpty(),
                    onTypeHello = vm.hatch::commitTyped,
                    onHearHello = vm.hatch::settle,
                    onCommitScript = vm.hatch::commitScript,
                    forgetPlayed = memos::forget,
                    onHearHoot = vm.hatch::hearHoot,
                    onSqueakHoot = vm.hatch::squeakHoot,
                    onDiedDown = vm.hatch::diedDown,
                    onReady = { vm.leaveHatch(it) },
                )
                // Move lists the user's pets and hands thaw and add requests back to the view
                // model.
                Screen.Move -> MovePetSheet(
                    pets = state.pets,
                    thaw = vm::thaw,
                    addPet = vm::addPet,
                )
                // MoveKeys and BootKeys show the same screen with the same inputs and differ only
                // in the back flag given to startKeys; MoveKeys is also a forward screen for the
                // confirm haptic while BootKeys is not.
                Screen.MoveKeys -> TapToStartScreen(
                    screen = s,
                    phase = state.facePhase,
                    child = state.child,
                    email = state.email,
                    code = state.code,
                    busy = state.busy,
                    resending = state.resending,
                    message = state.message,
                    onStartAuth = vm::startAuth,
                    onStartMigration = vm::startMigration,
                    onStartNewFamily = vm::startNewFamily,
                    onCode = vm::onCode,
                    onActivate = { vm.startKeys(back = true) },
                )
                // Same wiring as MoveKeys, but activation calls startKeys with back set to false.
                Screen.BootKeys -> TapToStartScreen(
                    screen = s,
                    phase = state.facePhase,
                    child = state.child,
                    email = state.email,
                    code = state.code,
                    busy = state.busy,
                    resending = state.resending,
                    message = state.message,
                    onStartAuth = vm::startAuth,
                    onStartMigration = vm::startMigration,
                    onStartNewFamily = vm::startNewFamily,
                    onCode = vm::onCode,
                    onActivate = { vm.startKeys(back = false) },
                )
                else -> SignInScreen(
                    screen = s,
                    phase = state.facePhase,
                    child = state.child,
                    email = state.email,
                    code = state.code,
                    busy = state.busy,
                    resending = state.resending,
                    message = state.message,
                    onStartAuth = vm::startAuth,
                    onStartMigration = vm::startMigration,
                    onStartNewFamily = vm::startNewFamily,
                    onCode = vm::onCode,
                    onActivate = vm::activate,
                )
            }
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
                    text = if (state.signedOutNotice) {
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
