package com.selmelio.app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.credentials.CredentialManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.selmelio.app.signin.Screen
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.api.Api
import com.selmelio.core.api.LiveConnection
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.crypto.CoupleKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import com.selmelio.core.crypto.IdentityKey
import com.selmelio.core.crypto.InMemorySecretKeyProvider
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.MePatch
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.toSealedJson
import com.selmelio.stubs.device.StandInKeyStore
import com.selmelio.stubs.server.StandInServer
import java.io.File
import java.time.Duration
import com.selmelio.core.model.PetPhase
import org.robolectric.shadows.ShadowSystemClock
import java.nio.file.Files
import java.security.SecureRandom
import java.security.Security
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.annotation.GraphicsMode

/**
 * The app from its start, as a user runs it: Robolectric (the host) launches MainActivity against the
 * stand-in server; the test plays only the host's part (keystore, account picker, taps) and the other
 * phone ([Partner], a second account through the project's own Api and keys).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
abstract class FromStart {
    protected val server = StandInServer(log = {})
    protected val url: String = server.start()

    init {
        System.setProperty("selmelio.api.url", url)
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
        // On a phone androidx.startup brings WorkManager up with the process; Robolectric starts no providers.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // FileProvider keeps each authority's roots from the first cacheDir it saw; every test has its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        freshProcessLifecycle()
    }

    /**
     * ProcessLifecycleOwner is one per JVM, which the run keeps across test classes: a class that brought it up
     * ([startProcessLifecycle]) leaves it resumed, since Robolectric drops the delayed pause and stop it posts when
     * the activity goes; the next class would start "in the foreground" with the live line up (the outbox then
     * never drained in the tile-and-shortcuts test run after the visit test). Every test starts with it as a new
     * process has it before anything brings it up.
     */
    private fun freshProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        ReflectionHelpers.setField(owner, "mRegistry", LifecycleRegistry(owner))
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)
            .forEach { (field, value) -> ReflectionHelpers.setField(owner, field, value) }
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /** Says in the run's output which test starts and ends, so a stuck one can be named. */
    @get:Rule val said = object : TestWatcher() {
        override fun starting(description: Description) = println("from the start: ${description.methodName} starts")
        override fun finished(description: Description) = println("from the start: ${description.methodName} ends")
    }

    @After fun stopServer() {
        server.close()
        System.clearProperty("selmelio.api.url")
        System.clearProperty(CredentialManager.PICKED_TOKEN)
    }

    /**
     * Brings up the process lifecycle as androidx.startup's ProcessLifecycleInitializer does on a phone
     * (Robolectric starts no providers; the live line and side by side follow it).
     */
    fun startProcessLifecycle() {
        for (name in listOf("androidx.lifecycle.LifecycleDispatcher", "androidx.lifecycle.ProcessLifecycleOwner")) {
            Class.forName(name).getDeclaredMethod("init", Context::class.java).apply { isAccessible = true }
                .invoke(null, ApplicationProvider.getApplicationContext<Context>())
        }
    }

    /** The model MainActivity's factory built. */
    val vm: SignInViewModel get() = ViewModelProvider(app.activity)[SignInViewModel::class.java]

    fun text(id: Int, vararg args: Any): String = app.activity.getString(id, *args)

    /** Signs in with Google through the Welcome screen (the picker hands over [account]) and sets [name]. */
    fun signIn(name: String = "Robin", account: String = "account-$name") {
        reach(hasContentDescription(text(R.string.welcome_google)))
        System.setProperty(CredentialManager.PICKED_TOKEN, account)
        app.onNode(hasContentDescription(text(R.string.welcome_google))).performClick()
        reach(hasText(text(R.string.name_go)))
        app.onNode(hasSetTextAction()).performTextInput(name)
        app.onNode(hasText(text(R.string.name_go))).performClick()
        val pairFirst = hasContentDescription(text(R.string.make_pair_first_a11y), substring = true)
        reach(pairFirst)
        app.onNode(pairFirst).scrolled().performClick()
        reach(hasText(text(R.string.pair_find_title)))
    }

    /** Signs in and waits on the pair screen until it is idle (its code box is off while the screen is busy). */
    fun signInReady() {
        signIn()
        until("pair screen idle") { !vm.pairing.state.value.busy }
    }

    /** Signs in and types the [partner]'s invite code on the pair screen; returns once paired. */
    fun pair(partner: Partner = Partner(url, "Sam")): Partner {
        if (vm.state.value.screen != Screen.Pair) signIn()
        // The code box is off while the pair screen is busy (e.g. making my own code).
        until("pair screen idle") { !vm.pairing.state.value.busy }
        val code = partner.invite()
        app.onNode(hasContentDescription(text(R.string.pair_code_field_a11y))).scrolled().performTextInput(code)
        app.onNode(hasText(text(R.string.pair_up))).scrolled().performClick()
        until("paired") { vm.state.value.screen !in setOf(Screen.Pair, Screen.Draft) }
        partner.keyFor(vm)
        return partner
    }

    /** Pairs, makes the partner's pet ([petName]) and wraps it, lets the partner deliver ours, cracks its egg: the reveal. */
    fun hatch(partner: Partner = Partner(url, "Sam"), petName: String = "Mochi"): Partner {
        pair(partner)
        until("make") { vm.state.value.screen == Screen.Make }
        app.onNode(hasContentDescription(text(R.string.make_name)) and hasSetTextAction()).scrolled().performTextInput(petName)
        tap(hasText(text(R.string.make_wrap, "").trim(), substring = true))
        until("wrapped") { vm.state.value.screen == Screen.Waiting }
        partner.deliver("Pip")
        // What the Waiting screen's own loop calls (it would call it again only 15 s later).
        vm.refresh()
        until("hatch") { vm.state.value.screen == Screen.Hatch }
        tap(hasContentDescription(text(R.string.hatch_untie_a11y), substring = true))
        repeat(3) { tap(hasContentDescription(text(R.string.hatch_crack_a11y), substring = true)) }
        return partner
    }

    /** [hatch], then "say hi": Home. */
    fun home(partner: Partner = Partner(url, "Sam"), petName: String = "Mochi"): Partner {
        hatch(partner, petName)
        // The reveal stays on Hatch until "say hi".
        tap(hasText(text(R.string.hatch_say_hi)))
        until("home") { vm.state.value.screen == Screen.Home }
        return partner
    }

    /**
     * Starts the app again on the same phone, as after the process was gone: the old model is
     * dropped and the activity is made anew, so MainActivity's factory builds a fresh model over
     * the same files and keys.
     */
    fun relaunch() {
        app.activity.viewModelStore.clear()
        app.activityRule.scenario.recreate()
        settle()
    }

    /**
     * An intent for MainActivity as the test host launched it, with [data] and no extras. The host
     * (ActivityScenario) knows its activity by that intent, so what MainActivity sets as its intent
     * after routing must stay a copy of it.
     */
    fun appIntent(data: String? = null): Intent =
        Intent(app.activity.intent).apply { replaceExtras(null as Bundle?); setData(data?.let(Uri::parse)) }

    /**
     * Hands [intent] to the running MainActivity as the system does for a notification tap or link
     * (onNewIntent; Robolectric's ActivityController.newIntent calls it the same way).
     */
    fun deliver(intent: Intent) {
        val activity = app.activity
        app.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Any?>(Activity::class.java, activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
            Unit
        }
        settle()
    }

    /** Taps [node] where a second window (a sheet or another activity) is up, which [tap]'s scroller can't take. */
    fun press(node: SemanticsMatcher) {
        until(node.description) { app.onAllNodes(node, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val target = app.onAllNodes(node, useUnmergedTree = true)[0]
        app.mainClock.autoAdvance = true
        try { runCatching { target.performScrollTo() } } finally { app.mainClock.autoAdvance = false }
        // The tap a screen reader makes: room tiles take it only as their click action.
        if (SemanticsActions.OnClick in target.fetchSemanticsNode().config) target.performSemanticsAction(SemanticsActions.OnClick)
        else target.performClick()
        settle()
    }

    /** Home, and the partner's phone hatches the pet we made for them (gestures need it hatched). */
    fun bothHatched(): Partner = home().also {
        it.api.hatchPet()
        vm.refresh()
        until("their pet hatched") { vm.pairing.state.value.couple?.theirPet?.phase == PetPhase.HATCHED }
    }

    /** Records a squeak on [hold]'s record button (its accessibility toggle), held for [held] on the device clock. */
    fun recordSqueak(hold: SemanticsMatcher, held: Duration = Duration.ofSeconds(1)) {
        reach(hold)
        app.onNode(hold).scrolled().performSemanticsAction(SemanticsActions.OnClick)
        val stop = hasContentDescription(app.activity.getString(R.string.squeak_stop_a11y))
        reach(stop)
        ShadowSystemClock.advanceBy(held)
        app.onNode(stop).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Waits for [node] and taps it. */
    fun tap(node: SemanticsMatcher) {
        reach(node)
        app.onAllNodes(node)[0].scrolled().performClick()
        settle()
    }

    /**
     * Scrolls the node into view. The scroll animates on the test clock, which [until] steps by hand, so
     * it is stepped here too (an auto-advancing clock never idles while a screen animates for ever).
     */
    fun SemanticsNodeInteraction.scrolled() = apply {
        app.mainClock.autoAdvance = false
        // The node's own window (a sheet or dialog is a root of its own).
        val screen = generateSequence(fetchSemanticsNode()) { it.parent }.last().boundsInRoot
        // boundsInRoot is clipped by the scroller; the unclipped place tells whether it is shown.
        fun inView() = fetchSemanticsNode().let { it.positionInRoot.y >= screen.top && it.positionInRoot.y + it.size.height <= screen.bottom }
        if (inView()) return@apply
        val node = fetchSemanticsNode()
        var box = node.parent
        while (box != null && SemanticsActions.ScrollBy !in box.config) box = box.parent
        if (box != null) {
            val view = box.boundsInRoot
            val top = node.positionInRoot.y
            val dy = if (top < view.top) top - view.top else minOf(top + node.size.height - view.bottom, top - view.top)
            app.runOnUiThread { box.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
            repeat(10) { app.mainClock.advanceTimeBy(100) }
        }
        if (!inView()) {
            app.mainClock.autoAdvance = true
            try { runCatching { performScrollTo() } } finally { app.mainClock.autoAdvance = false }
        }
    }

    /** Lets the screen change finish and the server's answers land. */
    fun settle() = repeat(20) {
        app.mainClock.advanceTimeBy(100)
        Thread.sleep(30)
    }

    /**
     * Steps the clock by hand until [check] holds: signed in, the screens keep drawing (never idle). Up to
     * about three minutes, for a loaded machine where the server's answers come in late.
     */
    fun until(what: String, check: () -> Boolean) {
        app.mainClock.autoAdvance = false
        repeat(1200) {
            app.mainClock.advanceTimeBy(100)
            if (check()) return settle()
            Thread.sleep(50)
        }
        shoot("stuck-${javaClass.simpleName}")
        throw AssertionError("never reached $what (see target/stuck-${javaClass.simpleName}.png)")
    }

    fun reach(node: SemanticsMatcher) = until(node.description) { app.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }

    /** Runs [block] once the other phone's own live line is up, with the frames it got in order; the line is shut after. */
    fun Partner.onLiveLine(block: (LiveConnection, List<LiveMessage>) -> Unit) {
        val open = AtomicBoolean()
        val frames = CopyOnWriteArrayList<LiveMessage>()
        val line = LiveConnection(api, { frames += it }, { open.set(it) }, log = {})
        line.connect()
        try {
            until("partner live") { open.get() }
            block(line, frames)
        } finally {
            line.shutdown()
        }
    }

    /** The test host's AppWidgetManager, as the launcher holds the widgets. */
    val widgets get() = shadowOf(AppWidgetManager.getInstance(ApplicationProvider.getApplicationContext()))

    /** Places a widget of [receiver] as a launcher does: binds an id, then the system sends APPWIDGET_UPDATE. */
    fun place(receiver: Class<*>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(ApplicationProvider.getApplicationContext(), receiver) }
        widgets.addInstalledProvider(info)
        widgets.addBoundWidget(id, info)
        update(receiver, id)
        return id
    }

    /** The system's APPWIDGET_UPDATE for widget [id] of [receiver]. */
    fun update(receiver: Class<*>, id: Int) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                // The system hands an explicit broadcast to the named receiver only; Robolectric hands it to every
                // registered receiver whose filter takes the action too, so the other widget kind would start its own
                // Glance session for this id ("appWidget-<id>", one per id), and the first to start keeps the id.
                // A data Uri that no manifest filter takes keeps the broadcast to the named receiver, as on a phone.
                .setData(Uri.parse("test-host://appwidget/$id"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun texts(view: View?): List<String> = when (view) {
        null -> emptyList()
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts and content descriptions widget [id] shows on the launcher. */
    fun shown(id: Int) = texts(widgets.getViewFor(id)) +
        listOfNotNull(widgets.getViewFor(id)?.let { v -> allDescriptions(v) }).flatten()

    fun allDescriptions(view: View): List<String> = listOfNotNull(view.contentDescription?.toString()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { allDescriptions(view.getChildAt(it)) } else emptyList()

    /**
     * Waits until widget [id] shows [what]. Glance composes a widget on the main thread and spaces its frames
     * with delays on the main looper's clock, which [until] does not move (it steps the Compose test clock), so
     * the looper's clock is moved on with it as the device's time goes on.
     */
    fun waitShown(id: Int, what: String) = try {
        until("widget $id shows $what") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown(id).any { what in it }
        }
    } catch (e: AssertionError) {
        throw AssertionError("widget $id shows ${shown(id)}", e)
    }

    fun shoot(name: String) {
        val shot = app.onRoot().captureToImage().asAndroidBitmap()
        File("target/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The other phone: a second account on the same server, through the project's own Api and keys. */
class Partner(url: String, val name: String) {
    val identity = IdentityKey()
    val api = Api(SecretStore(Files.createTempDirectory("partner").toFile(), InMemorySecretKeyProvider()), baseUrl = url)
    lateinit var coupleId: String
    lateinit var key: CoupleKey

    init {
        api.devSignIn(name)
        api.updateMe(MePatch(publicKey = identity.publicKeyText))
    }

    fun invite(): String = api.createInvite().code

    /** The link this phone shares for invite [code]: its key and a fresh secret ride in the fragment. */
    fun inviteLink(code: String): String = PairingLink(PairingLink.Kind.Invite(code), identity.publicKey, secret()).url

    /** A verify link carrying [publicKey] (this phone's own unless another is given). */
    fun verifyLink(publicKey: ByteArray = identity.publicKey): String = PairingLink(PairingLink.Kind.Verify, publicKey, secret()).url

    private fun secret() = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** Derives the couple key once the app is paired with this partner. */
    fun keyFor(vm: SignInViewModel) {
        val couple = api.me().couple ?: error("$name has no couple")
        coupleId = couple.id
        key = CoupleKey(identity, couple.partner.publicKey!!.base64UrlBytes()!!, coupleId)
    }

    /** Makes and delivers the app user's pet ([via] a bestie bond's client for a bestie's pet). */
    fun deliver(petName: String, via: Api = api) {
        val design = PetDesign(name = petName, loves = "naps")
        via.savePetDesign(key.sealText(design.toSealedJson(), SealContext.DESIGN, coupleId), design.gear)
        via.deliverPet()
    }
}
