/*
 * Shows the two players' snack scores, with an optional tie chip between the score cards.
 * SnackScores works out the win and tie flags, but only once the game is finished. It then lays
 * out your card and your partner's card either stacked in a column or side by side in a row.
 * CappedLabel lets its text follow the user's font size only up to a limit.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import kotlin.math.min

// Caps the font scale at 1.3 so the label keeps fitting its card.
@Composable
private fun CappedLabel(text: String) {
    // A new Density keeps the pixel density and swaps in the clamped font scale, so a system scale
    // of 2.0 becomes 1.3 while 0.85 stays 0.85; only content inside the provider sees it.
    val d = LocalDensity.current
    val raw = d.fontScale
    val density = Density(d.density, min(raw, 1.3f))
    CompositionLocalProvider(LocalDensity provides density) {
        InkText(
            text,
            style = SelmelioType.body(12f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
}

@Composable
private fun SnackScores(
    partnerName: String,
    myScore: Int,
    theirScore: Int,
    finished: Boolean,
    large: Boolean,
) {
    // All three flags stay false until finished, so an in-progress score shows no winner or tie;
    // at most one of them can be true.
    val tie = finished && myScore == theirScore
    val youWon = finished && myScore > theirScore
    val theyWon = finished && theirScore > myScore
    // The strings are resolved once here and handed to both player calls.
    val topSnacker = stringResource(R.string.game_top_snacker)
    val tieLabel = stringResource(R.string.game_tie_chip)
    val you = stringResource(R.string.game_you)
    if (large) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Your own card always comes first; the partner call differs only in name, score,
            // colour, angle, sticker key and win flag.
            SnackScoresPlayer(large, topSnacker, you, myScore, Color(0xFFFFD9E6), 5f, "game_sticker_me", youWon, Modifier)
            if (tie) Chip(tieLabel, Modifier.rotate(4f), Color(0xFFFFD23F))
            SnackScoresPlayer(large, topSnacker, partnerName, theirScore, Color(0xFFC9F5DF), -5f, "game_sticker_partner", theyWon, Modifier)
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // weight with fill = false lets each card share the row's width without being
            // stretched to fill its share.
            SnackScoresPlayer(false, topSnacker, you, myScore, Color(0xFFFFD9E6), 5f, "game_sticker_me", youWon, Modifier.weight(1f, fill = false))
            // The bottom padding lifts the chip above the row's bottom edge; the column layout
            // needs no such offset.
            if (tie) Chip(tieLabel, Modifier.rotate(4f).padding(bottom = 30.dp), Color(0xFFFFD23F))
            SnackScoresPlayer(false, topSnacker, partnerName, theirScore, Color(0xFFC9F5DF), -5f, "game_sticker_partner", theyWon, Modifier.weight(1f, fill = false))
        }
    }
}
