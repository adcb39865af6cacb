package com.selmelio.app.pair

import androidx.compose.ui.test.hasContentDescription
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.app.makeBondCode
import com.selmelio.app.selectBond
import com.selmelio.core.crypto.DoubleLink
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.model.Bond
import java.security.SecureRandom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 9 and 10 of issue 13: besties and double dates. Making, joining, switching, muting and leaving
 * bonds, and sharing, visiting and leaving doubles, go to the calls their Home controls make on the
 * running activity's model (those tests were written before Home could be reached); links come in
 * through MainActivity, and the visitors are seen on Home.
 */
@RunWith(RobolectricTestRunner::class)
class BondJobsTest : FromStart() {

    private fun bestie(id: String): Bond? = vm.bonds.state.value.bonds.firstOrNull { it.id == id }

    /** Job 9: make and share a bestie code, join another by code, switch bonds, mute, leave. */
    @Test
    fun besties() {
        signInReady()
        pair()
        val (link, code) = (runBlocking { makeBondCode(vm) } as BondResult.Done).value
        assertEquals(PairingLink.Kind.Invite(code), PairingLink.parse(link)!!.kind)
        val kim = Partner(url, "Kim")
        val kimBond = kim.api.acceptBondInvite(code).id

        val lee = Partner(url, "Lee")
        val leeBond = (runBlocking { vm.bonds.accept(lee.api.createBondInvite().code) } as BondResult.Done).value.id
        assertEquals(leeBond, vm.bonds.headerBond)
        assertEquals(Bond.Kind.BESTIE, bestie(kimBond)!!.kind)

        runBlocking { selectBond(vm, kimBond) }
        assertTrue(vm.bonds.isOpen(kimBond))
        assertTrue(runBlocking { vm.bonds.setMuted(kimBond, true) } is BondResult.Done)
        runBlocking { vm.bonds.load() }
        assertTrue(bestie(kimBond)!!.muted)

        assertTrue(runBlocking { vm.bonds.leave(kimBond) } is BondResult.Done)
        assertNull(bestie(kimBond))
        assertNull(vm.bonds.headerBond)
        // The partner bond can't be left.
        val partnerBond = vm.bonds.state.value.bonds.first { it.kind == Bond.Kind.PARTNER }.id
        assertTrue(runBlocking { vm.bonds.leave(partnerBond) } is BondResult.Refused)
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
