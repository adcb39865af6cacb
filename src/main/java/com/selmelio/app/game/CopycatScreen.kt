/*
 * Draws one Copycat round: the top bar, a turn note, and four pads in a 2×2 grid. Whose turn it
 * is comes from GameState.copycatTurn at server time, re-read on every frame. While the sequence
 * is shown, the pad on display lights up; when the partner copies a pad, that pad flashes for a
 * moment; on my turn, tapping a pad sends it and buzzes when the tap was taken. The end overlay
 * and the quit prompt come from EndAndQuit, as in the other games.
 */
package com.selmelio.app.game

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState

/** How long a partner's copied pad stays lit, in frame ms. */
private const val FLASH_MS = 450L

@Composable
fun CopycatScreen(
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    val game = state.game ?: return
    val off = rememberAnimationsOff()
    val over = game.phase == GameState.Phase.OVER
    val counting = game.phase == GameState.Phase.COUNTDOWN
    val frame = rememberFrameMillis(!over)
    val view = LocalView.current
    var confirmingQuit by remember { mutableStateOf(false) }
    BackHandler { if (over) actions.onDismissEnd() else confirmingQuit = true }

    // Whose turn and which pad is on show, re-read each frame; readers recompose only on change.
    val turn by remember(game, state.myId) {
        derivedStateOf { frame.value; game.copycatTurn(state.myId, serverNow()) }
    }
    val shown by remember(game) {
        derivedStateOf { frame.value; game.copycatShownPad(serverNow())?.second }
    }
    // Each partner copy (padSeq) lights its pad for FLASH_MS, within the same round only.
    var flash by remember { mutableStateOf<Flash?>(null) }
    LaunchedEffect(state.padSeq) {
        val pad = state.partnerPad
        if (state.padSeq > 0 && pad != null && state.partnerPadRound == game.copycat?.round) {
            flash = Flash(pad, frame.value)
        }
    }
    val flashing by remember {
        derivedStateOf { flash?.takeIf { frame.value - it.at < FLASH_MS }?.pad }
    }
    val showAnnounce = stringResource(R.string.game_copycat_show_announce)
    LaunchedEffect(turn) { if (turn == CopycatTurn.SHOW) view.announceForAccessibility(showAnnounce) }

    val note = when (turn) {
        CopycatTurn.COUNTDOWN -> stringResource(R.string.game_get_ready_dots)
        CopycatTurn.SHOW -> stringResource(R.string.game_copycat_watch)
        CopycatTurn.MINE -> stringResource(R.string.game_copycat_copy_note)
        CopycatTurn.THEIRS -> stringResource(R.string.game_copycat_partner_copying, couple.partner.name)
        CopycatTurn.OVER -> " "
    }
    val rounds = game.copycat?.round ?: 0

    GameScreenFrame(modifier = modifier) {
        Gingham(base = Color(0xFFE9E4FF), stripe = Color(0xFF2F4BFF).copy(alpha = 0.10f))
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GameTopBar(GameId.COPYCAT, game, counting, serverNow) { confirmingQuit = true }
            InkText(
                pluralStringResource(R.plurals.game_copycat_rounds_a11y, rounds, rounds),
                SelmelioType.body(14f),
            )
            ComposableSingletonsCopycatScreen.lambda1316172602(note)
            // Two rows of two pads, in CopycatPad order.
            for (row in CopycatPad.entries.chunked(2)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (pad in row) {
                        val lit = pad == shown || pad == flashing
                        CopycatPadButton(
                            pad = pad,
                            lit = lit,
                            enabled = turn == CopycatTurn.MINE && env.socketLive,
                            modifier = Modifier.weight(1f),
                        ) {
                            if (actions.onPad(pad)) view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                        }
                    }
                }
            }
            if (!env.socketLive && !over) InkText(stringResource(R.string.game_reconnecting), SelmelioType.body(14f))
        }
        EndAndQuit(
            over = over,
            confirmingQuit = confirmingQuit,
            setConfirmingQuit = { confirmingQuit = it },
            couple = couple,
            state = state,
            env = env,
            actions = actions,
            off = off,
        )
    }
}

/** One pad: its art, lit or not, labelled with its gesture for screen readers. */
@Composable
private fun CopycatPadButton(
    pad: CopycatPad,
    lit: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val label = stringResource(
        when (pad) {
            CopycatPad.POKE -> R.string.game_pad_poke
            CopycatPad.SMOOCH -> R.string.game_pad_smooch
            CopycatPad.PAT -> R.string.game_pad_pat
            CopycatPad.WAVE -> R.string.game_pad_wave
        },
    )
    val litLabel = stringResource(R.string.game_pad_lit)
    val hint = stringResource(R.string.game_pad_hint)
    val art = remember(pad, lit) { GameArt.pad(pad, lit) }
    GameArtCanvas(
        art,
        modifier
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = hint, onClick = onTap)
            .semantics {
                contentDescription = label
                if (lit) stateDescription = litLabel
            }
            .testTag("game_pad_${pad.raw}"),
    )
}
