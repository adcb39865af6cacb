/*
 * Builds pieces of the home screen: it starts sign-in and QR scanning, reads and writes
 * single-value Compose state slots, and lays out the bond strip, cuddle scene, day scene and
 * warning card. Each content function reads State objects handed in by its caller, so it
 * recomposes when those values change. User actions go to SignInViewModel or its bonds object
 * through remembered callbacks, which keep the same instances across recompositions. Coroutine
 * work runs in a scope the caller supplies, so it stops when that scope is cancelled.
 */
@file:JvmName("SelmelioAppKt")
@file:JvmMultifileClass

package com.selmelio.app

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.PrefsNotificationAsk
import com.selmelio.app.design.SoftButton
import com.selmelio.app.home.BondStrip
import com.selmelio.app.home.BondStripItem
import com.selmelio.app.home.BondToolActions
import com.selmelio.app.home.BondTools
import com.selmelio.app.home.CuddleSceneHost
import com.selmelio.app.home.DaySceneGate
import com.selmelio.app.home.DaySceneHost
import com.selmelio.app.home.HomeState
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.Tab
import com.selmelio.app.me.PapercraftScreen
import com.selmelio.app.me.ScrapbookSection
import com.selmelio.app.me.UsCards
import com.selmelio.app.me.ZineScreen
import com.selmelio.app.pair.BondsUi
import com.selmelio.app.pair.KeyNoticeCard
import com.selmelio.app.pair.PairState
import com.selmelio.app.pair.WarningCard
import com.selmelio.app.quick.QuickLoveStore
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.signin.scanQr
import com.selmelio.core.model.Bond
import com.selmelio.core.model.GestureKind
import com.selmelio.core.rules.DayScene
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal fun launchSignIn(
    context: Context, scope: CoroutineScope, signInViewModel: SignInViewModel,
) {
    // The sign-in coroutine needs an Activity, so any other Context returns here without launching
    // anything.
    val activity = context as? Activity ?: return
    // The coroutine belongs to the caller's scope and is cancelled along with it.
    scope.launch { googleSignInFlow(activity, signInViewModel) }
}

/**
 * Opens the QR scanner; a scanned payload and a cancel are both handed to the sign-in model.
 */
internal fun startQrScan(context: Context, signInViewModel: SignInViewModel) {
    scanQr(
        context = context,
        onResult = { raw -> qrResultReceived(signInViewModel, raw) },
        onCancel = { qrCancelled(signInViewModel) },
    )
}

// Readers and writers for the screen's single-value state slots.

internal fun currentTab(tab: MutableState<Tab>): Tab = tab.value

private fun isSheetOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSheetOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isMenuOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setMenuOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isSearchOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setSearchOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isDialogOpen(open: MutableState<Boolean>): Boolean = open.value

internal fun setDialogOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

private fun isBannerShown(shown: MutableState<Boolean>): Boolean = shown.value

private fun setBannerShown(shown: MutableState<Boolean>, value: Boolean) {
    shown.value = value
}

/**
 * Reading intValue during composition makes the caller recompose when the page changes.
 */
internal fun currentPage(pager: MutableIntState): Int = pager.intValue

/** The bond strip with the bond tools below it. */
@Composable
internal fun bondStripContent(
    items: List<BondStripItem>,
    signInViewModel: SignInViewModel,
    scope: CoroutineScope,
    bondsState: State<BondsUi>,
) {
    Column {
        // A tap opens the bond unless it is already open.
        val openBond: (String) -> Unit = remember(signInViewModel, scope) {
            { bondId ->
                if (!signInViewModel.bonds.isOpen(bondId)) {
                    // The isOpen check runs on each tap, not at composition, so a tap on a bond
                    // that is already open launches nothing.
                    scope.launch { selectBond(signInViewModel, bondId) }
                }
            }
        }
        BondStrip(items = items, onSelect = openBond)
        // The value is read inside this Column, so a new BondsUi recomposes this block.
        val ui = bondsState.value
        // The chosen bond id is handed to the tools as the open bond.
        val openBondId = ui.chosen
        // The bond code comes back with its link; accept, mute and leave go straight to the bonds
        // object, and each reference is remembered against it. Joining and leaving switch the open
        // bond, which rebuilds Home and these tools, so they run in [scope], as a tap on a face does.
        val tools = remember(signInViewModel, scope) {
            BondToolActions(
                { makeBondCode(signInViewModel) },
                { code -> scope.async { signInViewModel.bonds.accept(code) }.await() },
                signInViewModel.bonds::setMuted,
                { id -> scope.async { signInViewModel.bonds.leave(id) }.await() },
            )
        }
        BondTools(
            bonds = ui.bonds,
            openBondId = openBondId,
            actions = tools,
        )
    }
}

