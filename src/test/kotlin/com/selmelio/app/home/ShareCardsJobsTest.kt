package com.selmelio.app.home

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.app.share.CARD_NAMES_TAG
import com.selmelio.app.share.CARD_PREVIEW_TAG
import com.selmelio.app.share.CARD_SHARE_TAG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Issue 14, job 9: the share card offered on Home, its preview, size, names and the PNG through the chooser. */
@RunWith(RobolectricTestRunner::class)
class ShareCardsJobsTest : FromStart() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * FileProvider keeps each authority's roots in a static cache, made from the first cacheDir it saw; under
     * Robolectric every test has a cacheDir of its own (on a phone it never moves), so the cache is dropped.
     */
    @Before fun freshFileProviderRoots() {
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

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
        var chooser: Intent? = null
        // Other starts (e.g. the notification permission ask) are passed over.
        until("chooser") {
            generateSequence { shadowOf(app.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null
        }
        val sent = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", sent.type)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // Not closed: Robolectric's close of a ParcelFileDescriptor stream reaches into java.io, which JDK 17 keeps shut to it.
        val card = BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri)!!)
        assertTrue("a story card is tall", card.height > card.width)
    }
}
