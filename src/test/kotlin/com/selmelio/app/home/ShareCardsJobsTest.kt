package com.selmelio.app.home

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.app.share.CARD_NAMES_TAG
import com.selmelio.app.share.CARD_PREVIEW_TAG
import com.selmelio.app.share.CARD_SHARE_TAG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 14, job 9: the share card offered on Home, its preview, size, names and the PNG through the chooser. */
@RunWith(RobolectricTestRunner::class)
class ShareCardsJobsTest : FromStart() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Job 9: a 7-day streak offers its card on Home; the preview in square and story, names put on, the PNG shared through the chooser. */
    @Test
    fun streakCard() {
        home()
        synchronized(server.world) {
            val couple = server.world.couples.values.first()
            couple.streakDays = 7
            couple.streakLastDay = server.world.coupleDay(couple)
            server.world.changed(couple)
        }
        vm.refresh()
        tap(hasContentDescription(text(R.string.home_offer_streak_a11y, 7)))
        val preview = hasTestTag(CARD_PREVIEW_TAG)
        reach(preview)
        val share = hasTestTag(CARD_SHARE_TAG) and isEnabled()
        reach(share)
        fun ratio() = app.onNode(preview).fetchSemanticsNode().size.let { it.height.toFloat() / it.width }
        val square = ratio()
        tap(hasContentDescription(text(R.string.card_size_story_a11y)))
        until("story preview") { ratio() > square * 1.3f }

        // Names start off (the note says so); the toggle puts them on the card.
        val namesOff = hasText(text(R.string.card_names_off_note))
        reach(namesOff)
        tap(hasTestTag(CARD_NAMES_TAG))
        until("names on") { app.onAllNodes(namesOff).fetchSemanticsNodes().isEmpty() }

        reach(share)
        tap(share)
        val sent = chosen()
        assertEquals("image/png", sent.type)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Not closed: Robolectric's close of a ParcelFileDescriptor stream reaches into java.io, which JDK 17 keeps shut to it.
        val card = BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri)!!)
        assertTrue("a story card is tall", card.height > card.width)
    }

    /** The chooser the app started last: the shared intent inside it (other starts, e.g. the notification ask, are passed over). */
    private fun chosen(): Intent {
        var chooser: Intent? = null
        until("chooser") {
            generateSequence { shadowOf(app.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null
        }
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** A PNG behind [uri], read through the app's content resolver (not closed, as above). */
    private fun isPng(uri: Uri): Boolean {
        assertEquals("content", uri.scheme)
        return context.contentResolver.openInputStream(uri)!!.readNBytes(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()))
    }

    /** Job 9: pet stickers: one copied to the clipboard, one shared through the chooser, both as PNGs through the sticker provider. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun petStickers() {
        home()
        // The pet offers the sticker menu to screen readers as custom actions (a long press opens it by touch).
        fun pet(label: String) = SemanticsMatcher("offers $label") { node -> node.config.getOrNull(SemanticsActions.CustomActions)?.any { it.label == label } == true }
        // A drawn tile says what a tap does (a tile still drawing says it is loading).
        fun tile(does: Int) = SemanticsMatcher("a sticker tile") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("stickerTile_") == true } and
            SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, text(does))
        val copy = text(R.string.sticker_copy)
        reach(pet(copy))
        app.onNode(pet(copy)).performCustomAccessibilityActionWithLabel(copy)
        reach(hasText(text(R.string.sticker_hint_copy)))
        tap(tile(R.string.sticker_a11y_copies))
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        until("copied") { clipboard.primaryClip != null }
        val clip = clipboard.primaryClip!!
        assertEquals("image/png", clip.description.getMimeType(0))
        assertTrue(isPng(clip.getItemAt(0).uri))
        app.onAllNodes(hasContentDescription(text(R.string.chat_a11y_close))).onLast().performClick()
        settle()

        val share = text(R.string.sticker_share)
        reach(pet(share))
        app.onNode(pet(share)).performCustomAccessibilityActionWithLabel(share)
        reach(hasText(text(R.string.sticker_hint_share)))
        tap(tile(R.string.sticker_a11y_opens_share))
        val sent = chosen()
        assertEquals("image/png", sent.type)
        assertTrue(isPng(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
    }
}
