/*
 * Builds the closing scorecard for a game from GameScreenState: it derives the title, the leave or
 * quit reason, both players' scores, the best-score note and the glow reward. It then draws them
 * in one of three layouts chosen by game type: Snack Snatch, Copycat, or the Balloon Bop layout
 * used for every other game. The same derived strings feed both the visible text and one joined
 * content description, so a screen reader hears the card as a single summary. A one-time effect
 * announces the title and, for finished games, fires a confirm haptic. The button row is handed
 * the same state, env and actions through EndButtons.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.visit.confirmHaptic
import com.selmelio.core.model.GameCopy
import com.selmelio.core.model.GameEndTitle
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState
import kotlin.math.roundToInt

/** The closing scorecard shown when a game ends. */
@Composable
fun GameEndCard(
    partnerName: String,
    partnerId: String,
    state: GameScreenState,
    env: GameEnv,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    // Without a game nothing is drawn, so every later step can rely on game being non-null.
    val game = state.game ?: return
    val animationsOff = rememberAnimationsOff()
    val largeText = isLargeText()
    val view = LocalView.current
    val finished = game.reason == GameState.Reason.FINISHED
    // A player missing from the scores map counts as zero, so a partner who never scored still
    // shows 0.
    val myBops = game.scores[state.myId] ?: 0
    val theirBops = game.scores[partnerId] ?: 0
    val isSnack = game.game == GameId.SNACKSNATCH
    val isCopycat = game.game == GameId.COPYCAT
    // Copycat treats each point as one round, so rounds are the sum of both scores; for example, 3
    // and 2 give 5 rounds.
    val copycatRounds = myBops + theirBops
    val titleText =
        when (GameCopy.endTitle(game)) {
            GameEndTitle.FINISHED ->
                stringResource(
                    when {
                        isSnack -> R.string.game_snack_end_title
                        isCopycat -> R.string.game_copycat_end_title
                        else -> R.string.game_end_finished
                    },
                )
            GameEndTitle.EXPIRED -> stringResource(R.string.game_end_expired)
            GameEndTitle.OVER -> stringResource(R.string.game_end_over)
        }
    val reasonText =
        when (game.reason) {
            GameState.Reason.LEFT -> stringResource(R.string.game_end_left, partnerName)
            GameState.Reason.QUIT -> stringResource(R.string.game_end_quit, partnerName)
            else -> null
        }
    // A new best needs a finished Balloon Bop run whose total beats the stored best and is above
    // zero. With previousBest 12 and bops 13 it counts, but with previousBest 0 and bops 0 it does
    // not.
    val newBest = game.game == GameId.BALLOONBOP && finished &&
        game.bops > state.previousBest && game.bops > 0
    // The previous best is only shown when this run didn't beat it.
    val bestAnnouncement =
        if (!newBest && game.game == GameId.BALLOONBOP && finished && state.previousBest > 0) {
            stringResource(R.string.game_best, state.previousBest)
        } else {
            null
        }
    // Glow earned by this game, only when the result belongs to this game.
    val glowAmount =
        if (finished) (state.result?.takeIf { it.gameId == game.gameId }?.glowDelta ?: 0.0).roundToInt() else 0

    // This is computed for every game, but the description only uses it outside Snack Snatch and
    // Copycat.
    val bopsText = pluralStringResource(R.plurals.game_bops, game.bops, game.bops)
    val scoreText = stringResource(R.string.game_you_score, myBops, partnerName, theirBops)
    // Screen-reader summary of the whole card.
    val description =
        listOfNotNull(
            titleText,
            if (!isSnack && !isCopycat) {
                bopsText
            } else {
                null
            },
            if (isCopycat && finished) {
                pluralStringResource(
                    R.plurals.game_copycat_rounds_a11y,
                    copycatRounds,
                    copycatRounds,
                )
            } else {
                null
            },
            scoreText,
            if (isSnack && finished) {
                // Equal scores are checked first, so a tie is never announced as either player
                // leading.
                when {
                    myBops == theirBops -> stringResource(R.string.game_snack_tie_a11y)
                    myBops > theirBops -> stringResource(R.string.game_snack_me_top_a11y)
                    else -> stringResource(R.string.game_snack_partner_top_a11y, partnerName)
                }
            } else {
                null
            },
            if (newBest) {
                stringResource(R.string.game_new_best_a11y)
            } else {
                bestAnnouncement
            },
            if (glowAmount > 0) {
                pluralStringResource(R.plurals.game_glow_a11y, glowAmount, glowAmount)
            } else {
                null
            },
        ).joinToString(". ")

    // Keyed on Unit, the effect runs once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        view.announceForAccessibility(titleText)
        if (finished) view.performHapticFeedback(confirmHaptic())
    }

    // The joined description sits on the outer Box, so the whole card carries a single spoken
    // summary.
    Box(
        modifier = modifier.fillMaxWidth().sticker(Color(0xFFFFF4F8), 28.dp, 6.dp)
            .testTag("game_end_card")
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                text = titleText,
                style = SelmelioType.shout(34f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.rotate(-2f).semantics { heading() },
            )
            reasonText?.let {
                InkText(text = it, style = SelmelioType.hand(22f).copy(textAlign = TextAlign.Center))
            }
            // Snack Snatch shows score deltas only for a finished game. Copycat reuses the same
            // score layout with deltas always off and adds its rounds chip only when finished.
            if (isSnack) {
                SnackScores(
                    partnerName = partnerName,
                    myScore = myBops,
                    theirScore = theirBops,
                    showDelta = finished,
                    largeText = largeText,
                )
            } else if (isCopycat) {
                SnackScores(
                    partnerName = partnerName,
                    myScore = myBops,
                    theirScore = theirBops,
                    showDelta = false,
                    largeText = largeText,
                )
                if (finished) {
                    Chip(
                        text = pluralStringResource(R.plurals.game_copycat_rounds_a11y, copycatRounds, copycatRounds),
                        modifier = Modifier.rotate(3f).testTag("game_copycat_rounds"),
                        color = Color(0xFFFFD23F),
                    )
                }
            } else {
                // Balloon Bop: the shared run total, then each player's own count.
                Box(
                    modifier = Modifier.rotate(-4f).testTag("game_sticker_bops"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The large sticker shows the shared run total, not either player's share.
                    ScoreSticker(game.bops, Color(0xFFFFD23F), 110.dp, 34f, radius = 18.dp)
                    // The label is aligned to the bottom and pulled up 14dp, so it sits over the
                    // lower edge of the sticker.
                    Box(modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-14).dp)) {
                        CappedLabel(stringResource(R.string.game_bops_chip))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    ScoreColumn(
                        label = stringResource(R.string.game_you),
                        score = myBops,
                        bg = Color(0xFFFFD9E6),
                        tilt = 5f,
                        testTag = "game_sticker_me",
                    )
                    ScoreColumn(
                        label = partnerName,
                        score = theirBops,
                        bg = Color(0xFFC9F5DF),
                        tilt = -5f,
                        testTag = "game_sticker_partner",
                    )
                }
            }
            // These branches follow the same order as the spoken best phrase, so the screen and
            // the description always agree.
            if (newBest) {
                Chip(text = stringResource(R.string.game_new_best), color = Color(0xFFFFD23F))
            } else if (bestAnnouncement != null) {
                InkText(text = bestAnnouncement, style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center))
            }
            // The chip appears under the same glowAmount > 0 rule as the spoken glow line, so
            // nothing shows for zero or for another game's result.
            if (glowAmount > 0) {
                Chip(
                    text = pluralStringResource(R.plurals.game_glow_chip, glowAmount, glowAmount),
                    modifier = Modifier.testTag("game_glow_chip"),
                    color = Color(0xFFFFD9E6),
                )
            }
            // The buttons come last in the column, below every score and reward element.
            EndButtons(state = state, env = env, game = game, actions = actions, largeText = largeText)
        }
        // Confetti only for a game that actually finished.
        if (finished) GameConfetti(Modifier.matchParentSize(), animationsOff)
    }
}
