package com.selmelio.app.daily

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.crypto.SealContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyJobsTest : FromStart() {
    /** Job 6: today's question card on Home opens the sheet; my answer is locked in, waits for the partner, then both are revealed. */
    @Test
    fun questionCardAnswer() {
        val partner = home()
        tap(hasContentDescription(text(R.string.question_card_a11y, "").trimEnd(), substring = true))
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
}
