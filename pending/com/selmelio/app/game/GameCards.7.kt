/*
 * Renders a game invitation card naming partnerName, in one of two states. An open invite shows a
 * countdown and accept and "not now" buttons. A declined invite shows only a notice, with no timer
 * and no buttons. The declined flag and the game held by the stage drive every branch, while
 * footSpread only picks the layout: timer and buttons stacked, or placed in a row. Accepting plays
 * confirm haptic feedback before calling actions.onAccept, and "not now" calls actions.onQuit
 * directly.
 */
package com.selmelio.app.game

import android.view.View
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import com.selmelio.app.visit.confirmHaptic
import com.selmelio.core.model.GameId

@Composable
private fun AnimatedVisibilityScope.gameInvitationContent(stage: GameScreenState, partnerName: String, declined: MutableState<Boolean>, nowSeconds: () -> Double, footSpread: Boolean, view: View, actions: GameActions) {
    val game = stage.game
    val gameId = game?.game
    // The whole-card description is resolved before the Column so its semantics modifier can use
    // it. SNACK and COPYCAT get their own wording, and any other id, or a null game, falls back to
    // the generic string formatted with partnerName.
    val description = if (declined.value) stringResource(R.string.game_invite_declined_a11y)
    else stringResource(
        when (gameId) {
            GameId.SNACK -> R.string.game_invite_a11y_snack
            GameId.COPYCAT -> R.string.game_invite_a11y_copycat
            else -> R.string.game_invite_a11y
        },
        partnerName,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sticker(
                background = Color(0xFFFFF4C8),
                cornerRadius = 24.dp,
                borderWidth = 5.dp,
            )
            .padding(12.dp)
            .testTag("game_invitation")
            .semantics { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both conditions are needed for the timer. With a null game the buttons still show but
        // the timer is hidden. Because every later game!! is guarded by active, those calls only
        // run when game is non-null.
        val active = !declined.value && game != null
        // When inactive, secLeft falls back to 0 and the label is built anyway. It is never
        // displayed in that case, because both TimerChip calls also require active.
        val secLeft = if (active) game!!.secondsLeft(game.expiresAt, nowSeconds()) else 0
        val secLabel = stringResource(R.string.game_seconds_left, secLeft)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.height(52.dp), contentAlignment = Alignment.Center) {
                WaitingBalloon(size = 44.dp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                InkText(
                    text = if (declined.value) stringResource(R.string.game_invite_declined)
                           else stringResource(R.string.game_invite_title, partnerName),
                    style = SelmelioType.body(17f, FontWeight.Black),
                )
                // The hand-lettered subtitle follows the same per-game choice as the description,
                // with the generic string for other or missing ids.
                if (!declined.value) {
                    val handRes = when (gameId) {
                        GameId.SNACK -> R.string.game_invite_hand_snack
                        GameId.COPYCAT -> R.string.game_invite_hand_copycat
                        else -> R.string.game_invite_hand
                    }
                    InkText(
                        text = stringResource(handRes),
                        style = SelmelioType.hand(20f),
                    )
                }
                // With footSpread the timer sits under the text, otherwise at the end of the row.
                if (active && footSpread) {
                    Spacer(Modifier.height(6.dp))
                    TimerChip(game!!.expiresAt, game, nowSeconds, Modifier.semantics { contentDescription = secLabel })
                }
            }
            // This is the counterpart of the footSpread branch above, so when active exactly one
            // TimerChip is composed.
            if (active && !footSpread) {
                TimerChip(game!!.expiresAt, game, nowSeconds, Modifier.semantics { contentDescription = secLabel })
            }
        }
        if (!declined.value) {
            val acceptLabel = stringResource(R.string.game_lets_go)
            val notNowLabel = stringResource(R.string.game_not_now)
            // The button pair is written once as a lambda that takes a modifier, so the same pair
            // can be placed in either a Column or a Row. Only the accept PillButton receives that
            // modifier, and SoftButton keeps its own size.
            val actionButtons: @Composable (Modifier) -> Unit = { weightedModifier ->
                PillButton(text = acceptLabel, onClick = {
                    view.performHapticFeedback(confirmHaptic())
                    actions.onAccept()
                }, modifier = weightedModifier, height = 46.dp)
                SoftButton(text = notNowLabel, onClick = actions.onQuit)
            }
            // In the stacked layout the accept button gets a bare Modifier. A weight inside a
            // Column would share out height rather than width.
            if (footSpread) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    actionButtons(Modifier)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Here weight(1f) is called in RowScope, so the accept button fills whatever
                    // width the "not now" button leaves.
                    actionButtons(Modifier.weight(1f))
                }
            }
        }
    }
}
