/*
 * Runs the app's Api and LiveConnection against an in-process StandInServer. Two fresh clients
 * pair and hatch their pets. A smooch from one must then reach the other both through events and
 * as a live socket frame. A client holding an unknown session must get 401.
 */
package com.selmelio.core.api

import com.selmelio.core.crypto.InMemorySecretKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GestureKind
import com.selmelio.stubs.server.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The app's own Api and LiveConnection against the stand-in server. */
class StandInServerTest {
    @get:Rule val dir = TemporaryFolder()
    private val server = StandInServer(log = {})

    init { System.setProperty("selmelio.api.url", server.start()) }

    @After fun stop() { server.close(); System.clearProperty("selmelio.api.url") }

    private fun api() = Api(SecretStore(dir.newFolder(), InMemorySecretKeyProvider()))

    @Test
    fun pairedPartnersSeeEachOthersGesturesInEventsAndLive() {
        val ada = api().apply { devSignIn("Ada") }
        val bo = api().apply { devSignIn("Bo") }
        // The invite code is lowercased before it is accepted, so this also checks that codes are
        // matched regardless of case.
        val couple = bo.acceptInvite(ada.createInvite().code.lowercase())
        assertEquals(ada.me().user.id, couple.partner.id)
        for (side in listOf(ada, bo)) { side.savePetDesign("sm1.AAAA", Gear.NONE); side.deliverPet() }
        for (side in listOf(ada, bo)) side.hatchPet()

        // The blocking queue lets the test wait up to ten seconds for each frame the live callback
        // delivers.
        val frames = LinkedBlockingQueue<LiveMessage>()
        val live = LiveConnection(bo, { frames += it }, {})
        live.connect()
        // the server greets a registered socket with the partner's presence
        assertTrue(frames.poll(10, TimeUnit.SECONDS) is LiveMessage.Presence)
        val sent = ada.sendGesture(GestureKind.SMOOCH)

        assertEquals(listOf(sent.event.id), bo.events().events.map { it.id })
        // The sender's response already shows the partner's pet with more glow than at pairing
        // time.
        assertTrue(sent.couple.theirPet.glow > couple.theirPet.glow)
        // Skips presence and other frames until a Gesture arrives. A poll timeout returns null,
        // which ends the sequence and makes first throw.
        val seen = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.first { it is LiveMessage.Gesture }
        assertEquals(sent.event.id, (seen as LiveMessage.Gesture).event.id)
        live.shutdown()
    }

    @Test
    fun anUnknownSessionGets401() {
        // The session is set straight into the store with no sign-in, so the server has never
        // issued it.
        val api = Api(SecretStore(dir.newFolder(), InMemorySecretKeyProvider()).apply { session = "s_unknown" })
        assertEquals(401, runCatching { api.me() }.exceptionOrNull().let { (it as ApiError).status })
    }
}
