package com.selmelio.app.daily

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.Doodle
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanDate
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DayJobsTest : FromStart() {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** The part of a partner-named line after the name ("… said moon"). */
    private fun afterName(id: Int, vararg rest: Any) = text(id, "\u0000", *rest).substringAfter("\u0000")

    /**
     * Job 7: the couple's first day deals a doodle, the next a word, the one after a dare; mine goes in
     * through the card and the partner's tile is revealed once both are in.
     */
    @Test
    fun dailyTurnDoodleWordDare() {
        val partner = home()
        fun theirs(sealed: (String) -> Unit) {
            sealed(partner.api.turns().today)
            // The card reloads on a new local day or a refresh; the server's day moves on alone here.
            vm.turns.refresh()
        }
        tap(hasContentDescription(text(R.string.turn_draw)))
        val canvas = hasTestTag("doodle-canvas")
        reach(canvas)
        app.onNode(canvas).performTouchInput { swipe(Offset(width * 0.2f, height * 0.3f), Offset(width * 0.8f, height * 0.7f), 400) }
        tap(hasContentDescription(text(R.string.turn_send_doodle)))
        until("my doodle in") { vm.turns.state.value.today?.mine != null }
        val doodle = Doodle(listOf(Doodle.Stroke(1, listOf(listOf(20, 20), listOf(120, 60), listOf(200, 200)))))
        theirs { day -> partner.api.takeTurn(day, partner.key.sealJson(doodle, Doodle.serializer(), SealContext.DOODLE, partner.coupleId)) }
        reach(hasContentDescription(text(R.string.turn_their_doodle)))

        server.world.ahead = Duration.ofDays(1)
        theirs { day -> partner.api.takeTurn(day, partner.key.sealText("moon", SealContext.WORD, partner.coupleId)) }
        val field = hasContentDescription(text(R.string.turn_word_hint_a11y))
        reach(field)
        app.onNode(field).scrolled().performTextInput("stars")
        tap(hasText(text(R.string.turn_send)))
        reach(hasContentDescription(afterName(R.string.turn_their_word, "moon"), substring = true))
        reach(hasContentDescription(text(R.string.turn_you_word, "stars")))

        server.world.ahead = Duration.ofDays(2)
        theirs { day -> partner.api.finishDare(day) }
        tap(hasContentDescription(text(R.string.turn_i_did_it)))
        reach(hasContentDescription(afterName(R.string.turn_they_did), substring = true))
    }

    /** Job 8: a birthday today brings the day scene once; closed, it does not come back that day. */
    @Test
    fun daySceneOncePerDay() {
        val partner = home()
        val bday = PlanDate("Sam's birthday", "🎂", LocalDate.now().toString(), PlanDate.Repeats.YEARLY, PlanDate.DateType.BIRTHDAY)
        partner.api.createPlan(Plan.Kind.DATE, partner.key.sealJson(bday, PlanDate.serializer(), SealContext.PLAN, partner.coupleId))
        // What Home's refresh loop does (it would do it again only later).
        vm.refresh()
        val scene = hasContentDescription("bday!! 🎂")
        reach(scene)
        tap(hasContentDescription(text(R.string.close)) and hasTestTag(com.selmelio.app.home.DAY_SCENE_CLOSE_TAG))
        until("closed") { app.onAllNodes(scene).fetchSemanticsNodes().isEmpty() }
        relaunch()
        until("home again") { vm.plans.state.value.loaded && vm.plans.countdowns().isNotEmpty() }
        settle()
        assertTrue(app.onAllNodes(scene).fetchSemanticsNodes().isEmpty())
    }
}
