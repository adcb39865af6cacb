/*
 * Builds the game screen's top bar: a quit button, a tilted game card and a clock chip counting
 * down to the game's end in server time. GameTopBar places the pieces in a row, and GameClockChip
 * works out the remaining seconds each time it composes.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState

// Top bar of the game: quit button on the left, the game's card in the
// middle and the clock chip on the right.
@Composable
fun GameTopBar(
    id: GameId,
    game: GameState,
    counting: Boolean,
    serverNow: () -> Double,
    onQuit: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuitButton(onQuit)
        // This spacer and the one after the card share the leftover width equally, putting the
        // card midway between the quit button and the clock slot.
        Spacer(Modifier.weight(1f))
        // Keyed on id, so the card is only rebuilt when the game changes.
        val card = remember(id) { GameArt.card(id) }
        GameArtCanvas(card, Modifier.size(34.dp).rotate(-4f))
        Spacer(Modifier.weight(1f))
        GameClockChip(game, counting, serverNow)
    }
}

// The clock slot. While counting, or before an end time is known, it holds
// a 60dp gap instead of the clock.
@Composable
fun GameClockChip(game: GameState, counting: Boolean, serverNow: () -> Double) {
    if (counting || game.endsAt == null) {
        androidx.compose.foundation.layout.Spacer(Modifier.width(60.dp))
        return
    }
    rememberSecondTick()
    // serverNow is called here, so each recomposition reads a fresh time.
    val secondsLeft = game.secondsLeft(game.endsAt, serverNow())
    // Splits the seconds into minutes and seconds for screen readers; for example, 125 gives 2 and
    // 5.
    val just = stringResource(
        R.string.game_time_left_a11y,
        secondsLeft / 60, secondsLeft % 60,
    )
    // The chip shows the gameClock text, while the semantics give screen readers the spelled-out
    // time instead.
    Chip(gameClock(secondsLeft), Modifier.semantics { contentDescription = just })
}
