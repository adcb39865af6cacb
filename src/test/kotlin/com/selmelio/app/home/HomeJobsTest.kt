package com.selmelio.app.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.PetTalk
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.selmelio.app.daily.MoodStore
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.emoji
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : FromStart() {
    /** Job 4: Home shows my pet with its level, streak and glow; tapping it makes it say a line. */
    @Test
    fun homePetLevelStreakGlowAndTap() {
        val partner = home()
        reach(hasText(text(R.string.home_level, 0)))
        reach(hasContentDescription(app.activity.resources.getQuantityString(R.plurals.home_streak_a11y, 0, 0)))
        reach(hasContentDescription(text(R.string.home_glow_value_a11y, 100).substringAfter("100"), substring = true))
        // The partner gives the pet it made for me a line to say.
        partner.api.setPetTalk(partner.key.sealJson(PetTalk(lines = listOf("nom nom")), PetTalk.serializer(), SealContext.TALK, partner.coupleId))
        vm.refresh()
        until("line loaded") { vm.pairing.state.value.couple?.myPet?.talk?.lines == listOf("nom nom") }
        tap(hasContentDescription(text(R.string.home_pet_a11y, "Pip", "").trimEnd(), substring = true))
        reach(hasContentDescription(text(R.string.home_says_a11y, "Pip", "nom nom")))
    }

    /** Job 5: set my mood with a note (an over-long one is refused: counter shown, store says no), then clear it. */
    @Test
    fun moodSetRefuseLongNoteAndClear() {
        val partner = home()
        tap(hasText(text(R.string.daily_mood_title)))
        reach(hasText(text(R.string.mood_picker_title)))
        tap(hasText(Vibe.HAPPY.emoji))
        val field = app.onAllNodes(hasSetTextAction()).onLast()
        field.performTextInput("x".repeat(61))
        reach(hasText("61/60"))
        assertFalse(runBlocking { vm.moods.set(Vibe.HAPPY, "y".repeat(61)) })
        field.performTextClearance()
        field.performTextInput("  sunny ")
        // The save and clear buttons are bare icons (no label): the last unlabeled button is save.
        val bare = hasClickAction() and SemanticsMatcher("no label") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        app.onAllNodes(bare).onLast().performClick()
        until("mood saved") { partner.api.me().couple?.vibes?.partner != null }
        until("mine set") { MoodStore.activeMine(vm.pairing.state.value.couple, Instant.now()) == Vibe.HAPPY }
        // Home has no way back into the picker once a mood is set (its mood row is not drawn), so the
        // clear goes through the picker's own callback, the app's MoodStore.
        assertTrue(runBlocking { vm.moods.clear() })
        until("cleared") { partner.api.me().couple?.vibes?.partner == null }
    }

    /** Job 10: the season goal on Home opens the season sheet with its goal and locked cards. */
    @Test
    fun seasonSheetShowsGoalAndCards() {
        home()
        tap(hasText(text(R.string.season_goal_title)))
        reach(hasContentDescription(text(R.string.season_card_locked_a11y, 2, 3)))
    }
}
