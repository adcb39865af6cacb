package com.selmelio.app.live

import com.selmelio.app.FromStart
import com.selmelio.core.api.LiveConnection
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Moment
import com.selmelio.core.model.PlayFrame
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveJobsTest : FromStart() {

    /**
     * Job 4: in the foreground the live line brings presence, the partner's state, gestures and game
     * frames; after the server drops it, it reconnects on its backoff.
     */
    @Test
    fun liveBringsPartnerAndReconnects() {
        val partner = home()
        // On a phone the process lifecycle (androidx.startup) reports the start; Robolectric starts no
        // providers, so the test reports it as that lifecycle's ON_START does.
        vm.live.onForeground()
        until("connected") { vm.live.connected.value }

        val other = LiveConnection(partner.api, onMessage = {}, log = {})
        other.connect()
        until("partner online") { vm.pairing.state.value.couple?.partner?.online == true }

        val events = CopyOnWriteArrayList<Moment>()
        val watch = CoroutineScope(Dispatchers.IO)
        // Undispatched, so the collector is subscribed before the partner sends.
        watch.launch(start = CoroutineStart.UNDISPATCHED) { vm.live.events.collect { events += it.moment } }
        partner.api.sendGesture(GestureKind.SMOOCH)
        until("gesture") { Moment.Gesture(GestureKind.SMOOCH) in events }
        until("state") { vm.pairing.state.value.couple!!.recent.any { it.moment == Moment.Gesture(GestureKind.SMOOCH) } }

        until("partner line open") { other.sendPlay(PlayFrame.Action.INVITE, GameId.BALLOONBOP) }
        until("game invite") { vm.games.state.value.game?.gameId == GameId.BALLOONBOP.raw }

        synchronized(server.world) { server.world.live.closeCouple(partner.coupleId) }
        until("dropped") { !vm.live.connected.value }
        until("reconnected") { vm.live.connected.value }
        other.shutdown()
        watch.cancel()
    }
}
