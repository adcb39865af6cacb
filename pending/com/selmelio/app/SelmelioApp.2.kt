/*
 * Builds the "Us" tab by turning each feature into an optional composable slot and handing them
 * all to UsTab. Nearly every slot is created only when the app state holds a couple, so without
 * one UsTab receives nulls for those slots. Each slot collects its own flows inside its lambda,
 * which keeps those reads inside that slot. The mood calendar, memory flag, notification ask and
 * gesture store are remembered here and shared by the slots and the gesture callback.
 */
package com.selmelio.app

import android.content.Context
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.PrefsNotificationAsk
import com.selmelio.app.me.PapercraftScreen
import com.selmelio.app.me.ScrapbookSection
import com.selmelio.app.me.UsCards
import com.selmelio.app.me.ZineScreen
import com.selmelio.app.quick.QuickLoveStore
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.model.GestureKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds the "Us" tab: couple cards, diary, mood, letters, plans, jar and scrapbook.
@Composable
fun usTabContent(
    model: SignInViewModel,
    context: Context,
    showBonds: Boolean,
    state: State<AppUiState>,
    scope: CoroutineScope,
    playback: MemoPlayback,
) {
    val app by state
    // Keyed on the model, so a new view model rebuilds the calendar around its own moods loader.
    val mood = remember(model) { MoodCalendarState(model.moods::load) }
    // Saveable, so the flag survives configuration changes; it is handed to moodSection.
    val markingMemory = rememberSaveable { mutableStateOf(false) }
    val notify = remember { PrefsNotificationAsk(context) }
    val gesture = remember { QuickLoveStore(context) }
    // Read from the store only on first composition, because this remember has no key; gestureSync
    // then updates the store and this state together.
    var gestureLoved by remember { mutableStateOf(gesture.gesture) }
    // With no couple the name is empty.
    val myName = app.couple?.me?.name ?: ""
    val onOpenKeyMove = model::startKeyMove
    // Side-by-side is only offered when supported and never to the practice couple.
    val eggSlot: (@Composable () -> Unit)? = model.sideBySide?.takeIf {
        it.controller.supported && app.couple != null && !app.couple!!.practice
    }?.let { { com.selmelio.app.me.SideBySideSlot(it) } }
    // The couple is kept only when showsDoubles returns true for it with the current showBonds
    // flag, so doublesSlot is null otherwise.
    val doublesCouple = app.couple?.takeIf {
        com.selmelio.app.me.showsDoubles(it, showBonds, model.bonds::onShowDoubles)
    }
    val doublesSlot: (@Composable () -> Unit)? = doublesCouple?.let {
        { com.selmelio.app.me.DoublesSlot(model.doubles, it) }
    }
    val diarySlot: (@Composable () -> Unit)? = app.couple?.let { c ->
        {
            val diaryState by model.diary.state.collectAsState()
            val diarySheet by model.diary.showing.collectAsState()
            com.selmelio.app.daily.DiaryRow(diaryState, c, model.diary::onDiaryRow)
            // The sheet is composed only while the diary's showing flow is true; dismiss and save
            // both go back to model.diary.
            if (diarySheet) {
                com.selmelio.app.daily.DiarySheet(
                    diaryState,
                    c,
                    model.diary::onDismissDiary,
                    model.diary::onSaveDiary,
                )
            }
        }
    }
    // This value is captured for this composition and passed to UsTab as the current gesture.
    val gestureLog = gestureLoved
    val egg: (@Composable () -> Unit)? = app.couple
        ?.let {
            val couple = it
            {
                val opening by model.live.eggOpening.collectAsState()
                val prize by model.live.eggPrize.collectAsState()
                // The current view is kept so the egg tap can play haptic feedback.
                val hold = LocalView.current
                val recapModel by model.recap.state.collectAsState()
                // Reruns onEggSince whenever the couple's id or since value changes, and once each
                // time the cards enter composition.
                LaunchedEffect(couple.id, couple.since) { model.onEggSince(couple) }
                UsCards(
                    couple = couple,
                    verification = app.verification,
                    verifying = app.checking,
                    onVerify = model.pairing::recheck,
                    eggOpening = opening,
                    eggPrize = prize,
                    // A successful open gets a key tap; a refused one a reject buzz where available.
                    onEggTap = {
                        if (model.live.openEgg()) hold.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                        else if (Build.VERSION.SDK_INT >= 30) hold.performHapticFeedback(HapticFeedbackConstants.REJECT)
                    },
                    onPrizeOpen = model.live::onLive,
                    onVerified = { model.counts?.countShare("verify") },
                    shop = model.shop.state.collectAsState().value.shop,
                    recap = recapModel,
                    // the practice couple gets no recap
                    onOpenRecap = if (couple.practice) null else model.recap::onRecap,
                )
                // The wrapped player is composed after the cards, beside them, from the same recap
                // model.
                com.selmelio.app.me.WrappedPlayer(model.recap, couple)
            }
        }
    val moodSlot: (@Composable () -> Unit)? = app.couple?.let { couple ->
        { moodSection(couple, mood, markingMemory) }
    }
    val letterSlot: (@Composable () -> Unit)? = app.couple?.let { couple ->
        {
            val lettersModel by model.letters.state.collectAsState()
            val routed by model.letterRoute.collectAsState()
            val host = com.selmelio.app.daily.rememberLettersNav()
            var openLetterId by remember { mutableStateOf<String?>(null) }
            var flight by remember { mutableStateOf(false) }
            // an incoming route opens the letters card at the routed letter
            LaunchedEffect(routed) {
                // Trace: a route to letter "a" opens the host, clears flight, sets openLetterId to
                // "a", then clears the route. The cleared route restarts this effect with null,
                // which returns here without doing anything.
                val target = routed ?: return@LaunchedEffect
                host.open()
                flight = false
                openLetterId = target.letterId
                model.clearLetterRoute()
            }
            com.selmelio.app.daily.LettersCard(
                lettersModel,
                model.letters.lists,
                couple.me.id,
                model.letters::onFly,
                couple.partner.name,
                host,
                { scope.launch { model.letters.sync() } },
                { l, unseen ->
                    flight = unseen
                    // Flight holds the unseen flag the list reported for this letter, and the
                    // reader receives it.
                    openLetterId = l.id
                },
                model.letters::onFlipBook,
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
                        { scope.launch { model.letters.reply(l) } },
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
            // Keyed on Unit, so onScrapbookStart runs once each time this slot enters composition.
            LaunchedEffect(Unit) { model.onScrapbookStart() }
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
                model = book,
                couple = couple,
                media = model.media,
                onEdit = model.scrapbook::onScrapbook,
                film = com.selmelio.app.me.rememberScrapbookFilmDeps(
                    app.receivedWrap,
                    app.inviteWrap,
                    { model.counts?.countShare("hatch") },
                ),
                onOpenPapercraft = { papercraft = true },
                onOpenZine = { zine = true },
            )
        }
    }
    // UsTab supplies onClose, so the key-move send screen can dismiss itself after or without
    // sending.
    val minis: @Composable (() -> Unit) -> Unit = { onClose ->
        com.selmelio.app.keymove.KeyMoveSendScreen(
            model.secretStore,
            model::onKeyMoveSent,
            onClose,
        )
    }
    // Writes the chosen gesture to the store and to local state, then plays that kind's haptic.
    // This keeps the next composition and later launches in agreement.
    val gestureSync = { kind: GestureKind ->
        gesture.gesture = kind
        gestureLoved = kind
        kind.hap(context)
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
