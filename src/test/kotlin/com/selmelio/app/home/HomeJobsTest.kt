package com.selmelio.app.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasTestTag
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
import com.selmelio.core.model.VibeCheck
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Moment
import com.selmelio.stubs.server.KeepsakeRoutes
import com.selmelio.core.model.Level
import com.selmelio.core.model.BabyPhase
import com.selmelio.core.model.BabyInfo
import com.selmelio.core.model.label
import com.selmelio.core.model.emoji
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.time.LocalDate
import com.selmelio.app.visit.longName
import com.selmelio.core.model.GestureEvent
import com.selmelio.stubs.server.Catalogue
import com.selmelio.stubs.server.ShopRoutes
import com.selmelio.stubs.server.of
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

    /** Job 5: set my mood with a note (an over-long one is refused: counter shown, store says no), clear it; reply to the partner's. */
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
        // A write cut off on its way (its sheet closed) leaves the store free for the next one.
        runBlocking { withTimeoutOrNull(1) { vm.moods.set(Vibe.TIRED, "") } }
        assertFalse(vm.moods.state.value.busy)
        field.performTextClearance()
        field.performTextInput("  sunny ")
        // The save and clear buttons are bare icons (no label): the last unlabeled button is save.
        val bare = hasClickAction() and SemanticsMatcher("no label") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        app.onAllNodes(bare).onLast().performClick()
        until("mood saved") { partner.api.me().couple?.vibes?.partner != null }
        until("mine set") { MoodStore.activeMine(vm.pairing.state.value.couple, Instant.now()) == Vibe.HAPPY }
        // My sticker on Home opens the picker again; its clear button sits before save.
        tap(hasContentDescription(text(R.string.vibe_sticker_a11y, Vibe.HAPPY.label)))
        app.onAllNodes(bare).fetchSemanticsNodes().let { app.onAllNodes(bare)[it.size - 2].performClick() }
        until("cleared") { partner.api.me().couple?.vibes?.partner == null }
        // The partner's mood with a note shows on Home; its card replies with a gesture.
        partner.api.hatchPet()
        val check = VibeCheck(Vibe.TIRED, "long day")
        partner.api.putVibe(partner.key.sealJson(check, VibeCheck.serializer(), SealContext.VIBE, partner.coupleId))
        vm.refresh()
        tap(hasContentDescription("long day", substring = true))
        tap(hasContentDescription(text(R.string.gesture_poke_a11y)))
        until("poke back") { partner.api.events().events.any { it.moment == Moment.Gesture(GestureKind.POKE) } }
    }

    /**
     * Job 4: a streak that missed a day offers its rescue card on Home; its button leads to Visit,
     * and once both sent something the streak is kept and Home says so until the notice is tapped.
     */
    @Test
    fun streakRescueCardAndKeptNotice() {
        val partner = bothHatched()
        val couple = server.world.couples.getValue(partner.coupleId)
        synchronized(server.world) {
            couple.streakDays = 5
            couple.streakLastDay = LocalDate.parse(server.world.coupleDay(couple)).minusDays(2).toString()
            couple.sentOn.clear()
        }
        vm.refresh()
        reach(hasText(app.activity.resources.getQuantityString(R.plurals.rescue_title, 5, 5)))
        tap(hasContentDescription(text(R.string.rescue_visit)))
        tap(hasContentDescription(text(longName(GestureKind.FLOWERS))))
        partner.api.sendGesture(GestureKind.WAVE)
        until("streak kept") { partner.api.me().couple!!.streak.days == 6 }
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_home)))
        val kept = hasText(app.activity.resources.getQuantityString(R.plurals.streak_saved, 6, 6))
        tap(kept)
        until("notice gone") { app.onAllNodes(kept).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Job 10: the season goal on Home opens the season sheet with its goal and locked cards; ten hugs
     * finish it: the next start opens the sheet by itself (once), the goal done and its reward paid.
     */
    @Test
    fun seasonSheetAndReward() {
        val partner = home()
        tap(hasText(text(R.string.season_goal_title)))
        reach(hasContentDescription(text(R.string.season_card_locked_a11y, 2, 3)))
        tap(hasContentDescription(text(R.string.chat_a11y_close)))
        val couple = server.world.couples.getValue(partner.coupleId)
        val sprinkles = synchronized(server.world) {
            repeat(10) { i -> couple.events.add(0, GestureEvent("hug$i", couple.members.first(), Moment.Hug, "", createdAt = Instant.now(), glowDelta = 0.0, combo = 0)) }
            couple.sprinkles
        }
        relaunch()
        reach(hasText(text(R.string.season_goal_stamp)))
        synchronized(server.world) {
            assertEquals(sprinkles + Catalogue.seasonReward.sprinkles, couple.sprinkles)
            assertTrue(Catalogue.seasonReward.gear in server.world.of(couple, ShopRoutes::Wardrobe).owned)
        }
        tap(hasContentDescription(text(R.string.chat_a11y_close)))
        relaunch()
        reach(hasText(text(R.string.season_goal_title)))
        settle()
        assertTrue(app.onAllNodes(hasText(text(R.string.season_goal_stamp))).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Job 10: with both pets hatched, the day's adventure waits wrapped on Home: unwrapped, kept, and its
     * souvenir seen on the server; at level 5 the baby card offers a name: proposed and dropped, then the
     * partner's proposal accepted.
     */
    @Test
    fun adventureKeptAndBabyProposedDroppedAndAccepted() {
        val partner = home()
        partner.api.hatchPet()
        // Level 5 takes days of gestures (60 points a day): the server's couple is set there at once.
        val couple = server.world.couples.getValue(partner.coupleId)
        synchronized(server.world) { couple.level = Level(5, 0, Level.needed(5)) }
        vm.refresh()
        tap(hasContentDescription(text(R.string.home_adventure_bundle_a11y)))
        tap(hasText(text(R.string.home_adventure_keep)))
        val me = vm.pairing.state.value.couple!!.me.id
        until("souvenir seen") { synchronized(server.world) { KeepsakeRoutes.souvenirs(server.world, couple, me).isNotEmpty() } }

        app.onNode(hasTestTag("babyName")).scrolled().performTextInput("Bean")
        tap(hasText(text(R.string.baby_propose_button)))
        until("proposed") { partner.api.me().couple?.baby?.phase == BabyPhase.PROPOSED }
        // Once the proposal's call is back, the button is enabled again.
        tap(hasText(text(R.string.baby_never_mind)) and isEnabled())
        until("dropped") { partner.api.me().couple?.baby == null }
        partner.api.proposeBaby(partner.key.sealJson(BabyInfo("Bean"), BabyInfo.serializer(), SealContext.BABY, partner.coupleId))
        vm.refresh()
        reach(hasContentDescription(text(R.string.baby_asked_a11y, "\u0000", "Bean").substringAfter("\u0000"), substring = true))
        tap(hasText(text(R.string.baby_yes)) and isEnabled())
        until("egg") { partner.api.me().couple?.baby?.phase == BabyPhase.EGG }
    }
}
