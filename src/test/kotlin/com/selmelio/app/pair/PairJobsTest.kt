package com.selmelio.app.pair

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.core.crypto.IdentityKey
import com.selmelio.core.crypto.PairingLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8 of issue 13: invite, join, verify; the practice couple and its farewell. */
@RunWith(RobolectricTestRunner::class)
class PairJobsTest : FromStart() {

    /** Job 7: my code shows and its share link goes out; the partner joins with it; verify links that match and that don't. */
    @Test
    fun invitesAndVerifies() {
        signIn()
        until("invite") { vm.pairing.state.value.invite != null }
        val code = vm.pairing.state.value.invite!!.code
        reach(hasText(code))
        tap(hasText(text(R.string.pair_share)))
        val chooser = shadowOf(app.activity).nextStartedActivity
        reach(hasText(text(R.string.pair_share_again)))
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val link = PairingLink.parse(Regex("https://\\S+").find(shared)!!.value)!!
        assertEquals(PairingLink.Kind.Invite(code), link.kind)
        assertTrue(link.link!!.publicKey.contentEquals(vm.store.identity().publicKey))

        // The other phone takes the code from the shared link.
        val partner = Partner(url, "Sam")
        partner.api.acceptInvite(code)
        vm.refresh()
        until("paired") { vm.pairing.state.value.couple?.partner?.id == partner.api.me().user.id }
        assertEquals(Verification.NotYet, vm.pairing.state.value.verification)

        deliver(appIntent(partner.verifyLink()))
        until("verified") { vm.pairing.state.value.verification == Verification.Verified }
        // A verify link with a key that isn't the partner's: the mismatch warning.
        deliver(appIntent(partner.verifyLink(IdentityKey().publicKey)))
        until("mismatch") { vm.pairing.state.value.verification == Verification.Mismatch }
        assertTrue(vm.pairing.state.value.warning is Warning.VerifyMismatch)
    }

    /** Job 8: a practice couple from the pair screen; when a real partner takes my code, the farewell sheet shows once. */
    @Test
    fun practiceThenFarewell() {
        signIn()
        tap(hasText(text(R.string.pair_practice_button)))
        until("practice") { vm.pairing.state.value.couple?.practice == true }
        val code = vm.pairing.state.value.invite!!.code

        val partner = Partner(url, "Sam")
        partner.api.acceptInvite(code)
        vm.refresh()
        until("real partner") { vm.pairing.state.value.couple?.practice == false }
        // The sheet speaks as its card's label (its title and note are kept out of the tree).
        reach(hasContentDescription(text(R.string.practice_bye_a11y)))
        // The sheet draws in a window of its own, so the button is pressed where it is, unscrolled.
        app.onNode(hasText(text(R.string.practice_bye_button))).performClick()
        until("farewell gone") { !vm.practiceBye.value }
        vm.refresh()
        settle()
        assertTrue(app.onAllNodes(hasContentDescription(text(R.string.practice_bye_a11y))).fetchSemanticsNodes().isEmpty())
    }
}
