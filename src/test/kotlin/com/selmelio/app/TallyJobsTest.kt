package com.selmelio.app

import androidx.compose.ui.test.hasText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TallyJobsTest : FromStart() {

    /** Job 9: a usage tally reaches the server: sharing the invite from the pair screen counts ("share", "invite"). */
    @Test
    fun sharingTheInviteIsTallied() {
        signIn()
        tap(hasText(text(R.string.pair_share)))
        until("tallied") { synchronized(server.world) { server.world.tallies["share" to "invite"] == 1 } }
    }
}
