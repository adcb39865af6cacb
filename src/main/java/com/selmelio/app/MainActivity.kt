/*
 * Sets up the app's single activity: it builds the sign-in view model with its stores and
 * services, starts its live feeds and shows the Compose UI. Every incoming intent, at a fresh
 * launch or via onNewIntent, goes through handle, which sends push taps, letter ids, a tab
 * request, a debug offer and a deep link to the view model in that order. Each part is taken off
 * the intent once used, so a later re-entry with the same intent does not repeat it. The factory
 * at the bottom builds the Api before the model and then points the Api's bond header at the
 * model.
 */
package com.selmelio.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.selmelio.app.chat.MediaMemoRecorder
import com.selmelio.app.daily.AiCoreDiaryWriter
import com.selmelio.app.daily.FileDiaryStateStore
import com.selmelio.app.daily.PrefsSeenLetters
import com.selmelio.app.daily.QuestionPackStore
import com.selmelio.app.daily.WorkReminderScheduler
import com.selmelio.app.game.PrefsGameBestStore
import com.selmelio.app.home.CardOfferSeed
import com.selmelio.app.home.GearCache
import com.selmelio.app.home.PrefsAdventureSeen
import com.selmelio.app.home.PrefsCardRecords
import com.selmelio.app.home.PrefsSeasonStore
import com.selmelio.app.home.Tab
import com.selmelio.app.home.cancelKeepsake
import com.selmelio.app.home.scheduleKeepsake
import com.selmelio.app.nearby.BleNearbyRadio
import com.selmelio.app.nearby.PrefsSideBySideStore
import com.selmelio.app.nearby.SideBySideController
import com.selmelio.app.nearby.SideBySideHost
import com.selmelio.app.pair.PrefsBondChoiceStore
import com.selmelio.app.pair.PrefsPracticeFarewell
import com.selmelio.app.pair.PrefsWrapStore
import com.selmelio.app.pet.PetDraftStore
import com.selmelio.app.pet.PrefsVoiceUploads
import com.selmelio.app.push.FcmRegistrar
import com.selmelio.app.push.FirebaseSetup
import com.selmelio.app.push.PrefsPushToken
import com.selmelio.app.push.PushTapToken
import com.selmelio.app.share.CardFiles
import com.selmelio.app.signin.PrefsNameStore
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.scheduleOutbox
import com.selmelio.app.widget.AndroidWidgets
import com.selmelio.app.widget.CuddleRedraw
import com.selmelio.app.widget.MoodAlarm
import com.selmelio.app.widget.WidgetSnapshotStore
import com.selmelio.app.widget.attachWidgetForeground
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.DoubleLink
import com.selmelio.core.crypto.KeystoreKeyProvider
import com.selmelio.core.crypto.SecretStore
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The routing helpers read only the Intent and the model they are given, never the activity's
     * own view model, so they can be called with any intent and model.
     */
    companion object {
        /** Extra naming a [CardOfferSeed] to force; only read when debug offers are allowed. */
        const val EXTRA_OFFER = "offer"

        /** Extra a notification uses to open a tab: `"us"` opens [Tab.Us]. */
        const val EXTRA_OPEN_TAB = "open_tab"

        /**
         * The seed named by the `offer` extra, or null when [debug] is off,
         * the extra is missing, or it names no known seed.
         */
        internal fun debugOffer(intent: Intent, debug: Boolean = false): CardOfferSeed? {
            // The flag defaults to false, so callers that do not pass it never get a seed.
            if (!debug) return null
            val raw = intent.getStringExtra(EXTRA_OFFER) ?: return null
            // The extra must equal a seed's raw value exactly; an unknown value gives null, the
            // same as a missing extra.
            return CardOfferSeed.entries.firstOrNull { it.raw == raw }
        }

        /**
         * Seeds home with the debug offer and switches to Home.
         * Returns whether it consumed [intent].
         */
        internal fun routeOffer(intent: Intent, model: SignInViewModel, debug: Boolean = false): Boolean {
            val seed = debugOffer(intent, debug) ?: return false
            // The offer is seeded before the tab switch, so Home has the seed when it opens.
            model.home.seedOffer(seed)
            model.openTab(Tab.Home)
            return true
        }

        /**
         * Opens the link the intent carries, if any, and says whether there
         * was one. Double links go to `openDouble`, everything else to `open`.
         */
        internal fun routeLink(intent: Intent, model: SignInViewModel): Boolean {
            // With no data URI the intent has no link, and the caller leaves it unchanged.
            val uri = intent.data?.toString() ?: return false
            // The same URI string goes to the model either way; only a non-null parse result picks
            // openDouble.
            if (DoubleLink.parse(uri) != null) model.openDouble(uri) else model.open(uri)
            return true
        }

        /**
         * Forwards a push that opened this activity to the model, then takes
         * the push extras off the intent so a later re-entry does not replay it.
         */
        internal fun routePush(intent: Intent, model: SignInViewModel, context: Context) {
            // Without an EVENT extra nothing happens, and any other push extras stay on the
            // intent.
            val event = pushEvent(intent) ?: return
            // The tap token must match the one this install issued.
            val verified = PushTapToken.matches(
                context,
                intent.getStringExtra("com.selmelio.app.push.TAP_TOKEN"),
            )
            // A launch from history (recents) is a redelivery, not a fresh tap.
            val live = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
            // The last argument is true only when the token matches and the launch is not from
            // history; event and bond ids may be null.
            model.openPush(event, pushEventId(intent), pushBondId(intent), verified && live)
            // The extras are removed from the passed intent itself, so when it is the activity's
            // intent, getIntent no longer carries them.
            intent.removeExtra("com.selmelio.app.push.EVENT")
            intent.removeExtra("com.selmelio.app.push.EVENT_ID")
            intent.removeExtra("com.selmelio.app.push.BOND_ID")
            intent.removeExtra("com.selmelio.app.push.TAP_TOKEN")
        }

        internal fun pushEvent(intent: Intent): String? {
            return intent.getStringExtra("com.selmelio.app.push.EVENT")
        }

        /**
         * An id is kept only if it is non-blank and at most 64 characters: a 64-character id
         * passes, 65 gives null, and "  " gives null.
         */
        internal fun pushEventId(intent: Intent): String? {
            val raw = intent.getStringExtra("com.selmelio.app.push.EVENT_ID") ?: return null
            // Blank or over-long ids are dropped.
            return raw.takeIf { it.isNotBlank() && it.length <= 64 }
        }

        /**
         * Same length and blank rule as the event id.
         */
        internal fun pushBondId(intent: Intent): String? {
            val raw = intent.getStringExtra("com.selmelio.app.push.BOND_ID") ?: return null
            return raw.takeIf { it.isNotBlank() && it.length <= 64 }
        }

        /**
         * Same rule again; handle uses the letter id and removes its extra.
         */
        internal fun pushLetterId(intent: Intent): String? {
            val raw = intent.getStringExtra("com.selmelio.app.push.LETTER_ID") ?: return null
            return raw.takeIf { it.isNotBlank() && it.length <= 64 }
        }
    }

    /**
     * The factory runs only when the ViewModelStore has no model yet, so the stores and services
     * it builds are made once and kept across configuration changes.
     */
    private val vm: SignInViewModel by viewModels { createVmFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Explicit transparent light scrims for both system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
        )
        // Edge-to-edge styling is applied before super.onCreate and before any content is set.
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after a config change the launch intent has
        // already been handled, and onNewIntent covers later intents.
        if (savedInstanceState == null) handle(intent)
        // These attach after the launch intent is handled; sideBySide may be null, and then
        // nothing is attached for it.
        vm.live.attach()
        vm.adventures.attach()
        vm.sideBySide?.attach()
        setContent { SelmelioApp(vm) }
    }

    /**
     * A re-delivered intent gets the same routing as a launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * The order is fixed: push, letter, tab, debug offer, link. One intent can trigger several of
     * these.
     */
    private fun handle(intent: Intent) {
        routePush(intent, vm, this)
        // The letter extra is removed from the intent in place, the way routePush removes its
        // extras.
        pushLetterId(intent)?.let {
            vm.openLetter(it)
            intent.removeExtra("com.selmelio.app.push.LETTER_ID")
        }
        // Only the exact value "us" switches tabs; any other value is ignored.
        if (intent.getStringExtra(EXTRA_OPEN_TAB) == "us") {
            vm.openTab(Tab.Us)
            // Take the extra off so a re-entry does not switch again.
            intent.removeExtra(EXTRA_OPEN_TAB)
            setIntent(intent)
        }
        // When an offer was used, the offer extra is removed and the intent becomes the current
        // one.
        if (routeOffer(intent, vm)) {
            intent.removeExtra(EXTRA_OFFER)
            setIntent(intent)
        }
        // Replacing the intent with a data-less copy makes a later routeLink on it return false.
        if (routeLink(intent, vm)) {
            // Clear the consumed link so a later relaunch does not open it again.
            setIntent(Intent(intent).setData(null))
        }
    }
}

