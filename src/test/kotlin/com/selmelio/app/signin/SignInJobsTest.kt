package com.selmelio.app.signin

import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.credentials.CredentialManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.selmelio.app.FromStart
import com.selmelio.app.MainActivity
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.app.home.Tab
import com.selmelio.app.pair.Verification
import com.selmelio.app.push.PushNotifier
import com.selmelio.app.push.PushTapToken
import com.selmelio.app.push.PushChannel
import com.selmelio.app.push.PushService
import com.selmelio.stubs.server.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 3, 4 and 5 of issue 13: the app's start, resume, the three ways to sign in, the name and sign-out. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest : FromStart() {

    private fun account(identity: String): Account? =
        synchronized(server.world) { server.world.identities[identity]?.let(server.world.accounts::get) }

    /** Job 1: the application makes its channels with push off; the factory's model signs in and registers no token. */
    @Test
    fun appStartsWithChannelsAndPushOff() {
        val channels = app.activity.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        assertEquals(PushChannel.entries.map { it.id }.toSet(), channels.toSet())
        // Every store and service the factory names is in the model; the nearby radio comes from SDK 31 on.
        assertNotNull(vm.sideBySide)
        assertNotNull(vm.counts)
        assertNotNull(vm.questionPacks)
        assertNotNull(vm.diaryStateStore)
        signIn()
        // Firebase comes up but hands out no token (the stand-in FCM can't be reached): nothing is registered.
        settle()
        assertTrue(account("google:account-Robin")!!.fcmTokens.isEmpty())
    }

    /** Job 2: a push tap, a letter id, open_tab=us, a debug offer and an invite link, each delivered to the running activity, reach the model once and come off the intent. */
    @Test
    fun routesIntentsOnce() {
        signIn()
        val tap = appIntent()
            .putExtra(PushNotifier.EXTRA_EVENT, "gesture")
            .putExtra(PushNotifier.EXTRA_EVENT_ID, "event-1")
            .putExtra(PushNotifier.EXTRA_TAP_TOKEN, PushTapToken.get(app.activity))
        deliver(tap)
        until("push tap") { vm.requestedTab.value == Tab.Chat && vm.requestedEvent.value == "event-1" }
        assertNull(tap.extras?.keySet()?.firstOrNull { it.startsWith("com.selmelio.app.push.") })
        vm.tabShown(); vm.eventShown()
        deliver(tap)
        assertNull(vm.requestedTab.value)

        val letter = appIntent().putExtra(PushNotifier.EXTRA_LETTER_ID, "letter-1")
        deliver(letter)
        assertEquals(Tab.Us, vm.requestedTab.value)
        assertFalse(letter.hasExtra(PushNotifier.EXTRA_LETTER_ID))
        vm.tabShown()

        deliver(appIntent().putExtra(MainActivity.EXTRA_OPEN_TAB, "us"))
        assertEquals(Tab.Us, vm.openTab.value)
        assertFalse(app.activity.intent.hasExtra(MainActivity.EXTRA_OPEN_TAB))
        vm.tabOpened()
        deliver(app.activity.intent)
        assertNull(vm.openTab.value)

        // This build allows no debug offers: the extra is left alone and Home is not opened.
        deliver(appIntent().putExtra(MainActivity.EXTRA_OFFER, "gremlin"))
        assertNull(vm.openTab.value)

        val partner = Partner(url, "Sam")
        deliver(appIntent(partner.inviteLink(partner.invite())))
        until("paired by link") { vm.pairing.state.value.couple != null }
        assertNull(app.activity.intent.data)
        // The link carried the partner's key, and it matched the couple's: verified.
        until("verified") { vm.pairing.state.value.verification == Verification.Verified }

        // A cold launch from a notification: the launch intent takes the same way, in onCreate.
        val launch = appIntent().putExtra(PushNotifier.EXTRA_EVENT, "letter")
        ActivityScenario.launch<MainActivity>(launch).use { cold ->
            cold.onActivity {
                assertEquals(Tab.Us, ViewModelProvider(it)[SignInViewModel::class.java].requestedTab.value)
                assertFalse(it.intent.hasExtra(PushNotifier.EXTRA_EVENT))
            }
        }
    }

    /** Job 3: a relaunch while signed in resumes on the pair screen; an expired session gives Welcome with the notice; no server gives the retry / sign-out card. */
    @Test
    fun relaunchResumes() {
        signIn()
        relaunch()
        reach(hasText(text(R.string.pair_find_title)))
        assertEquals(Screen.Pair, vm.state.value.screen)

        // The server forgets the session: the relaunch ends signed out, with the notice on Welcome.
        synchronized(server.world) { server.world.sessions.clear() }
        relaunch()
        reach(hasText(text(R.string.signed_out)))
        assertNull(vm.store.session)

        google()
        server.close()
        relaunch()
        reach(hasText(text(R.string.cant_reach)))
        tap(hasText(text(R.string.retry)))
        reach(hasText(text(R.string.cant_reach)))
        tap(hasText(text(R.string.sign_out)))
        reach(hasContentDescription(text(R.string.welcome_google)))
        assertNull(vm.store.session)
    }

    /** Job 4: email code sign-in (wrong email, a wrong code's error, resend, the right code); the developer name; Google cancelled then picked. */
    @Test
    fun signsInByEmailDevAndGoogle() {
        tap(hasText(text(R.string.welcome_email)))
        reach(hasText(text(R.string.email_send)))
        app.onNode(hasSetTextAction()).performTextInput("ada@exmple.com")
        tap(hasText(text(R.string.email_send)))
        reach(hasText(text(R.string.code_title)))
        tap(hasText(text(R.string.code_wrong_email)))
        reach(hasText(text(R.string.email_send)))
        app.onNode(hasSetTextAction()).performTextInput(" Ada@Example.com ")
        tap(hasText(text(R.string.email_send)))
        reach(hasText(text(R.string.code_sub, "ada@example.com")))
        val first = server.emailCode("ada@example.com")!!
        val wrong = if (first == "111111") "222222" else "111111"
        app.onNode(hasContentDescription(text(R.string.code_a11y))).performTextInput(wrong)
        reach(hasText(text(R.string.sign_in_invalid_code)))
        // The resend waits out its 30 s countdown, then mails a fresh code.
        synchronized(server.world) { server.world.emailCodes.clear() }
        tap(hasText(text(R.string.code_resend)))
        until("resent") { server.emailCode("ada@example.com") != null && !vm.state.value.busy }
        app.onNode(hasContentDescription(text(R.string.code_a11y))).performTextInput(server.emailCode("ada@example.com")!!)
        reach(hasText(text(R.string.name_go)))
        assertNotNull(account("email:ada@example.com"))

        vm.signOut()
        reach(hasContentDescription(text(R.string.welcome_google)))
        // The developer sign-in: its row is never shown (WelcomeScreen's showDev is off), so through the model.
        vm.dev("  Ada ")
        reach(hasContentDescription(text(R.string.make_pair_first_a11y), substring = true))
        assertNotNull(account("dev:Ada"))

        vm.signOut()
        reach(hasContentDescription(text(R.string.welcome_google)))
        // The picker closed: nothing happens, Welcome stays without a message.
        tap(hasContentDescription(text(R.string.welcome_google)))
        assertEquals(Screen.Welcome, vm.state.value.screen)
        assertNull(vm.state.value.message)
        google()
        assertNotNull(account("google:account-Robin"))
    }

    /** Signs in again with Google; the name and the "pair first" choice stay on the phone, so the pair screen follows. */
    private fun google() {
        System.setProperty(CredentialManager.PICKED_TOKEN, "account-Robin")
        tap(hasContentDescription(text(R.string.welcome_google)))
        until("signed in") { vm.state.value.screen in setOf(Screen.Draft, Screen.Pair) }
    }

    /** Job 5: the name is set on the name screen; sign-out unregisters the push token, wipes the session and lands on Welcome. */
    @Test
    fun setsNameAndSignsOut() {
        signIn("Robin")
        assertEquals("Robin", PrefsNameStore(app.activity).getName())
        // The system hands the push service a token; it goes to the server under this session.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-token-1")
        val me = account("google:account-Robin")!!
        assertEquals(setOf("fcm-token-1"), synchronized(server.world) { me.fcmTokens.toSet() })

        tap(hasText(text(R.string.sign_out)))
        reach(hasContentDescription(text(R.string.welcome_google)))
        until("token dropped") { synchronized(server.world) { me.fcmTokens.isEmpty() } }
        assertNull(vm.store.session)
        assertFalse(vm.state.value.signedOutNotice)
        assertTrue(app.onAllNodes(hasText(text(R.string.signed_out))).fetchSemanticsNodes().isEmpty())
        assertNull(vm.pairing.state.value.couple)
    }
}
