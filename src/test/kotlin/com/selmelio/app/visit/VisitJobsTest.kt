package com.selmelio.app.visit

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.selmelio.core.api.LiveConnection
import com.selmelio.core.api.LiveMessage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameRules
import com.selmelio.core.model.GameState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.PlayFrame
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitJobsTest : FromStart() {
    init {
        startProcessLifecycle()
    }

    /** Job 1: on the Visit tab every love gesture, an aimed poke and smooch and a note go out, show at once and arrive. */
    @Test
    fun sendsTheLoveGestures() {
        val partner = home()
        // The other phone hatches the pet we made for it: gestures go to a hatched pet only.
        partner.api.hatchPet()
        vm.refresh()
        tap(hasContentDescription(text(R.string.tab_visit)))
        reach(hasContentDescription(text(longName(GestureKind.FLOWERS))))
        val plain = listOf(
            GestureKind.FLOWERS, GestureKind.PAT, GestureKind.SQUEEZE, GestureKind.MORNING,
            GestureKind.NIGHT, GestureKind.WAVE, GestureKind.BALLOON,
        )
        tap(hasContentDescription(text(longName(GestureKind.FLOWERS))))
        // Shown at once: the stage's glow chip rises for the send.
        reach(hasContentDescription(text(R.string.visit_glow_a11y, 0).substringAfter("0"), substring = true))
        plain.drop(1).forEach { tap(hasContentDescription(text(longName(it)))) }
        val stage = hasContentDescription(text(R.string.visit_pet_a11y, "", "").trim(), substring = true)
        for (aim in listOf(R.string.visit_aim_poke_a11y, R.string.visit_aim_smooch_a11y)) {
            tap(hasContentDescription(text(aim)))
            app.onNode(stage).scrolled().performTouchInput { click(center) }
            settle()
        }
        app.onNode(hasContentDescription(text(R.string.visit_note_field)) and hasSetTextAction()).scrolled()
            .performTextInput("see you at eight")
        tap(hasText(text(R.string.visit_note_send)))

        // Delivered through the outbox: the partner's feed holds each one, the journal is empty.
        val sent = plain + GestureKind.POKE + GestureKind.SMOOCH + GestureKind.NOTE
        until("delivered") { partner.api.events().events.mapNotNull { it.kind }.toSet().containsAll(sent) }
        val events = partner.api.events().events
        assertEquals(sent.toSet(), events.mapNotNull { it.kind }.toSet())
        assertNotNull(events.first { it.kind == GestureKind.POKE }.spot)
        val note = events.first { it.kind == GestureKind.NOTE }.sealedText!!
        val opened = partner.key.open(note.removePrefix("sm1.").base64UrlBytes()!!, SealContext.NOTE, partner.coupleId)
        assertEquals("see you at eight", String(opened))
        assertFalse(File(app.activity.filesDir, Outbox.FILE_NAME).exists())
    }

    /** Job 2: holding together with the other phone makes a hug; both thumbs down make a thumb kiss, over the live line. */
    @Test
    fun hugAndThumbKiss() {
        val partner = home()
        partner.onLiveLine { line, frames ->
            tap(hasContentDescription(text(R.string.tab_visit)))
            // The hug button loses its "reconnecting" once the app's own line is up.
            val hug = hasContentDescription(text(R.string.hug_a11y))
            reach(hug)
            line.sendHold(true)
            app.onNode(hug).scrolled().performSemanticsAction(SemanticsActions.OnClick)
            until("partner sees the squeeze") { frames.any { it is LiveMessage.Squeeze } }
            until("hug") { partner.api.events().events.any { it.isHug } }
            app.onNode(hug).performSemanticsAction(SemanticsActions.OnClick)
            line.sendHold(false)

            tap(hasContentDescription(text(R.string.together_tab_kiss_a11y), substring = true))
            line.sendTouch(0.5, 0.5)
            val pad = hasContentDescription(text(R.string.thumb_a11y), substring = true)
            reach(pad)
            app.onNode(pad).scrolled().performSemanticsAction(SemanticsActions.OnClick)
            until("thumb kiss") { frames.any { it is LiveMessage.ThumbKiss } }
            until("kiss kept") { partner.api.events().events.any { it.isThumbKiss } }
        }
    }

    /**
     * Job 3: the other phone's invitation declined on Home; Balloon Bop invited from Visit, accepted by the other
     * phone and played (both bop, then three drops end it), the best kept for the rematch.
     */
    @Test
    fun balloonBopWithTheOtherPhone() = withTheOtherPhone { partner, line, game ->
        val partnerId = partner.api.me().user.id
        line.sendPlay(PlayFrame.Action.INVITE, GameId.SNACKSNATCH)
        tap(hasText(text(R.string.game_not_now)))
        until("declined") { game()?.reason == GameState.Reason.QUIT }

        tap(hasContentDescription(text(R.string.tab_visit)))
        tap(hasText(text(R.string.game_play) + " 🎈"))
        until("invited") { game()?.phase == GameState.Phase.INVITED }
        line.sendPlay(PlayFrame.Action.ACCEPT)
        // Whoever the balloon flies to bops it in its window, four times in all; then it falls.
        until("round over") {
            val g = game()
            val b = g?.balloon
            if (g != null && b != null && g.bops < 4 && g.isBopWindow(System.currentTimeMillis().toDouble())) {
                if (b.toId == partnerId) line.sendPlay(PlayFrame.Action.TAP) else app.onNode(hasTestTag("game_bop")).performClick()
            }
            g?.isOver == true
        }
        val first = game()!!
        assertEquals(GameState.Reason.FINISHED, first.reason)
        assertTrue(first.bops > 0 && first.scores.getValue(vm.games.state.value.myId) > 0)
        reach(hasText(text(R.string.game_new_best)))

        // The rematch: nobody bops; the end card names the best kept from the first round.
        tap(hasText(text(R.string.game_again)))
        until("invited again") { game()?.phase == GameState.Phase.INVITED }
        line.sendPlay(PlayFrame.Action.ACCEPT)
        until("rematch over") { game()?.let { it.isOver && it.bops == 0 } == true }
        reach(hasContentDescription(text(R.string.game_best, first.bops), substring = true))
    }

    /** Job 3: the other phone's Snack Snatch invitation accepted on Home; both snatch snacks in their lanes till all are gone, the end card names the top snacker. */
    @Test
    fun snackSnatchWithTheOtherPhone() = withTheOtherPhone { partner, line, game ->
        line.sendPlay(PlayFrame.Action.INVITE, GameId.SNACKSNATCH)
        tap(hasText(text(R.string.game_lets_go)))
        // The snack landing now in its lane: the app's lane takes two of every three, the other phone the third.
        fun snatch(): GameState? = game()?.also { g ->
            val now = System.currentTimeMillis().toDouble()
            for (lane in 0..2) {
                val i = g.snackInReach(lane, now)?.takeIf { !g.isClaimed(it) && g.phase == GameState.Phase.PLAYING } ?: continue
                if (i % 3 != 0) app.onNode(hasTestTag("game_lane_${lane + 1}")).performClick()
                else line.sendPlay(PlayFrame.Action.TAP, lane = lane)
            }
        }
        // The 40 snacks take nearly two minutes; each wait is split in two to stay within until's limit.
        until("half the snacks") { snatch()?.endsAt?.let { System.currentTimeMillis() > it - GameRules.snackCount / 2 * GameRules.snackSpacingMs } == true }
        until("snacks all gone") { snatch()?.isOver == true }
        val end = game()!!
        val me = vm.games.state.value.myId
        val mine = end.scores.getValue(me)
        val theirs = end.scores.getValue(partner.api.me().user.id)
        assertEquals(GameState.Reason.FINISHED, end.reason)
        assertTrue(theirs > 0 && mine > theirs && mine + theirs == end.claimed!!.size)
        reach(hasText(text(R.string.game_snack_end_title)))
        reach(hasContentDescription(text(R.string.game_you_score, mine, vm.pairing.state.value.couple!!.partner.name, theirs), substring = true))
        reach(hasContentDescription(text(R.string.game_snack_me_top_a11y), substring = true))
    }

    /**
     * Job 3: Copycat invited from Visit and accepted by the other phone; each copies the shown pads in turn (the app on
     * its pads), a wrong pad ends it, the end card counts the rounds in sync; the rematch ends at the first pad.
     */
    @Test
    fun copycatWithTheOtherPhone() = withTheOtherPhone { partner, line, game ->
        val partnerId = partner.api.me().user.id
        fun rounds(n: Int) = app.activity.resources.getQuantityString(R.plurals.game_copycat_rounds_a11y, n, n)
        // Whoever's turn it is copies the next shown pad once the show is over; the other phone misses from round [missAt].
        // A move is made once per state (again only if the state stays for half a second, as a tap not taken).
        fun playUntilOver(missAt: Int) {
            var last: Pair<GameState.Copycat, Long>? = null
            until("round over") {
                val g = game()
                val c = g?.copycat
                val now = System.currentTimeMillis()
                if (g != null && c != null && g.phase == GameState.Phase.PLAYING && now >= c.showUntil!! + 50 &&
                    (last?.first != c || now - last!!.second > 500)
                ) {
                    val pad = g.copycatPads[c.copied ?: 0]
                    when {
                        c.turnId != partnerId -> {
                            if (vm.games.state.value.game?.copycat == c) app.onNode(hasTestTag("game_pad_${pad.raw}")).performClick()
                        }
                        c.round!! < missAt -> line.sendPlay(PlayFrame.Action.TAP, pad = pad)
                        else -> line.sendPlay(PlayFrame.Action.TAP, pad = CopycatPad.entries.first { it != pad })
                    }
                    last = c to now
                }
                g?.isOver == true
            }
        }
        tap(hasContentDescription(text(R.string.tab_visit)))
        tap(hasContentDescription(text(R.string.game_tile_copycat_a11y)))
        tap(hasText(text(R.string.game_play) + " 🐾"))
        until("invited") { game()?.phase == GameState.Phase.INVITED }
        line.sendPlay(PlayFrame.Action.ACCEPT)
        // Round 0 (two pads) is the invited phone's, round 1 (three) the app's, round 2 the other phone's, who misses.
        playUntilOver(missAt = 2)
        val end = game()!!
        assertEquals(GameState.Reason.FINISHED, end.reason)
        assertEquals(mapOf(vm.games.state.value.myId to 1, partnerId to 1), end.scores)
        reach(hasText(text(R.string.game_copycat_end_title)))
        reach(hasContentDescription(rounds(2), substring = true))

        tap(hasText(text(R.string.game_again)))
        until("invited again") { game()?.phase == GameState.Phase.INVITED }
        line.sendPlay(PlayFrame.Action.ACCEPT)
        playUntilOver(missAt = 0)
        assertTrue(game()!!.scores.values.all { it == 0 })
        reach(hasContentDescription(rounds(0), substring = true))
    }

    /**
     * Home with the other phone's pet hatched and both phones on the live line; [block] plays with the other phone's
     * line and the last game state it saw.
     */
    private fun withTheOtherPhone(block: (Partner, LiveConnection, () -> GameState?) -> Unit) {
        val partner = home()
        partner.api.hatchPet()
        // The process lifecycle set up in init is shared by the JVM's tests; the test reports the
        // foreground as that lifecycle's ON_START does (as LiveJobsTest does).
        vm.live.onForeground()
        partner.onLiveLine { line, frames ->
            until("both live") { frames.filterIsInstance<LiveMessage.Presence>().lastOrNull()?.partnerOnline == true }
            block(partner, line) { frames.filterIsInstance<LiveMessage.Game>().lastOrNull()?.game }
        }
    }
}
