/*
 * Maps a game snapshot to whose copycat turn it is at a given time.
 */
package com.selmelio.app.game

import com.selmelio.core.model.GameState
import com.selmelio.core.model.GameState.Phase
import com.selmelio.core.GameStore
import com.selmelio.core.GameUi
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GamePlay
import com.selmelio.core.model.PlayFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun GameState.copycatTurn(me: String, nowMs: Double): CopycatTurn = when {
    phase == Phase.OVER -> CopycatTurn.OVER
    phase == Phase.COUNTDOWN -> CopycatTurn.COUNTDOWN
    // Showing a pad outranks whose turn it is.
    copycatShownPad(nowMs) != null -> CopycatTurn.SHOW
    copycat?.turnId == me -> CopycatTurn.MINE
    else -> CopycatTurn.THEIRS
}

/*
 * Turns snapshots from a GameStore into one screen state that a composable can observe, and guards
 * the game actions the user takes. Every store snapshot goes through onStore into merge, which
 * compares the new game with the previous one to count bops, drops, SnackSnatch claims and CopyCat
 * pad copies, and to mark when a round has ended. Each action checks the current state before it
 * reaches the store. Invites run a timeout coroutine that is keyed by inviteToken, so a later
 * invite or reset makes any older timer do nothing.
 */
/**
 * Wraps [GameStore] behind the composable-friendly [GameActions].
 * Adds what the screen needs but the store doesn't expose:
 * an invite timeout, a short timed-out note and the BalloonBop best.
 */
