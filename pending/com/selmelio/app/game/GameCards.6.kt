/*
 * Shows a card for a partner's game invitation, visible while the state says the user is invited
 * or while a short declined note is showing. A change in the state's decline tick starts a timer
 * that swaps the card to the note, then hides it and calls back through the actions. Accept and
 * decline buttons pass straight to the actions. When animations are off, the card only fades;
 * otherwise it springs in. A screen reader hears an announcement when a real invitation appears.
 */
package com.selmelio.app.game

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import kotlinx.coroutines.delay

// ───────────────────────────── Invitation ─────────────────────────────

@Composable
fun GameInvitation(
    partner: String,
    state: GameScreenState,
    serverNow: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberAnimationsOff()
    val largeText = isLargeText()
    val view = LocalView.current

    // A decline shows the declined note for NOTE_MS, then clears it through the actions.
    var declined by remember { mutableStateOf(false) }
    // The effect below outlives many recompositions during its delay, so it reads the latest
    // actions through this holder instead of the one captured at launch, without restarting the
    // timer when actions change.
    val actionsNow by rememberUpdatedState(actions)
    // Keyed on the tick value, so each new tick cancels any running timer and starts a fresh one;
    // for example, a tick going from 1 to 2 mid-delay restarts the full NOTE_MS. A tick of 0 shows
    // nothing, so a fresh screen does not flash the note.
    LaunchedEffect(state.declinedTick) {
        if (state.declinedTick > 0) {
            declined = true
            delay(NOTE_MS)
            declined = false
            actionsNow.onClearDeclined()
        }
    }

    // The card stays up during the note even after invitedMe has turned false.
    val visible = state.invitedMe || declined
    val announce = stringResource(R.string.game_invite_announce, partner)

    // Announce only a genuine invitation, not the declined note.
    val announceTarget = visible && !declined
    // Keyed on the combined flag, so the announcement fires only when it turns true, not on every
    // recomposition.
    LaunchedEffect(announceTarget) {
        if (visible && !declined) view.announceForAccessibility(announce)
    }

    // The spring scale starts at 90% and is anchored at top centre, so the card grows downward
    // from its top edge.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduced) {
            fadeIn(tween(150))
        } else {
            fadeIn(spring(dampingRatio = 0.7f)) +
                scaleIn(
                    spring(dampingRatio = 0.7f),
                    initialScale = 0.9f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                )
        },
        exit = if (reduced) fadeOut(tween(150)) else fadeOut(tween(200)),
    ) {
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Space.s4, vertical = Space.s3),
        ) {
            // Merging lets a screen reader read the title and body text as one item.
            Row(
                Modifier.semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.s3),
            ) {
                Column(Modifier.weight(1f)) {
                    // Both strings are formatted with the partner name; the note replaces the
                    // title in the same slot.
                    SmText(
                        text = stringResource(
                            if (declined) R.string.game_declined else R.string.game_invite_title,
                            partner,
                        ),
                        style = descriptionStyle(largeText, SmType.title),
                        color = SmColors.Ink,
                    )
                    if (!declined) {
                        SmText(
                            text = stringResource(R.string.game_invite_body, state.mode.displayName),
                            style = descriptionStyle(largeText, SmType.mono),
                            color = SmColors.Ink2,
                        )
                    }
                }
                // The buttons are removed while the note shows, so a declined invitation cannot be
                // accepted or declined again.
                if (!declined) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Space.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PrimaryPill(
                            text = stringResource(R.string.game_accept),
                            onClick = actions.onAccept,
                        )
                        GhostButton(
                            label = stringResource(R.string.game_decline),
                            onClick = actions.onDecline,
                        )
                    }
                }
            }
        }
    }
}