/**
 * A bestie bond's maker or waiting [screen]; while a bestie bond is open, a back control above it
 * opens the partner couple again, as a tap on the partner's face in the bond strip does.
 */
@Composable
internal fun bestieBackContent(signInViewModel: SignInViewModel, scope: CoroutineScope, screen: @Composable () -> Unit) {
    val ui = signInViewModel.bonds.state.collectAsState().value
    val partner = ui.bonds.firstOrNull { it.kind == Bond.Kind.PARTNER }
    val bestieOpen = partner != null && ui.bonds.any { it.id == ui.chosen && it.kind == Bond.Kind.BESTIE }
    val top = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)
    // The strip above the screen takes the pink of the app's gingham.
    Column(Modifier.fillMaxSize().background(Color(0xFFFFE3EE))) {
        if (bestieOpen) {
            val backA11y = stringResource(R.string.bestie_back_a11y)
            SoftButton(
                stringResource(R.string.bestie_back),
                Color.White,
                { scope.launch { selectBond(signInViewModel, partner.id) } },
                Modifier.windowInsetsPadding(top).padding(start = 18.dp, top = 8.dp)
                    .semantics { contentDescription = backA11y },
            )
        }
        Box(Modifier.weight(1f).then(if (bestieOpen) Modifier.consumeWindowInsets(top) else Modifier)) { screen() }
    }
}

/** The shared cuddle scene; it yields whenever an overlay is on top. */
@Composable
internal fun cuddleSceneContent(
    signInViewModel: SignInViewModel,
    curtainUp: Boolean,
    daySceneDismissed: Boolean,
    homeStateState: State<HomeState?>,
    sheetOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    padSearchOpen: MutableState<Boolean>,
    openCardState: State<HomeViewModel.OpenCard?>,
    dialogOpen: MutableState<Boolean>,
) {
    // The scene yields if the sheet, settings or pad search is open or a card is showing. An open
    // dialog counts only once the day scene is dismissed. For example, a dialog that is open
    // before that dismissal gives false, and the scene stays in front. A missing home state passes
    // a null cuddle time.
    CuddleSceneHost(
        home = signInViewModel.home,
        cuddleAt = homeStateState.value?.cuddleAt,
        partnerOnly = curtainUp,
        held = sheetOpen.value || settingsOpen.value || padSearchOpen.value ||
            openCardState.value != null || (dialogOpen.value && daySceneDismissed),
    )
}

/** The shared day scene. */
@Composable
internal fun daySceneContent(
    daySceneGate: DaySceneGate,
    daySceneContent: DayScene?,
    curtainUp: Boolean,
    pairStateState: State<PairState>,
    cuddleSceneState: State<HomeViewModel.CuddleSceneUi?>,
    dismissedState: MutableState<Boolean>,
) {
    // The callback is remembered with no keys, so DaySceneHost gets the same instance on every
    // recomposition. It stores the reported flag in dismissedState.
    val onDismiss: (Boolean) -> Unit = remember {
        { shown -> setBannerShown(dismissedState, shown) }
    }
    // waiting is true only while a cuddle scene exists and the curtain is up.
    DaySceneHost(
        gate = daySceneGate,
        scene = daySceneContent,
        couple = pairStateState.value.couple,
        waiting = cuddleSceneState.value != null && curtainUp,
        onShowingChange = onDismiss,
    )
}

/** The warning card, with the key-change notice below it while one is pending. */
@Composable
internal fun warningCardContent(
    signInViewModel: SignInViewModel,
    bounce: Boolean,
    pairStateState: State<PairState>,
) {
    // Remembering the method reference keeps the onDismiss instance stable until the view model
    // changes.
    val dismissWarning: () -> Unit =
        remember(signInViewModel) { signInViewModel::dismissPairWarning }
    WarningCard(
        warning = pairStateState.value.warning,
        onDismiss = dismissWarning,
        reduceMotion = !bounce,
    )
    // The spacer and the notice card appear only while a key notice is pending.
    if (pairStateState.value.keyNotice) {
        Spacer(modifier = Modifier.height(8.dp))
        // A missing couple, partner or name gives an empty string, not null.
        val partnerName = pairStateState.value.couple?.partner?.name.orEmpty()
        val dismissKeyNotice: () -> Unit =
            remember(signInViewModel) { signInViewModel::dismissPairNotice }
        KeyNoticeCard(name = partnerName, onDismiss = dismissKeyNotice)
    }
}

/*
 * Builds the "Us" tab by turning each feature into an optional composable slot and handing them
 * all to UsTab. Nearly every slot is created only when the app state holds a couple, so without
 * one UsTab receives nulls for those slots. Each slot collects its own flows inside its lambda,
 * which keeps those reads inside that slot. The mood calendar, memory flag, notification ask and
 * gesture store are remembered here and shared by the slots and the gesture callback.
 */
