/*
 * Holds everything the game screen reads and derives from it whether a game is live, who sent a
 * pending invite, and whether to show the game screen. The derived flags read the nullable game
 * snapshot together with myId, so a null game makes every one of them false.
 */
package com.selmelio.app.game

import com.selmelio.core.GameResult
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GamePlay
import com.selmelio.core.model.GameState
import com.selmelio.core.model.GameState.Phase
import com.selmelio.core.model.GameState.Reason

/**
 * The UI-relevant game state.
 */
data class GameScreenState(
    val game: GameState? = null,
    /** My local result. */
    val result: GameResult? = null,
    val myId: String = "",
    val inviting: Boolean = false,
    /** My invite went unanswered. */
    val inviteTimedOut: Boolean = false,
    val previousBest: Int = 0,
    val bopCount: Int = 0,
    val dropCount: Int = 0,
    val bopBy: String? = null,
    val dropBy: String? = null,
    /** How many snacks I've claimed. */
    val claimCount: Int = 0,
    /** The snacks I've claimed. */
    val claims: List<SnackClaim> = emptyList(),
    val padSeq: Int = 0,
    val partnerPad: CopycatPad? = null,
    /**
     * The round that a [partnerPad] tap belongs to (-1 when none).
     */
    val partnerPadRound: Int = -1,
    /**
     * Cancellation pulse.
     */
    val declinedTick: Int = 0,

    // Screen bookkeeping.
    internal val endDismissed: Boolean = false,
    internal val quitByMe: Boolean = false,
    internal val didStart: Boolean = false,
) {
    /** True if this couple is offered the current game. */
    val offered: Boolean
        get() = GamePlay.offers(game?.game)

    /**
     * Counts only the countdown and playing phases; a null game gives false because null never
     * equals a phase.
     */
    val isLive: Boolean
        get() = game?.phase == Phase.COUNTDOWN || game?.phase == Phase.PLAYING

    /**
     * Needs an invite from someone other than myId and an offered game, so my own outgoing invite
     * never counts here.
     */
    val invitedMe: Boolean
        get() =
            game?.phase == Phase.INVITED && game.invitedBy != myId &&
                    offered

    /**
     * The offer check is absent here, so my invite counts even when the game is not offered.
     */
    val iInvited: Boolean
        get() =
            game?.phase == Phase.INVITED && game?.invitedBy == myId

    /** Present the game screen for offered games that are live or just ended. */
    val showsGameScreen: Boolean
        get() {
            val g = game ?: return false
            if (!offered) return false
            // A finished game stays on screen only if this screen saw it start, the end was not
            // dismissed, and it did not end by my own quit.
            return isLive || (
                    g.phase == Phase.OVER &&
                            didStart && !endDismissed && !(g.reason == Reason.QUIT && quitByMe)
                    )
        }
}
