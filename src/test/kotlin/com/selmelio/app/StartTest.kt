package com.selmelio.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.credentials.CredentialManager
import com.selmelio.stubs.device.StandInKeyStore
import com.selmelio.stubs.server.StandInServer
import java.io.File
import java.security.Security
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: Robolectric, its host here, launches MainActivity against the stand-in server,
 * signs in through the Welcome screen and reaches the pair screen, leaving a picture of each screen
 * in target/start-*.png (welcome, name, draft, pair) (README: the start command). The test plays
 * the host's part only: the device's keystore, the account picker and the user's taps.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartTest {
    private val server = StandInServer()

    init {
        System.setProperty("selmelio.api.url", server.start())
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStore())
    }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() {
        server.close()
        System.clearProperty("selmelio.api.url")
        System.clearProperty(CredentialManager.PICKED_TOKEN)
    }

    @Test
    fun signsInFromWelcomeAndReachesPair() {
        app.waitForIdle()
        app.onNodeWithText(text(R.string.welcome_email)).assertExists()
        shoot("start-welcome")

        // The Welcome screen's sign-in: the account picker hands out a token the server accepts.
        System.setProperty(CredentialManager.PICKED_TOKEN, "start-account")
        app.onNodeWithContentDescription(text(R.string.welcome_google)).performClick()
        reach(hasText(text(R.string.name_go)))
        shoot("start-name")
        app.onNode(hasSetTextAction()).performTextInput("Robin")
        app.onNodeWithText(text(R.string.name_go)).performClick()

        // The program offers the pet draft first; its "pair first" action leads on to pairing.
        val pairFirst = hasContentDescription(text(R.string.make_pair_first_a11y), substring = true)
        reach(pairFirst)
        shoot("start-draft")
        app.onNode(pairFirst).apply { runCatching { performScrollTo() } }.performClick()

        reach(hasText(text(R.string.pair_find_title)))
        shoot("start-pair")
    }

    /** Lets the screen change finish and the server's first answers land before a picture. */
    private fun settle() = repeat(30) {
        app.mainClock.advanceTimeBy(100)
        Thread.sleep(50)
    }

    private fun text(id: Int) = app.activity.getString(id)

    /**
     * Steps the clock by hand until [text] shows: once signed in, the screens keep drawing (never idle),
     * so the test clock can't run on its own; the server's answers come in on real time meanwhile.
     */
    private fun reach(screen: SemanticsMatcher) {
        app.mainClock.autoAdvance = false
        repeat(400) {
            app.mainClock.advanceTimeBy(100)
            if (app.onAllNodes(screen).fetchSemanticsNodes().isNotEmpty()) return settle()
            Thread.sleep(50)
        }
        shoot("start-stuck")
        throw AssertionError("never reached ${screen.description} (see target/start-stuck.png)")
    }

    private fun shoot(name: String) {
        val shot = app.onRoot().captureToImage().asAndroidBitmap()
        File("target/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