// Builds the "Us" tab: couple cards, diary, mood, letters, plans, jar and scrapbook.
@Composable
fun usTabContent(
    model: SignInViewModel,
    context: Context,
    showBonds: Boolean,
    state: State<PairState>,
    scope: CoroutineScope,
    playback: MemoPlayback,
) {
    val app by state
    // Keyed on the model, so a new view model rebuilds the calendar around its own moods loader.
    val mood = remember(model) { MoodCalendarState(model.moods::page) }
    // Saveable, so the flag survives configuration changes; it is handed to CalendarSheetContent.
    val markingMemory = rememberSaveable { mutableStateOf(false) }
    val notify = remember { PrefsNotificationAsk(context) }
    val gesture = remember { QuickLoveStore(context) }
    // Read from the store only on first composition, because this remember has no key; gestureSync
    // then updates the store and this state together.
    val gestureLovedState = remember { mutableStateOf(gesture.gesture) }
    var gestureLoved by gestureLovedState
    // With no couple the name is empty.
    val myName = app.couple?.me?.name ?: ""
    val onOpenKeyMove = model::moveKeys
    // Side-by-side is only offered when supported and never to the practice couple.
    val eggSlot: (@Composable () -> Unit)? = model.sideBySide?.takeIf {
        it.controller.supported && app.couple != null && !app.couple!!.practice
    }?.let { { com.selmelio.app.me.SideBySideSlot(it) } }
    // The couple is kept only when showsDoubles returns true for it with the current showBonds
    // flag, so doublesSlot is null otherwise.
    val doublesCouple = app.couple?.takeIf {
        com.selmelio.app.me.showsDoubles(it, showBonds, model.bonds::isPartnerCouple)
    }
    val doublesSlot: (@Composable () -> Unit)? = doublesCouple?.let {
        { com.selmelio.app.me.DoublesSlot(model.doubles, it) }
    }
    val diarySlot: (@Composable () -> Unit)? = app.couple?.let { c ->
        {
            val diaryState by model.diary.state.collectAsState()
            val diarySheet by model.diary.showing.collectAsState()
            com.selmelio.app.daily.DiaryRow(diaryState, c, model.diary::open)
            // The sheet is composed only while the diary's showing flow is true; close and reload
            // both go back to model.diary.
            if (diarySheet) {
                com.selmelio.app.daily.DiarySheet(
                    diaryState,
                    c,
                    model.diary::close,
                    model.diary::reload,
                )
            }
        }
    }
    // This value is captured for this composition and passed to UsTab as the current gesture.
    val gestureLog = gestureLoved
    val egg: (@Composable () -> Unit)? = app.couple
        ?.let { couple ->
            {
                val opening by model.live.eggOpening.collectAsState()
                val prize by model.live.eggPrize.collectAsState()
                // The current view is kept so the egg tap can play haptic feedback.
                val hold = LocalView.current
                val recapModel by model.recap.state.collectAsState()
                // Refreshes the recap periods whenever the couple's id or since value changes, and
                // once each time the cards enter composition.
                LaunchedEffect(couple.id, couple.since) { model.recap.refreshPeriods(couple) }
                UsCards(
                    couple = couple,
                    verification = app.verification,
                    checking = app.checking,
                    verifyUrl = model.pairing::verifyUrl,
                    eggOpening = opening,
                    eggPrize = prize,
                    // A successful open gets a key tap; a refused one a reject buzz where available.
                    onOpenEgg = {
                        if (model.live.openEgg()) hold.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        else if (Build.VERSION.SDK_INT >= 30) hold.performHapticFeedback(HapticFeedbackConstants.REJECT)
                    },
                    onDismissEggPrize = model.live::dismissEggPrize,
                    onVerifyShareOpened = { model.counts?.countShare("verify") },
                    shop = model.shop.state.collectAsState().value.shop,
                    wrapped = recapModel,
                    // the practice couple gets no recap
                    onOpenWrapped = if (couple.practice) null else model.recap::present,
                )
                // The wrapped player is composed after the cards, beside them, from the same recap
                // model.
                com.selmelio.app.me.WrappedPlayer(model.recap, couple)
            }
        }
    val moodSlot: (@Composable () -> Unit)? = app.couple?.let { couple ->
        { CalendarSheetContent(couple, mood, markingMemory) }
    }
    val letterSlot: (@Composable () -> Unit)? = app.couple?.let { couple ->
        {
            val lettersModel by model.letters.state.collectAsState()
            val routed = model.letterRoute.collectAsState()
            val host = com.selmelio.app.daily.rememberLettersNav()
            val openLetterIdState = remember { mutableStateOf<String?>(null) }
            var openLetterId by openLetterIdState
            val flightState = remember { mutableStateOf(false) }
            var flight by flightState
            // an incoming route opens the reader at the routed letter, or the letters sheet
            LaunchedEffect(routed.value) {
                // The handler marks the route shown, which restarts this effect with null; that
                // run does nothing.
                LetterRouteHandler(model, host, routed, flightState, openLetterIdState)()
            }
            com.selmelio.app.daily.LettersCard(
                lettersModel,
                model.letters.lists,
                couple.me.id,
                model.letters::isNew,
                couple.partner.name,
                host,
                { scope.launch { model.letters.reload() } },
                { l, unseen ->
                    flight = unseen
                    // Flight holds the unseen flag the list reported for this letter, and the
                    // reader receives it.
                    openLetterId = l.id
                },
                model.letters::dismissMessage,
                couple.practice,
                { onClose ->
                    com.selmelio.app.daily.LetterComposerHost(
                        model.letters,
                        couple.partner.name,
                        model.memoRecorder,
                        playback,
                        onClose,
                    )
                },
            )
            val meId = couple.me.id
            // The reader is shown only when an id is set and model.letters.letter finds that
            // letter. The comparison with meId tells the reader whether the letter was sent by me.
            // Closing the reader clears the id.
            openLetterId
                ?.let { model.letters.letter(it) }
                ?.let { l ->
                    com.selmelio.app.daily.LetterReader(
                        l,
                        l.fromId == meId,
                        couple.partner.name,
                        couple.me.name,
                        flight,
                        model.media,
                        playback,
                        { model.letters.markSeen(l) },
                        { scope.launch { model.letters.delete(l) } },
                        { openLetterId = null },
                    )
                }
        }
    }
    val planSlot: (@Composable () -> Unit)? = app.couple?.let { couple ->
        { com.selmelio.app.daily.PlansSection(model.plans, couple.partner.name, notify, couple.practice) }
    }
    val jarSlot: (@Composable () -> Unit)? = app.couple?.let {
        {
            // Jar and plans share model.plans; comparing practice with true turns a missing couple
            // into false.
            com.selmelio.app.daily.JarSection(
                model.plans,
                app.couple?.practice == true,
            )
        }
    }
    val scrapSlot: (@Composable () -> Unit)? = app.couple?.let { couple ->
        {
            val book by model.scrapbook.state.collectAsState()
            // Keyed on Unit, so the scrapbook loads once each time this slot enters composition.
            LaunchedEffect(Unit) { loadScrapbook(model) }
            var papercraft by rememberSaveable { mutableStateOf(false) }
            var zine by rememberSaveable { mutableStateOf(false) }
            // Both full screens hang on saveable flags that the section's callbacks set to true.
            // Each screen closes by resetting its own flag, and each counts its feature use
            // through model.counts when that is present.
            if (papercraft) {
                PapercraftScreen(
                    couple,
                    { model.counts?.countFeature("papercraft") },
                    { papercraft = false },
                )
            }
            if (zine) {
                ZineScreen(
                    couple,
                    model.scrapbook,
                    model.media,
                    { model.counts?.countFeature("zine") },
                    { zine = false },
                )
            }
            ScrapbookSection(
                state = book,
                couple = couple,
                media = model.media,
                onTileShown = model.scrapbook::tileShown,
                filmDeps = com.selmelio.app.me.rememberScrapbookFilmDeps(
                    app.receivedWrap,
                    app.inviteWrap,
                    { model.counts?.countShare("hatch") },
                ),
                onPaperPets = { papercraft = true },
                onZine = { zine = true },
            )
        }
    }
    // UsTab supplies onClose, so the key-move send screen can dismiss itself after or without
    // sending.
    val minis: @Composable (() -> Unit) -> Unit = { onClose ->
        com.selmelio.app.keymove.KeyMoveSendScreen(
            model.store,
            SignInProvidersAction(model),
            onClose,
        )
    }
    // Writes the chosen gesture to the store and to local state, then refreshes the tile.
    // This keeps the next composition and later launches in agreement.
    val gestureSync = { kind: GestureKind ->
        onGestureChanged(gesture, context, gestureLovedState, kind)
    }
    // The arguments are positional, so their order has to match UsTab's parameter order.
    com.selmelio.app.me.UsTab(
        myName,
        onOpenKeyMove,
        minis,
        egg,
        doublesSlot,
        diarySlot,
        moodSlot,
        letterSlot,
        planSlot,
        jarSlot,
        scrapSlot,
        gestureLog,
        gestureSync,
        eggSlot,
        showBonds,
    )
}