class GameViewModel(
    send: (PlayFrame.Action, GameId?, Int?, CopycatPad?) -> Boolean,
    private val myId: () -> String?,
    private val coupleId: () -> String?,
    private val bests: GameBestStore,
    private val scope: CoroutineScope,
    clockMs: () -> Double = { System.currentTimeMillis().toDouble() },
) {
    // Every snapshot the store publishes arrives through onStore, so the state flow changes only
    // when the store calls back or when one of the methods below updates it.
    val store = GameStore(send, myId, coupleId, clockMs, ::onStore)

    private val _state = MutableStateFlow(GameScreenState())
    val state: StateFlow<GameScreenState> = _state

    // Incremented by each invite attempt and by reset. A coroutine compares the token it captured
    // with this value and stops if they differ.
    @Volatile
    private var inviteToken = 0

    /** Server clock now, in ms — see [GameStore.serverNowMs]. */
    val serverNowMs: Double get() = store.serverNowMs

    /// Set when the local user taps away from a game's end modal; a later
    /// snapshot can deliver that dismissed terminal state once more and
    /// must not revive the modal.
    @Volatile
    private var dismissedGame: GameState? = null

    private fun onStore(ui: GameUi) {
        // update applies merge to the latest state, so a snapshot is always folded against the
        // newest counters.
        _state.update { old -> merge(old, ui) }
    }

    /// Folds a store snapshot into the screen state, diffing the new game
    /// against the previous one to count bops, drops, claims and pad copies.
    private fun merge(old: GameScreenState, ui: GameUi): GameScreenState {
        // When there is no id, the empty string is used, so no turnId or invitedBy value counts as
        // the local user.
        val me = myId() ?: ""
        // No game: keep only the result and the stored best.
        val game = ui.game
            ?: return GameScreenState(result = ui.result, previousBest = old.previousBest, myId = me)
        // This is an identity check. A snapshot that is the same object the user dismissed leaves
        // the game cleared and refreshes only the result.
        if (game === dismissedGame) return old.copy(result = ui.result, myId = me)
        val prev = old.game
        // The same game instance means the board has not changed.
        if (prev === game) return old.copy(result = ui.result, myId = me)
        // Any game snapshot ends the local waiting state of an invite.
        var s = old.copy(game = game, result = ui.result, myId = me, inviting = false)
        // New board: reset the per-round counters.
        val boardReset = prev == null || (prev.phase == GameState.Phase.OVER && game.phase != GameState.Phase.OVER)
        if (boardReset) {
            s = s.copy(
                bopCount = 0, dropCount = 0, claimCount = 0, claims = emptyList(),
                padSeq = 0, partnerPad = null, partnerPadRound = -1,
                didStart = false, quitByMe = false,
            )
        } else {
            // Same board: count a new bop or drop and whose turn it was.
            s = s.copy(
                bopCount = s.bopCount + if (prev != null && game.bops > prev.bops) 1 else 0,
                dropCount = s.dropCount + if (prev != null && game.drops > prev.drops) 1 else 0,
                bopBy = if (prev != null && game.bops > prev.bops) (prev.balloon?.toId ?: s.bopBy) else s.bopBy,
                dropBy = if (prev != null && game.drops > prev.drops) (prev.balloon?.toId ?: s.dropBy) else s.dropBy,
            )
        }

        // A board seen counting down or playing started on this screen, so its end is shown.
        if (s.isLive) s = s.copy(didStart = true)

        // SnackSnatch: claims on lanes not held before, numbered on from the running count.
        if (!boardReset && game.game == GameId.SNACKSNATCH) {
            val was = prev?.claimed ?: emptyMap()
            val lanes = game.snackLanes
            // Keys that do not parse as ints are skipped. With was {"0":a} and now {"0":a,"2":b},
            // only (2,b) is new.
            val newClaims = (game.claimed ?: emptyMap()).mapNotNull { (key, id) ->
                val i = key.toIntOrNull() ?: return@mapNotNull null
                if (was[key] != null) null else i to id
            }.sortedBy { it.first }
            if (newClaims.isNotEmpty()) {
                val flashed = newClaims.mapIndexed { n, (i, id) ->
                    SnackClaim(seq = s.claimCount + n + 1, index = i, lane = if (i in lanes.indices) lanes[i] else 0, by = id)
                }
                // Only the six most recent claims are kept for display.
                s = s.copy(claimCount = s.claimCount + flashed.size, claims = (s.claims + flashed).takeLast(6))
            }
        }

        // CopyCat: when the other player's copy advances `copied` mid-PLAYING
        // in the same round, flash the pad they tapped.
        if (!boardReset && game.game == GameId.COPYCAT && prev != null
            && game.phase == GameState.Phase.PLAYING) {
            val round = game.copycat?.round
            val copied = game.copycat?.copied ?: 0
            // The flash fires only on the other player's turn, within the same round, when copied
            // increases.
            if (round != null && prev.copycat?.round == round && game.copycat?.turnId != me
                && copied > (prev.copycat?.copied ?: 0)
            ) {
                // copied is a count, so the pad just copied is at index copied-1. For example,
                // when copied goes from 2 to 3, the flash shows copycatPads[2]. padSeq lets the
                // same pad flash twice in a row.
                val pad = game.copycatPads.getOrNull(copied - 1)
                if (pad != null) s = s.copy(padSeq = s.padSeq + 1, partnerPad = pad, partnerPadRound = round)
            }
        }

        // First snapshot that shows the round over: record the BalloonBop best and count declines.
        if (game.phase == GameState.Phase.OVER && prev?.phase != GameState.Phase.OVER) {
            val coupleId = coupleId()
            if (game.game == GameId.BALLOONBOP && game.reason == GameState.Reason.FINISHED && coupleId != null) {
                val prior = bests.best(coupleId)
                // The prior best is kept for the end screen before the store is raised. With a
                // prior best of 12 and 15 bops, previousBest is 12 and the stored best becomes 15.
                s = s.copy(previousBest = prior)
                if (game.bops > prior) bests.setBest(coupleId, game.bops)
            }
            // A round we neither started nor quit ended by a quit, or by the
            // other side's invite expiring: count it as declined.
            if (!s.didStart && !s.quitByMe &&
                (game.reason == GameState.Reason.QUIT ||
                    (game.reason == GameState.Reason.EXPIRED && game.invitedBy != me))
            ) {
                s = s.copy(declinedTick = s.declinedTick + 1)
            }
        }
        return s
    }

    fun invite(id: GameId): Boolean {
        if (!GamePlay.offers(id)) return false
        val cur = _state.value
        if (cur.invitedMe || cur.iInvited || cur.inviting || cur.isLive) return false
        val sent = store.invite(id)
        // The token is bumped even when sending fails, so that failure's note belongs to this
        // attempt.
        val token = ++inviteToken
        if (!sent) {
            // A failed send shows the timed-out note at once instead of waiting.
            scope.launch { flashTimedOut(token) }
            return false
        }
        _state.update { it.copy(inviting = true, didStart = true) }
        scope.launch {
            delay(INVITE_ANSWER_MS)
            // Nothing happens if a newer invite or reset has replaced the token, or if a snapshot
            // has already cleared inviting.
            if (inviteToken != token || !_state.value.inviting) return@launch
            // No answer in time: stop waiting and show the timed-out note.
            _state.update { it.copy(inviting = false) }
            flashTimedOut(token)
        }
        return true
    }

    // The note shows for NOTE_MS. It is cleared only while the token is unchanged; after that, a
    // newer invite or reset owns the note.
    private suspend fun flashTimedOut(token: Int) {
        if (inviteToken != token) return
        _state.update { it.copy(inviteTimedOut = true) }
        delay(NOTE_MS)
        if (inviteToken == token) _state.update { it.copy(inviteTimedOut = false) }
    }

    fun accept(): Boolean = store.accept()

    fun quit(): Boolean {
        // This is set before sending, so the OVER snapshot that the quit produces is not counted
        // as declined.
        _state.update { it.copy(quitByMe = true) }
        return store.quit()
    }

    fun bop(): Boolean {
        val me = myId() ?: return false
        val g = _state.value.game ?: return false
        // The bop is sent only when the balloon is heading to the local user and the server clock
        // is inside the bop window.
        if (g.phase != GameState.Phase.PLAYING || g.balloon?.toId != me || !g.isBopWindow(store.serverNowMs)) return false
        return store.bop()
    }

    fun tapLane(lane: Int): Boolean {
        myId() ?: return false
        val g = _state.value.game ?: return false
        // Only lanes 0 to 2 are accepted, and the lane also needs a snack in reach that has not
        // been claimed.
        if (g.game != GameId.SNACKSNATCH || g.phase != GameState.Phase.PLAYING || lane !in 0..2) return false
        val slot = g.snackInReach(lane, store.serverNowMs)
        if (slot == null || g.isClaimed(slot)) return false
        return store.tapLane(lane)
    }

    /// Sends a CopyCat pad tap when it's ours to play.
    fun tapPad(pad: CopycatPad): Boolean {
        val me = myId() ?: return false
        val g = _state.value.game ?: return false
        // Whether the tap is allowed depends on canTapPad, measured at server time.
        if (g.game != GameId.COPYCAT || !g.canTapPad(me, store.serverNowMs)) return false
        return store.tapPad(pad)
    }

    fun dismissEnd() {
        // The finished game object is remembered so that merge's identity check can ignore repeats
        // of it. The game is then removed from the screen.
        _state.value.game?.takeIf { it.phase == GameState.Phase.OVER }?.let { dismissedGame = it }
        _state.update { it.copy(game = it.game?.takeIf { g -> g.phase != GameState.Phase.OVER }, didStart = true) }
    }

    fun reset() {
        // Bumping the token makes any pending invite timer or note coroutine stop at its next
        // check.
        inviteToken++
        dismissedGame = null
        store.reset()
        _state.value = GameScreenState()
    }

    /**
     * Another couple is now open ([coupleId]): the old couple's game, timers and notes do not
     * carry over, so everything starts fresh.
     */
    fun onCouple(coupleId: String) {
        reset()
    }

    /// The composable-facing verbs.
    fun actions(): GameActions = GameActions(
        onInvite = { invite(it) },
        onAccept = { accept() },
        onQuit = { quit() },
        onBop = { bop() },
        onLane = { tapLane(it) },
        onPad = { tapPad(it) },
        onDismissEnd = { dismissEnd() },
    )

    // Both durations are in milliseconds and are passed to delay.
    companion object {
        /// How long an invite waits for an answer.
        const val INVITE_ANSWER_MS = 5_000L
        /// How long the timed-out note shows.
        const val NOTE_MS = 2400L
    }
}
