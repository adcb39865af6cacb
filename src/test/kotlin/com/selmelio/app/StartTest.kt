package com.selmelio.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.selmelio.stubs.server.StandInServer
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: Robolectric, its host here, launches MainActivity against the stand-in server and
 * leaves a picture of the screen it reached in target/start.png (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartTest {
    private val server = StandInServer()

    init { System.setProperty("selmelio.api.url", server.start()) }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @After fun stop() { server.close(); System.clearProperty("selmelio.api.url") }

    @Test
    fun startsOnWelcomeAndLeavesAPicture() {
        app.waitForIdle()
        app.onNodeWithText(app.activity.getString(R.string.welcome_email)).assertExists()
        val shot = app.onRoot().captureToImage().asAndroidBitmap()
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
