package com.selmelio.app.me

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.DiaryPage
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Level
import com.selmelio.core.rules.RecapPeriod
import java.time.YearMonth
import java.time.ZoneId
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeCheck
import com.selmelio.core.model.label
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.core.content.FileProvider

/** Issue 15, jobs 5, 6, 9, 10 and 11: the Us tab's cards, Wrapped, the mood calendar, the diary, the scrapbook and its prints. */
@RunWith(RobolectricTestRunner::class)
// Robolectric has no native PDF document; the host's part is played by ShadowPdfDocument.
@Config(shadows = [ShadowPdfDocument::class, ShadowPdfDocument.ShadowPage::class])
class UsCardsJobsTest : FromStart() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    init {
        startProcessLifecycle()
    }

    private fun plural(id: Int, n: Int): String = app.activity.resources.getQuantityString(id, n, n)

    /** Job 5: the streak with its freezes, the level with the next unlock, milestones, the verification chip; an egg opened together, its prize and the odds sheet. */
    @Test
    fun usCardsAndEggs() {
        val partner = home()
        // A week of days together and level 5 (which lays an egg), as the server keeps them.
        synchronized(server.world) {
            val couple = server.world.couples.values.first()
            couple.streakDays = 7
            couple.streakLastDay = server.world.coupleDay(couple)
            server.world.addPoints(couple, Level(5, 40, Level.needed(5)))
            server.world.changed(couple)
        }
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_us)))
        reach(hasText("7") and hasText(plural(R.plurals.us_streak_freezes, 0)))
        reach(hasText(text(R.string.us_level, 5)))
        reach(hasText(text(R.string.us_xp, 40, Level.needed(5))))
        reach(hasText(text(R.string.us_unlock_room, 6)))
        reach(hasContentDescription(plural(R.plurals.us_milestone_reached_a11y, 7)))
        reach(hasContentDescription(plural(R.plurals.us_milestone_a11y, 30)))

        // The chip: not checked yet, a tap sends the check link; the partner's link makes it match.
        tap(hasContentDescription(text(R.string.verify_not_yet_a11y)))
        val chooser = shadowOf(app.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("https://"))
        deliver(appIntent(partner.verifyLink()))
        reach(hasContentDescription(text(R.string.verify_ok_a11y)))

        // The egg: its odds, then opened together with the other phone over the live line.
        tap(hasContentDescription(text(R.string.us_egg_plain_a11y)))
        reach(hasContentDescription(text(R.string.us_odds_plain_a11y, 80)))
        reach(hasContentDescription(text(R.string.us_odds_golden_a11y, 3)))
        app.onAllNodes(hasContentDescription(text(R.string.chat_a11y_close))).onLast().performClick()
        settle()
        partner.onLiveLine { line, frames ->
            until("app live") { vm.live.connected.value }
            tap(hasContentDescription(text(R.string.us_egg_open_a11y)))
            until("partner sees the opening") { frames.any { it is LiveMessage.Egg && it.opening != null } }
            // The partner's name as this phone shows it.
            val them = vm.pairing.state.value.couple!!.partner.name
            reach(hasText(text(R.string.us_egg_waiting, them, 0).substringBefore("…"), substring = true))
            line.sendOpenEgg()
            until("prize") { vm.live.eggPrize.value != null }
            val prize = vm.live.eggPrize.value!!
            reach(hasContentDescription(plural(R.plurals.us_egg_prize_sprinkles, prize.sprinkles)))
            until("egg gone") { app.onAllNodes(hasContentDescription(text(R.string.us_egg_open_a11y))).fetchSemanticsNodes().isEmpty() }
        }
    }

    /** Job 9: the mood calendar: the week strip on the Us tab, the month sheet with today's moods, that day's check-ins. */
    @Test
    fun moodCalendar() {
        val partner = home()
        // The other phone's mood with a note; mine through the app's own store (the Home picker is the mood job's test).
        partner.api.putVibe(partner.key.sealJson(VibeCheck(Vibe.TIRED, "long day"), VibeCheck.serializer(), SealContext.VIBE, partner.coupleId))
        assertTrue(runBlocking { vm.moods.set(Vibe.HAPPY, "sunny") })
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_us)))
        tap(hasContentDescription(text(R.string.mood_cal_week_a11y)))
        reach(hasContentDescription(text(R.string.mood_cal_earlier)))
        val today = hasContentDescription(". " + text(R.string.mood_cal_day_both, "", Vibe.HAPPY.label, Vibe.TIRED.label).removePrefix(". "), substring = true)
        tap(today)
        reach(hasText("long day"))
        reach(hasText(Vibe.TIRED.label))
        reach(hasText(text(R.string.mood_cal_row_you, ""), substring = true))
        reach(hasText("sunny"))
    }

    /** Job 10: today's diary page, written as the pet by the template writer (the ML Kit stand-in reports no model), read from the Us tab. */
    @Test
    fun petDiary() {
        val partner = home()
        tap(hasContentDescription(text(R.string.tab_us)))
        // The page the app wrote and sealed today, as the other phone opens it.
        until("page written") { partner.api.diary().pages.isNotEmpty() }
        val entry = partner.api.diary().pages.first()
        val page = selmelioJson.decodeFromString(DiaryPage.serializer(), String(partner.key.open(entry.sealed.removePrefix("sm1.").base64UrlBytes()!!, SealContext.DIARY, partner.coupleId)))
        assertEquals(DiaryPage.Writer.TEMPLATE, page.writer)
        assertEquals(entry.day, page.day)
        val pet = text(R.string.diary_your_pet)
        tap(hasText(text(R.string.diary_row_label, pet)))
        reach(hasText(text(R.string.diary_title, pet)))
        reach(hasText(page.text))
        reach(hasText(text(R.string.diary_page_label, entry.day)))
        reach(hasText(text(R.string.diary_signature, pet)))
    }

    /** The chooser the app started last: the shared intent inside it. */
    private fun chosen(): Intent {
        var chooser: Intent? = null
        // Other starts (e.g. the notification permission ask) are passed over.
        until("chooser") {
            generateSequence { shadowOf(app.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null
        }
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /** The first bytes behind [uri], read through the app's content resolver (the FileProvider). */
    private fun head(uri: Uri, n: Int): ByteArray {
        assertEquals("content", uri.scheme)
        // Not closed: Robolectric's close of a ParcelFileDescriptor stream reaches into java.io, which JDK 17 keeps shut to it.
        return context.contentResolver.openInputStream(uri)!!.readNBytes(n)
    }

    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    /** Job 6: Wrapped: last month and last year on the shelf, the month's story played card by card, one card shared, all cards saved. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun wrapped() {
        val partner = home()
        repeat(3) { partner.api.sendGesture(GestureKind.SMOOCH) }
        // Together since over a year, and the smooches were last month (the server's clock is the host's).
        val lastMonth = YearMonth.now().minusMonths(1)
        synchronized(server.world) {
            val couple = server.world.couples.values.first()
            couple.since = YearMonth.now().minusMonths(14).atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
            val at = lastMonth.atDay(10).atStartOfDay(ZoneId.systemDefault()).toInstant()
            for (i in couple.events.indices) couple.events[i] = couple.events[i].copy(createdAt = at.plusSeconds(60L * (couple.events.size - i)))
            // The oldest one last December, for the year's story.
            val december = YearMonth.of(YearMonth.now().year - 1, 12).atDay(10).atStartOfDay(ZoneId.systemDefault()).toInstant()
            couple.events[couple.events.size - 1] = couple.events.last().copy(createdAt = december)
            server.world.changed(couple)
        }
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_us)))
        reach(hasTestTag(wrappedPeriodTag(RecapPeriod.Year(YearMonth.now().year - 1))))
        val month = hasTestTag(wrappedPeriodTag(RecapPeriod.Month(lastMonth.year, lastMonth.monthValue)))
        reach(month)
        app.onNode(month).scrolled().performSemanticsAction(SemanticsActions.OnClick)
        val card = hasTestTag("wrapped-card")
        reach(card)
        // The story: card by card to the last one.
        val next = text(R.string.wrapped_next)
        val saveAll = hasContentDescription(text(R.string.wrapped_save_all_a11y))
        var steps = 0
        while (app.onAllNodes(saveAll).fetchSemanticsNodes().isEmpty()) {
            app.onNode(card).performCustomAccessibilityActionWithLabel(next)
            settle()
            assertTrue("never reached the last card", ++steps < 30)
        }
        assertTrue(steps > 0)

        // Share this card: one PNG through the chooser and the card provider.
        tap(hasContentDescription(text(R.string.wrapped_share_card_a11y)))
        val one = chosen()
        assertEquals(Intent.ACTION_SEND, one.action)
        assertTrue(head(one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!, 4).contentEquals(png))

        // Save all: every card at once.
        until("share done") { app.onAllNodes(saveAll and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        tap(saveAll)
        val all = chosen()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.action)
        val uris = all.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uris.size > 1)
        uris.forEach { assertTrue(head(it, 4).contentEquals(png)) }

        // The year's story, picked from the player's chips.
        val year = RecapPeriod.Year(YearMonth.now().year - 1)
        // The chip row keeps the playing month's chip first; the year's chip lies before it.
        // (The chips are labelled by their period's name and carry its tag: either finds them.)
        val playing = RecapPeriod.Month(lastMonth.year, lastMonth.monthValue)
        app.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(lastMonth.toString()) or hasTestTag(wrappedChipTag(playing)))).performScrollToIndex(0)
        tap((hasText(year.year.toString()) or hasTestTag(wrappedChipTag(year))) and hasClickAction())
        until("year") { vm.recap.state.value.let { it.showing == year && it.recap != null } }
        reach(card)
    }

    private val pdf = "%PDF".toByteArray()

    /** A small photo of one colour, as a camera would hand it over. */
    private fun photo(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** The other phone sends a note, and two photos with a line each, as the chat sends them. */
    private fun Partner.sendKeepsakes() {
        api.sendGesture(GestureKind.NOTE, sealedText = key.sealText("our picnic", SealContext.NOTE, coupleId))
        for ((color, line) in listOf(Color.RED to "red kite", Color.BLUE to "blue lake")) {
            val photoKey = api.uploadPhoto(key.seal(photo(color), SealContext.PHOTO, coupleId)).key
            api.sendGesture(GestureKind.NOTE, sealedText = key.sealText(line, SealContext.NOTE, coupleId), photoKey = photoKey)
        }
    }

    /** Job 11: the scrapbook grid and its viewer; Paper Pets: the papercraft PDF shared through the chooser, and sent to print. */
    @Test
    fun scrapbookAndPaperPets() {
        val partner = home()
        partner.sendKeepsakes()
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_us)))
        // The grid: the note's polaroid opens the viewer on its page.
        tap(hasContentDescription("our picnic"))
        reach(hasTestTag("scrapbook_viewer"))
        reach(hasContentDescription(text(R.string.scrapbook_kind_note) + ", ", substring = true) and hasContentDescription("our picnic", substring = true))
        val entries = vm.scrapbook.state.value.entries.size
        assertTrue(entries >= 4)
        reach(hasContentDescription(text(R.string.scrapbook_viewer_position_a11y, vm.scrapbook.state.value.entries.indexOfFirst { it.title == "our picnic" } + 1, entries)))
        app.onAllNodes(hasContentDescription(text(R.string.chat_a11y_close))).onLast().performClick()
        settle()

        // Paper Pets: the printable as a PDF through the chooser and the card provider.
        tap(hasContentDescription(text(R.string.paper_title)))
        tap(hasText(text(R.string.paper_share)) and hasClickAction())
        val shared = chosen()
        assertEquals("application/pdf", shared.type)
        assertTrue(head(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!, 4).contentEquals(pdf))
        tap(hasText(text(R.string.paper_print)) and hasClickAction())
        settle()
        printedWithoutFault()
    }

    /**
     * After a print tap: the PDF was written and handed to the print framework, with no failure card and no
     * no-printer note. (Robolectric has no print spooler: the system's print dialog is not there to see.)
     */
    private fun printedWithoutFault() {
        reach(hasText(text(R.string.paper_print)) and hasClickAction() and isEnabled())
        assertTrue(app.onAllNodes(hasText(text(R.string.paper_smudged))).fetchSemanticsNodes().isEmpty())
        assertTrue(app.onAllNodes(hasText(text(R.string.paper_no_printer))).fetchSemanticsNodes().isEmpty())
    }

    /** Job 11: the zine for this year: a photo swapped on the snaps page, the PDF shared through the chooser, sent to print. */
    @Test
    fun zine() {
        val partner = home()
        partner.sendKeepsakes()
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_us)))
        reach(hasContentDescription("our picnic"))
        tap(hasContentDescription(text(R.string.zine_title)))
        // The pages, one by one, to the one with a photo slot.
        val swap = hasText(text(R.string.zine_swap_photo)) and hasClickAction()
        reach(hasContentDescription(", " + text(R.string.zine_page_label, "", 1, 0).substringAfter(", ").substringBefore(" 1"), substring = true))
        var turns = 0
        while (app.onAllNodes(swap).fetchSemanticsNodes().isEmpty()) {
            app.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasContentDescription(", ", substring = true))).performScrollToIndex(++turns)
            settle()
            assertTrue("no page with a photo", turns < 12)
        }
        val page = hasContentDescription(text(R.string.zine_page_label, "", turns + 1, 0).substringBefore(" 0"), substring = true)
        reach(page)
        val before = app.onNode(page).captureToImage().asAndroidBitmap()
        tap(swap)
        reach(hasText(text(R.string.zine_pick_photo)))
        // The other photo of the quarter, in the sheet's sideways row.
        val candidate = hasClickAction() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        tap(candidate)
        until("swapped") { app.onAllNodes(hasText(text(R.string.zine_pick_photo))).fetchSemanticsNodes().isEmpty() }
        until("page redrawn") { !app.onNode(page).captureToImage().asAndroidBitmap().sameAs(before) }

        // Share: the zine as a PDF through the chooser and the card provider; then print.
        val share = hasText(text(R.string.paper_share)) and hasClickAction() and isEnabled()
        tap(share)
        val shared = chosen()
        assertEquals("application/pdf", shared.type)
        // The zine goes out as its pages' PDFs, all of them through the card provider.
        val uris = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: listOf(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)
        uris.forEach { assertTrue(head(it, 4).contentEquals(pdf)) }
        reach(share)
        tap(hasText(text(R.string.paper_print)) and hasClickAction() and isEnabled())
        settle()
        printedWithoutFault()
    }
}
