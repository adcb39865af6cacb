/*
 * Renders the couple's game card. It derives one display mode from connectivity and invite flags,
 * then shows a header with a daily-count chip, the game tiles, a crossfading body for that mode
 * and an optional note. Local state holds the picked game and a timed note flag. The pick only
 * changes while idle or away, and in the other modes the open game overrides it for the tile
 * highlight. A launched effect shows the expired note for NOTE_MS and then calls onClearDeclined,
 * and an outline pulses over the card while an invite waits.
 */
package com.selmelio.app.game

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GamePlay
import com.selmelio.core.model.GameState
import kotlinx.coroutines.delay

/**
 * Game entry point and playing card: a sticker frame holding the header with
 * today's-count chip, the game picker, the mode-dependent body and a note slot.
 *
 * @param serverNow server clock handed to the mode body.
 * @param initialPick locally selected game used while idle or away.
 */
@Composable
fun GamePlayCard(
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
    initialPick: GameId? = GamePlay.offered.first(),
) {
    val animationsOff = rememberAnimationsOff()
    val largeText = isLargeText()
    val name = couple.partner.name
    // True only during the timed window run by the effect below; the note list gives it first
    // priority.
    var expiredNote by remember { mutableStateOf(false) }
    var pick by remember { mutableStateOf(initialPick) }
    // Branch order sets priority, so connectivity beats invites. For example, a dropped socket
    // with invitedMe true yields RECONNECTING, and an absent partner only matters when nothing is
    // invited or live.
    val mode = when {
        !env.deviceOnline -> Mode.OFFLINE
        !env.socketLive -> Mode.RECONNECTING
        state.invitedMe -> Mode.INVITED_ME
        state.iInvited || state.inviting -> Mode.WAITING
        state.isLive -> Mode.GAME_ON
        !env.partnerOnline -> Mode.AWAY
        else -> Mode.IDLE
    }
    // Tile taps change pick only in these two modes; in every other mode the tiles still render
    // but ignore taps.
    val pickable = mode == Mode.IDLE || mode == Mode.AWAY
    // Outside idle/away the open game wins, as long as it is still offered.
    val shownGame =
        if (!pickable) state.game?.game?.takeIf { it in GamePlay.offered } ?: pick
        else pick
    val game = state.game
    // Only an invite this user sent that expired counts here; an expired invite from the partner
    // triggers no note.
    val expiredMine =
        game != null && game.reason == GameState.Reason.EXPIRED && game.invitedBy == state.myId
    // The effect reads actions through this holder, so the newest callback runs after the delay
    // without restarting the effect.
    val actionsNow by rememberUpdatedState(actions)
    // Keyed on the tick and the flag, so a new decline or a change in expiredMine restarts the
    // timer. The old coroutine is cancelled mid-delay, and its clear call never runs.
    LaunchedEffect(state.declinedTick, expiredMine) {
        if (state.declinedTick > 0 || expiredMine) {
            expiredNote = true
            delay(NOTE_MS)
            expiredNote = false
            actionsNow.onClearDeclined()
        }
    }
    // A null count is treated as zero. From 3 upward the chip shows a fixed string instead of the
    // count, so 2 shows the count text and 3 does not.
    val todayCount = couple.games ?: 0
    val chip =
        if (todayCount >= 3) stringResource(R.string.game_chip_fun)
        else stringResource(R.string.game_chip_today, todayCount)
    // Uses the same threshold as chip, but below 3 it picks a separate accessibility string, which
    // replaces the chip's own semantics below.
    val chipA11y =
        if (todayCount >= 3) stringResource(R.string.game_chip_fun)
        else stringResource(R.string.game_chip_today_a11y, todayCount)
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier
            .fillMaxWidth()
            .sticker(Color.White, 24.dp, 5.dp)
            .testTag("game_play_card"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val title: @Composable () -> Unit = {
                InkText(stringResource(R.string.game_card_title), SelmelioType.hand(22f))
            }
            val chipContent: @Composable () -> Unit = {
                InkText(
                    chip,
                    SelmelioType.hand(16f),
                    Modifier.clearAndSetSemantics { contentDescription = chipA11y },
                )
            }
            // Large text stacks the title over the chip; otherwise the title takes the leftover
            // width through weight and the chip sits at the end.
            if (largeText) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    title()
                    chipContent()
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) { title() }
                    chipContent()
                }
            }
            // Tiles sit side by side only with normal text and at least two offered games. With
            // one game or large text they stack, and the third argument is true only in the
            // stacked layout.
            if (!largeText && GamePlay.offered.size >= 2) {
                // IntrinsicSize.Max sizes the row to its tallest tile while weight splits the
                // width evenly.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (id in GamePlay.offered) {
                        GameTile(id, shownGame == id, false, animationsOff, Modifier.weight(1f)) {
                            if (pickable) pick = id
                        }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (id in GamePlay.offered) {
                        GameTile(id, shownGame == id, true, animationsOff) {
                            if (pickable) pick = id
                        }
                    }
                }
            }
            // Mode changes fade over 250 ms, or switch at once when animations are off. The body
            // gets pick rather than shownGame, so it sees the local selection even when the tiles
            // highlight the open game.
            Crossfade(
                targetState = mode,
                animationSpec = if (animationsOff) snap() else tween(250),
                label = "gameMode",
            ) {
                GameModeBody(it, name, state, largeText, serverNow, actions, pick)
            }
            // The timed expired note outranks the retry note, which outranks the away note; null
            // hides the note entirely.
            val note = when {
                expiredNote -> stringResource(R.string.game_expired_note)
                state.inviteTimedOut -> stringResource(R.string.game_retry_note)
                mode == Mode.AWAY -> stringResource(R.string.game_away_note)
                else -> null
            }
            if (note != null) {
                // A polite live region lets screen readers announce each new note without
                // interrupting.
                InkText(
                    note,
                    SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
                    Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        if (mode == Mode.INVITED_ME) {
            // Pulsing outline while an invite waits; steady when animations are off.
            val pulse =
                if (animationsOff) null
                else rememberInfiniteTransition(label = "gamePulse").animateFloat(
                    initialValue = 0.4f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
                    label = "pulse",
                )
            // matchParentSize lays the outline exactly over the card without changing its size.
            // Alpha swings between 0.4 and 1 over 700 ms each way, or stays at 1 with animations
            // off. The semantics are cleared so the outline stays decorative.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = pulse?.value ?: 1f }
                    .border(3.dp, Color(0xFFFFD23F), shape)
                    .clearAndSetSemantics { },
            )
        }
    }
}
