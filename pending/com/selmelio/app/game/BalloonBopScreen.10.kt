/*
 * Lays out the balloon game court and provides a helper that scales the scoreboard pop. Court
 * computes both pets' looks once per relevant change and derives a turn label that is re-checked
 * on every frame. It merges the bop count, hearts left and that label into a single accessibility
 * node, then hands drawing to courtContent inside a BoxWithConstraints. scoreboardPop turns the
 * time since a tick into one uniform scale.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState
import com.selmelio.core.rules.displayMood
import java.time.Instant

// Pops a scoreboard entry only when the last bop was made by [popFor] (or when no owner is given).
private fun scoreboardPop(
    state: GameScreenState,
    secondsSince: (Long) -> Double,
    tick: Long,
    off: Boolean,
    popFor: String?,
): GameTransform {
    // If popFor is set and someone else made the last bop, popScale gets null instead of the
    // elapsed seconds.
    val s = popScale(if (popFor != null && state.bopBy != popFor) null else secondsSince(tick), off)
    // The same value on both axes keeps the pop uniform.
    return GameTransform(scaleX = s, scaleY = s)
}

/** The court: both pets, the bobbing balloon, and the contextual status line. */
@Composable
private fun Court(
    couple: CoupleState,
    game: GameState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    frame: State<Long>,
    counting: Boolean,
    off: Boolean,
    bopAt: Long,
    dropAt: Long,
    modifier: Modifier,
) {
    val myId = state.myId
    val partnerId = couple.partner.id
    val bob = rememberBobClock(off)
    // Remembered without keys, so moods are judged against the instant of first composition rather
    // than the current time.
    val now = remember { Instant.now() }
    // The pets show their live display mood.
    val myLook = remember(couple.myPet, couple.partner.status) {
        // Only my pet's mood takes the partner's status into account, which is why that status is
        // a key here.
        look(couple.myPet, displayMood(couple.myPet, now, couple.partner.status))
    }
    // Keyed only on their pet, so sync sparkles stay on for every new look.
    val theirLook = remember(couple.theirPet) {
        look(couple.theirPet, displayMood(couple.theirPet, now))
            .copy(showSyncSparkles = true)
    }
    val getReady = stringResource(R.string.game_get_ready)
    val nowLabel = stringResource(R.string.game_now)
    val yourTurn = stringResource(R.string.game_your_turn)
    val theirTurn = stringResource(R.string.game_partner_turn, couple.partner.name)
    // Reading frame.value re-evaluates the label every frame, but recomposition happens only when
    // the resulting string changes.
    val label by remember(game, myId) {
        derivedStateOf {
            frame.value // frame-synced updates so "Now!" flips the instant the window opens
            val balloon = game.balloon
            when {
                balloon == null -> getReady
                balloon.toId == myId ->
                    if (game.isBopWindow(serverNow())) nowLabel
                    else yourTurn
                else -> theirTurn
            }
        }
    }
    // The count is passed twice: once to pick the plural form and once as the format argument.
    val bopCount = pluralStringResource(R.plurals.game_bops, game.bops, game.bops)
    val heartCount = pluralStringResource(R.plurals.game_hearts_left, game.livesLeft, game.livesLeft)
    val courtDesc = stringResource(R.string.game_balloon_bop)
    val view = LocalView.current

    // The court is at least 220dp tall and fills the width.
    val courtMod = modifier
        .fillMaxWidth()
        .heightIn(min = 220.dp)
    BoxWithConstraints(
        modifier = courtMod.clearAndSetSemantics {
            contentDescription = courtDesc
            // Reads as the bop count, then hearts left, then the current turn label, separated by
            // ", ".
            stateDescription = listOf(bopCount, heartCount, label).joinToString(", ")
            testTag = "game_court"
        },
    ) {
        // Passing the BoxWithConstraints scope as this lets courtContent read the court's measured
        // constraints.
        courtContent(
            game, myId, partnerId, myLook, theirLook, frame, state, bopAt, off,
            bob, couple, dropAt, serverNow, counting, view, env, this,
        )
    }
}
