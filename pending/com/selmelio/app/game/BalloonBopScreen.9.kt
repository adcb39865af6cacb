/*
 * Draws the game's scoreboard row: the local player's score sticker on the left, the shared bop
 * count with its chip in the centre, and the partner's score sticker on the right. Scores are
 * looked up by each player's id in the game state. Each sticker's layer effect is computed inside
 * gameLayer from the frame state, the ago function, the last bop time and the off flag.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.Chip
import com.selmelio.app.R
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState

// Scoreboard: the bop count between the two players' score stickers.
@Composable
private fun Scoreboard(
    gameState: GameState,
    screenState: GameScreenState,
    couple: CoupleState,
    frame: State<Long>,
    ago: (Long) -> Double,
    bopAt: Long,
    off: Boolean
) {
    val myId = screenState.myId
    val partnerId = couple.partner.id
    // A player with no entry in the scores map is shown as 0, so the row still renders before
    // anyone has scored.
    val myScore = gameState.scores[myId] ?: 0
    val partnerScore = gameState.scores[partnerId] ?: 0
    // gameState.bops is passed twice: first to choose the plural form (1 picks the singular form
    // in English), then as the first format argument, followed by my score, the partner's name and
    // the partner's score.
    val a11y = pluralStringResource(
        R.plurals.game_scoreboard_a11y, gameState.bops, gameState.bops, myScore, couple.partner.name, partnerScore
    )
    // The whole row is read out as one description instead of its separate stickers
    val semanticsModifier = Modifier
        .fillMaxWidth()
        .clearAndSetSemantics {
            contentDescription = a11y
            // The test tag is set here because clearAndSetSemantics replaces the row's semantics,
            // so the tag would otherwise be lost.
            testTag = "game_scoreboard"
        }
    Row(
        modifier = semanticsModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // My score sticker
        Box(
            modifier = Modifier.gameLayer { myStickerLayer(frame, myId, screenState, ago, bopAt, off) }
                .testTag("game_sticker_me"),
            contentAlignment = Alignment.TopStart,
        ) {
            ScoreSticker(
                value = myScore,
                bg = Color(0xFFFFD9E6),
                side = 60.dp, cornerPx = 24f, modifier = Modifier.rotate(5f), fontSp = 14.dp,
            )
        }
        // Bops sticker with its chip
        Box(
            modifier = Modifier.padding(bottom = 8.dp)
                .gameLayer {
                    // The value is read and discarded so the layer block depends on the frame
                    // state, and a caller that observes snapshot reads runs it again for each new
                    // frame.
                    frame.value
                    scoreboardPop(screenState, ago, bopAt, off, null)
                }.testTag("game_sticker_bops"),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Box(Modifier.rotate(-4f), contentAlignment = Alignment.TopStart) {
                // The centre sticker is larger than the two side stickers (92dp against 60dp),
                // which marks the shared count as the main figure.
                ScoreSticker(
                    value = gameState.bops, bg = Color(0xFFFFD23F),
                    side = 92.dp, cornerPx = 34f, fontSp = 22.dp,
                )
            }
            // The chip is aligned to the bottom and moved down 8dp into the space left by the
            // outer box's bottom padding, so it overlaps the sticker's lower edge.
            Chip(text = stringResource(R.string.game_bops_chip), modifier = Modifier.offset(y = 8.dp))
        }
        // Partner score sticker
        Box(
            modifier = Modifier.gameLayer { partnerStickerLayer(frame, partnerId, screenState, ago, bopAt, off) }
                .testTag("game_sticker_partner"),
            contentAlignment = Alignment.TopStart,
        ) {
            // This rotation mirrors my sticker's 5 degrees, so the two side stickers tilt away
            // from each other.
            ScoreSticker(
                value = partnerScore,
                bg = Color(0xFFC9F5DF),
                side = 60.dp, cornerPx = 24f, modifier = Modifier.rotate(-5f), fontSp = 14.dp,
            )
        }
    }
}
