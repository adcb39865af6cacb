/*
 * Keeps the client's view of one live couple game: the latest GameState, the finished GameResult
 * and a count of pad taps sent. Incoming updates carry a Ticket taken earlier, and applyIf drops
 * them if a reset, couple change or sign-out has happened since. Otherwise it changes state under
 * one lock and hands a GameUi snapshot to onChange outside that lock. Player moves go out through
 * send. reset bumps the epoch, which makes every outstanding ticket stale, and clears all state.
 */
package com.selmelio.core

import com.selmelio.core.api.LiveMessage
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.PlayFrame
import java.util.concurrent.atomic.AtomicLong

class GameStore(
    private val send: (PlayFrame.Action, GameId?, Int?, CopycatPad?) -> Boolean,
    private val myId: () -> String?,
    private val coupleId: () -> String?,
    private val clockMs: () -> Double = { System.currentTimeMillis().toDouble() },
    private val onChange: (GameUi) -> Unit = {},
) {
    /** Snapshot of the session; it goes stale after a reset or when the couple changes. */
    class Ticket(
        internal val epoch: Long,
        internal val coupleId: String,
    )

    @Volatile
    var current: GameState? = null
        private set

    @Volatile
    var result: GameResult? = null
        private set

    @Volatile
    var padFramesSent: Int = 0
        private set

    private val lock = Any()
    private val epoch = AtomicLong()
    // Server time minus local time as of the last game message. If the server says 10000 while
    // clockMs reads 9400, this is 600, and serverNowMs adds it back.
    @Volatile private var clockOffsetMs = 0.0
    // When set, serverNowMs returns this value unchanged and ignores both the clock and the
    // offset.
    @Volatile var demoNowMs: Double? = null
    // Games count from sync that arrived before any result existed; take copies it into the next
    // result.
    private var pendingGames: Int? = null

    val serverNowMs: Double
        get() = demoNowMs ?: (clockMs() + clockOffsetMs)

    fun ticket(): Ticket? {
        myId() ?: return null
        val couple = coupleId() ?: return null
        return Ticket(epoch.get(), couple)
    }

    private fun stale(ticket: Ticket): Boolean =
        epoch.get() != ticket.epoch ||
            coupleId() != ticket.coupleId ||
            myId() == null

    /** Applies the change under the lock unless the ticket is stale, then publishes the new state. */
    private fun applyIf(ticket: Ticket, change: () -> Unit): Boolean {
        val ui = synchronized(lock) {
            // Returning here leaves applyIf with false, so neither the change nor onChange runs.
            if (stale(ticket)) return false
            change()
            GameUi(current, result)
        }
        onChange(ui)
        return true
    }

    fun received(t: Ticket, message: LiveMessage.Game): Boolean = applyIf(t) {
        clockOffsetMs = message.nowMs - clockMs()
        // A game still running clears the old result. A finished one keeps it, so a repeated final
        // message does not erase it.
        if (!message.game.isOver) result = null
        current = message.game
    }

    fun eventReceived(t: Ticket, event: GestureEvent): Boolean = applyIf(t) {
        take(event)
    }

    fun sync(t: Ticket, couple: CoupleState): Boolean = applyIf(t) {
        val mine = couple.recent.firstOrNull {
            it.gameId != null && it.gameId == current?.gameId && paidThisGame(it)
        }
        mine?.let(::take)
        val games = couple.games
        when {
            // If a result is present, gamesToday is patched in place; otherwise the count waits in
            // pendingGames.
            result != null && games != null -> result = result?.copy(gamesToday = games)
            games != null -> pendingGames = games
        }
    }

    private fun paidThisGame(event: GestureEvent): Boolean {
        // Without a start time, every event counts as belonging to this game.
        val startAt = current?.startsAt ?: return true
        return event.createdAt.toEpochMilli() >= startAt
    }

    private fun take(event: GestureEvent) {
        val id = event.gameId ?: return
        // Only a FINISHED game matching the event's id yields a result, so a game that dropped
        // ended as LEFT never does.
        val game = current?.takeIf { id == it.gameId && it.isOver && it.reason == GameState.Reason.FINISHED } ?: return
        if (!paidThisGame(event)) return
        result = GameResult(
            gameId = id,
            glowDelta = event.glowDelta,
            scores = event.scores ?: game.scores,
            gamesToday = pendingGames.also { pendingGames = null } ?: result?.gamesToday,
        )
    }

    private fun move(
        action: PlayFrame.Action,
        game: GameId? = null,
        lane: Int? = null,
        pad: CopycatPad? = null,
    ): Boolean {
        // Staleness is not checked here; only a missing user or couple blocks the send.
        if (ticket() == null) return false
        return send(action, game, lane, pad)
    }

    fun invite(game: GameId): Boolean = move(PlayFrame.Action.INVITE, game = game)

    fun accept(): Boolean = move(PlayFrame.Action.ACCEPT)

    fun quit(): Boolean = move(PlayFrame.Action.QUIT)

    fun bop(): Boolean = move(PlayFrame.Action.TAP)

    fun tapLane(lane: Int): Boolean = move(PlayFrame.Action.TAP, lane = lane)

    fun tapPad(pad: CopycatPad): Boolean {
        val me = myId() ?: return false
        current?.takeIf { it.canTapPad(me, serverNowMs) } ?: return false
        val sent = move(PlayFrame.Action.TAP, pad = pad)
        if (!sent) return false
        // Counted only after send accepts the frame, so taps that are refused or fail never add to
        // it.
        padFramesSent++
        return true
    }

    fun dropped() {
        // Marks a running game locally as left. If there is no game, or it is already over,
        // nothing changes.
        val ui = synchronized(lock) {
            val game = current?.takeIf { !it.isOver } ?: return
            current = game.copy(phase = GameState.Phase.OVER, reason = GameState.Reason.LEFT)
            GameUi(current, result)
        }
        onChange(ui)
    }

    fun reset() {
        val ui = synchronized(lock) {
            // Bumping the epoch first makes every ticket handed out so far stale.
            epoch.incrementAndGet()
            current = null
            result = null
            pendingGames = null
            clockOffsetMs = 0.0
            padFramesSent = 0
            GameUi()
        }
        onChange(ui)
    }
}
