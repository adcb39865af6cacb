/*
 * Builds the game's top bar as one row: the quit button at the start, a group of three heart
 * slots, and the clock chip at the end. Two equal-weight spacers keep the hearts between the other
 * two. The hearts read the lives left and the drop count from the game state. They are exposed to
 * accessibility as one merged description.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.GameState

// Top bar of the game: the quit button, the hearts left, and the clock chip.
@Composable
private fun TopBar(
    game: GameState,
    state: GameScreenState,
    counting: Boolean,
    serverNow: () -> Double,
    onQuit: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuitButton(onQuit = onQuit)
        Spacer(Modifier.weight(1f))
        // The count picks the plural form and also fills the number into the text, so 1 life left
        // reads with the singular form.
        val sem = pluralStringResource(
            R.plurals.game_hearts_left, game.livesLeft, game.livesLeft,
        )
        Row(
            modifier = Modifier
                .semantics(mergeDescendants = true) {
                    // Merging descendants lets a screen reader announce one sentence instead of
                    // three separate images.
                    contentDescription = sem
                }
                .testTag("game_hearts"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val animOff = rememberAnimationsOff()
            // There are always three slots, and slot i is filled when i is less than livesLeft.
            // For example, with livesLeft 2 and drops 1, slots 0 and 1 are full and slot 2 is the
            // knocked one.
            for (i in 0 until 3) {
                // The heart just lost is drawn slightly enlarged, unless animations are off.
                val knocked = i == game.livesLeft && game.drops > 0 && !animOff
                // The key is the filled flag, so the art is rebuilt only when a slot flips between
                // full and empty.
                val art = remember(i < game.livesLeft) { GameArt.lifeHeart(i < game.livesLeft) }
                GameArtCanvas(
                    art = art,
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer {
                            // Scaling in the graphics layer changes only drawing, so the 24dp slot
                            // and its neighbours do not move.
                            scaleX = if (knocked) 1.10f else 1f
                            scaleY = if (knocked) 1.10f else 1f
                        },
                )
            }
        }
        // This matches the weight of the first spacer, so the leftover width is split evenly on
        // both sides of the hearts.
        Spacer(Modifier.weight(1f))
        GameClockChip(game, counting, serverNow)
    }
}
