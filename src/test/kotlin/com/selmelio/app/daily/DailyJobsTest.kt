package com.selmelio.app.daily

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import java.time.Duration
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.crypto.SealContext
import com.selmelio.stubs.server.Catalogue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyJobsTest : FromStart() {
    /** Job 6: today's question, from the server's question pack, opens its sheet; my answer is locked in, waits for the partner, then both are revealed. */
    @Test
    fun questionCardAnswer() {
        val partner = home()
        val asked = partner.api.me().couple!!.question!!.questionId
        tap(hasContentDescription(text(R.string.question_card_a11y, "").trimEnd(), substring = true))
        reach(hasText(Catalogue.questions.single { it.id == asked }.text.getValue("en")))
        val field = hasContentDescription(text(R.string.question_field_a11y))
        reach(field)
        app.onNode(field).scrolled().performTextInput("pancakes")
        tap(hasText(text(R.string.question_lock_in)))
        // The partner phone seals no profile name here, so the sheet names it "Your person".
        reach(hasText(text(R.string.question_their_turn, "\u0000").substringBefore("\u0000"), substring = true))
        reach(hasText("pancakes"))
        // The partner answers too: both answers are revealed on the open sheet.
        val day = partner.api.me().couple!!.question!!.day
        partner.api.answerQuestion(day, partner.key.sealText("waffles", SealContext.ANSWER, partner.coupleId))
        vm.refresh()
        reach(hasText("waffles"))
    }

    /** Job 6: the archive of past questions pages on: of 31 answered days, the two oldest come with its second page. */
    @Test
    fun questionArchivePages() {
        val partner = home()
        // The other phone answered on each of the last 31 days (the server's clock set back a day at a time).
        val days = (1..31).map { back ->
            server.world.ahead = Duration.ofDays(-back.toLong())
            val day = partner.api.me().couple!!.question!!.day
            partner.api.answerQuestion(day, partner.key.sealText("answer $back", SealContext.ANSWER, partner.coupleId))
            day
        }
        server.world.ahead = Duration.ZERO
        // Past days change nothing the open app follows: the next start loads them.
        relaunch()
        tap(hasContentDescription(text(R.string.question_card_a11y, "").trimEnd(), substring = true))
        reach(hasText(text(R.string.question_archive_title)))
        // The first page holds today and 29 past days; its last cell asks for the next page.
        val list = app.onNode(hasScrollToKeyAction())
        list.performScrollToKey(days[28])
        until("second page") { runCatching { list.performScrollToKey(days.last()) }.isSuccess }
        reach(hasText(days.last()))
    }
}
