package com.selmelio.app.pair

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.performTextInput
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.app.signin.Screen
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.DoubleLink
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.Bond
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 9 and 10 of issue 13: besties and double dates. Besties go through Home's bond strip and bond
 * tools; sharing, visiting and leaving doubles go to the calls their Home controls make on the running
 * activity's model; links come in through MainActivity, and the visitors are seen on Home.
 */
@RunWith(RobolectricTestRunner::class)
class BondJobsTest : FromStart() {

    /**
     * Job 9, from Home's bond controls: make a bestie code (Kim takes it), join Lee's by code, its maker, back to my
     * person, switch to Lee's and Kim's bonds by their faces, make Kim's pet, mute Kim, leave Kim.
     */
    @Test
    fun besties() {
        home()
        tap(hasText(text(R.string.bestie_add_show)))
        tap(hasText(text(R.string.bestie_make_code)))
        val chooser = shadowOf(app.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val code = Regex("code (\\S+) or tap (\\S+)").find(shared)!!.groupValues
        assertEquals(PairingLink.Kind.Invite(code[1]), PairingLink.parse(code[2])!!.kind)
        val kim = Partner(url, "Kim")
        val kimCouple = kim.api.acceptBondInvite(code[1])

        // Lee's code, typed into the card: the new bond opens on its maker, and back goes to my person.
        val lee = Partner(url, "Lee")
        app.onNode(hasContentDescription(text(R.string.bestie_enter_code)) and hasSetTextAction()).scrolled()
            .performTextInput(lee.api.createBondInvite().code)
        tap(hasText(text(R.string.bestie_join)))
        until("Lee's maker") { vm.state.value.screen == Screen.Make && vm.bonds.headerBond != null }
        val leeBond = vm.bonds.headerBond!!
        val back = hasContentDescription(text(R.string.bestie_back_a11y))
        tap(back)
        until("my person's Home") { vm.state.value.screen == Screen.Home && vm.bonds.headerBond == null }
        tap(hasTestTag("bondStrip_$leeBond"))
        until("Lee's maker again") { vm.state.value.screen == Screen.Make && vm.bonds.isOpen(leeBond) }
        tap(back)
        until("my person's Home again") { vm.state.value.screen == Screen.Home }

        // Kim's bond by its face: I make Kim's pet, Kim delivers mine (waiting has the way back too), it hatches.
        tap(hasTestTag("bondStrip_${kimCouple.id}"))
        until("Kim's maker") { vm.state.value.screen == Screen.Make && vm.bonds.isOpen(kimCouple.id) }
        app.onNode(hasContentDescription(text(R.string.make_name)) and hasSetTextAction()).scrolled().performTextInput("Kiki")
        tap(hasText(text(R.string.make_wrap, "").trim(), substring = true))
        until("waiting") { vm.state.value.screen == Screen.Waiting }
        reach(back)
        kim.coupleId = kimCouple.id
        kim.key = CoupleKey(kim.identity, kimCouple.partner.publicKey!!.base64UrlBytes()!!, kimCouple.id)
        kim.deliver("Pip", kim.api.forBond(kimCouple.id))
        vm.refresh()
        until("hatch") { vm.state.value.screen == Screen.Hatch }
        tap(hasContentDescription(text(R.string.hatch_untie_a11y), substring = true))
        repeat(3) { tap(hasContentDescription(text(R.string.hatch_crack_a11y), substring = true)) }
        tap(hasText(text(R.string.hatch_say_hi)))
        until("Kim's Home") { vm.state.value.screen == Screen.Home && vm.bonds.isOpen(kimCouple.id) }

        tap(hasText(text(R.string.bestie_mute)))
        until("muted") { vm.api.bonds().first { it.id == kimCouple.id }.muted }
        tap(hasContentDescription(text(R.string.bestie_leave_a11y)))
        press(hasContentDescription(text(R.string.bestie_leave_confirm_a11y)))
        until("left") { vm.api.bonds().none { it.id == kimCouple.id } && vm.bonds.headerBond == null }
        // My person's Home: Kim's face is gone from the strip, Lee's stays.
        val partnerBond = vm.bonds.state.value.bonds.first { it.kind == Bond.Kind.PARTNER }.id
        reach(hasTestTag("bondStrip_$partnerBond") and isSelected())
        until("Kim's face gone") { app.onAllNodes(hasTestTag("bondStrip_${kimCouple.id}")).fetchSemanticsNodes().isEmpty() }
        reach(hasTestTag("bondStrip_$leeBond"))

        // Lee leaves from her phone while Lee's maker is open: the next refresh opens my person's Home again.
        tap(hasTestTag("bondStrip_$leeBond"))
        until("Lee's maker, last") { vm.state.value.screen == Screen.Make && vm.bonds.isOpen(leeBond) }
        lee.api.leaveBond(leeBond)
        vm.refresh()
        until("back from Lee's") { vm.state.value.screen == Screen.Home && vm.bonds.headerBond == null }
        reach(hasTestTag("bondStrip_$partnerBond") and isSelected())
    }

    /** Job 10: share a double link, accept another couple's link, see and visit them, leave. */
    @Test
    fun doubleDates() {
        signInReady()
        pair()
        // Another couple, Ana and Ben, paired on their own phones, take my link.
        val ana = Partner(url, "Ana")
        val ben = Partner(url, "Ben")
        ben.api.acceptInvite(ana.invite())

        // A link is made once the bonds have loaded and name this couple the partner's.
        var made: DoubleResult.Linked? = null
        until("double link") { made = runBlocking { vm.doubles.makeLink() } as? DoubleResult.Linked; made != null }
        ben.api.acceptDoubleInvite(DoubleLink.parse(made!!.url!!)!!.code)

        // A third couple, Cid and Dee, send theirs; it comes in as a link.
        val cid = Partner(url, "Cid")
        Partner(url, "Dee").api.acceptInvite(cid.invite())
        val theirs = DoubleLink(cid.api.createDoubleInvite().code, ByteArray(32).also { SecureRandom().nextBytes(it) })
        deliver(appIntent(theirs.url))
        until("double accepted") { cid.api.doubles().size == 1 && vm.api.doubles().size == 2 }
        runBlocking { vm.doubles.refresh() }
        assertEquals(2, vm.doubles.opened.value.size)

        val id = vm.doubles.opened.value.first().double.id
        assertTrue(runBlocking { vm.doubles.visit(id) } is VisitResult.Visited)
        // A sync that ran meanwhile makes leave answer false (its round is stale); the next refresh drops the row all the same.
        runBlocking { vm.doubles.leave(id); vm.doubles.refresh() }
        assertFalse(vm.doubles.opened.value.any { it.double.id == id })
        assertEquals(1, vm.api.doubles().size)
    }

    /** Job 10 (Home): a double couple visits today; their visitor shows on Home. */
    @Test
    fun visitorsOnHome() {
        signInReady()
        home()
        val ana = Partner(url, "Ana")
        Partner(url, "Ben").api.acceptInvite(ana.invite())
        val theirs = DoubleLink(ana.api.createDoubleInvite().code, ByteArray(32).also { SecureRandom().nextBytes(it) })
        deliver(appIntent(theirs.url))
        until("linked") { ana.api.doubles().size == 1 }
        ana.api.visitDouble(ana.api.doubles().first().id)
        runBlocking { vm.doubles.refresh() }
        // Their card isn't shared with this phone's key here, so the visitor comes still wrapped.
        reach(hasContentDescription(text(R.string.double_visitors_wrapped)))
    }
}