// Builds the view model together with the platform-backed stores and services it needs.
private fun createVmFactory(activity: MainActivity): ViewModelProvider.Factory =
    viewModelFactory {
        // Everything built in this block lives as long as the view model and is shared by all its
        // users.
        initializer {
            val appContext = activity.applicationContext
            val store = SecretStore(activity.filesDir, KeystoreKeyProvider())
            val bondChoice = PrefsBondChoiceStore(activity.applicationContext)
            // Filled in once the view model below exists; the Api has to be built first.
            var headerBond: () -> String? = { null }
            // The Api gets a wrapper that reads the headerBond variable on every call, not its
            // current value. Requests sent before the model exists get null, and later ones see
            // whatever the variable is reassigned to.
            val api = Api(store = store, bondProvider = { headerBond() })
            // signedIn reads store.session on each call, so it reflects the current session rather
            // than the state when the registrar was built.
            val registrar = FcmRegistrar(
                register = api::registerFcm,
                unregister = api::unregisterFcm,
                sentToken = PrefsPushToken(activity.applicationContext),
                hasSession = { store.session != null },
            )
            // One instance serves both as the widget sink and as the widgets handle.
            val widgets = AndroidWidgets(activity.applicationContext)
            // This is called while the model is being built, before it exists.
            attachWidgetForeground(activity.applicationContext)

            val model = SignInViewModel(
                api = api,
                store = store,
                names = PrefsNameStore(activity.applicationContext),
                voiceUploads = PrefsVoiceUploads(activity.applicationContext),
                outbox = Outbox(activity.filesDir),
                scheduleOutbox = { scheduleOutbox(appContext) },
                keepsakeDir = activity.noBackupFilesDir,
                scheduleKeepsake = { at -> scheduleKeepsake(appContext, at) },
                cancelKeepsake = { cancelKeepsake(appContext) },
                planReminders = WorkReminderScheduler(activity.applicationContext),
                memoRecorder = MediaMemoRecorder(activity.applicationContext),
                push = registrar,
                pushToken = { FirebaseSetup.currentToken(appContext) },
                seenLetters = PrefsSeenLetters(activity.applicationContext),
                gearCache = GearCache(api, activity.filesDir),
                questionPacks = QuestionPackStore(api, activity.filesDir),
                widgets = widgets,
                counts = Counts(
                    api,
                    hasSession = { store.session != null },
                    // A private scope, independent of the ViewModel's own.
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                ),
                drafts = PetDraftStore(File(activity.filesDir, "petdraft")),
                wraps = PrefsWrapStore(activity.applicationContext),
                adventureSeen = PrefsAdventureSeen(activity.applicationContext),
                seasonStore = PrefsSeasonStore(activity.applicationContext),
                cardRecords = PrefsCardRecords(activity.applicationContext, signedIn = { store.session != null }),
                // The nearby radio is only available from Android 12 (API 31) on.
                sideBySideFactory = { pairing, scope ->
                    val sideBySideStore = PrefsSideBySideStore(appContext)
                    val redraw = CuddleRedraw(
                        { now ->
                            MoodAlarm.arm(
                                appContext,
                                WidgetSnapshotStore(appContext.filesDir).read(),
                                now,
                            )
                        },
                        { AndroidWidgets.updateWidgets(appContext) },
                    )
                    SideBySideHost(
                        SideBySideController(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                BleNearbyRadio(appContext) else null,
                            sideBySideStore,
                            scope,
                        ),
                        sideBySideStore,
                        pairing,
                        scope,
                    ) {
                        // The record is read and the redraw run on the IO dispatcher, in a new
                        // scope not tied to the scope passed to the host, so the callback returns
                        // without waiting.
                        CoroutineScope(Dispatchers.IO).launch {
                            redraw.noticed(sideBySideStore.record(), Instant.now())
                        }
                    }
                },
                farewell = PrefsPracticeFarewell(activity.applicationContext),
                bondChoices = bondChoice,
                loadBonds = true,
                syncDoubles = true,
                bestieWidgets = widgets,
                cardFiles = CardFiles(activity.applicationContext.cacheDir),
                // Kept on the no-backup root so it is not restored onto another phone.
                diaryStateStore = FileDiaryStateStore(
                    File(activity.applicationContext.noBackupFilesDir, "diary-state.json"),
                ),
                diaryModel = AiCoreDiaryWriter.create(),
                gameBests = PrefsGameBestStore(activity.applicationContext),
            )
            // From here on every Api call asks the model's bonds for the header value. This must
            // happen after the model is built, because the lambda refers to it.
            headerBond = { model.bonds.headerBond }
            // The model is the initializer's result and becomes the activity's vm.
            model
        }
    }
