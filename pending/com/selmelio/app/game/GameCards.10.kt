/*
 * Private composables that draw the end-of-game score area: a large per-player score sticker with
 * a name chip and an optional top-score chip, a smaller score column, and the end buttons.
 * EndButtons delegates the buttons themselves to endButtonsContent and chooses only whether they
 * stack vertically or share a row.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.Chip
import com.selmelio.core.model.GameState

/* ---- Scores ---- */

@Composable
private fun SnackScoresPlayer(
    flipped: Boolean, topLabel: String, label: String, score: Int,
    fill: Color, tilt: Float, tag: String, isTop: Boolean,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The top-score chip shows only when isTop is set; normally it sits above the sticker,
        // tilted -4°, and when flipped it moves below the name chip and is drawn with flipped =
        // true.
        if (isTop && !flipped) {
            Chip(
                topLabel,
                Modifier
                    .padding(bottom = 6.dp)
                    .rotate(-4f),
                fill = Color(0xFFFFD23F),
            )
        }
        // Tilt and test tag go on the sticker only, so tests locate the score itself rather than
        // the whole column.
        ScoreSticker(score, fill, size = 76.dp, fontSize = 28f,
            modifier = Modifier.rotate(tilt).testTag(tag))
        Chip(label, Modifier.widthIn(max = 120.dp), fill = fill)
        if (isTop && flipped) {
            Chip(
                topLabel,
                Modifier.padding(top = 4.dp).widthIn(max = 240.dp),
                fill = Color(0xFFFFD23F),
                flipped = true,
            )
        }
    }
}

@Composable
private fun ScoreColumn(label: String, score: Int, fill: Color, tilt: Float, tag: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScoreSticker(score, fill, size = 56.dp, fontSize = 24f,
            modifier = Modifier.rotate(tilt).testTag(tag))
        Chip(label, Modifier.widthIn(max = 110.dp), fill = fill)
    }
}

/* ---- End-of-game buttons ---- */

@Composable
private fun EndButtons(
    state: GameScreenState,
    env: GameEnv,
    game: GameState,
    actions: GameActions,
    large: Boolean,
) {
    // Both layouts emit the same content and differ only in the modifier passed to
    // endButtonsContent.
    val content: @Composable (Modifier) -> Unit = { btnModifier ->
        endButtonsContent(
            state = state, actions = actions, game = game, env = env, modifier = btnModifier
        )
    }
    if (large) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Large layout stacks the content start-aligned with an unmodified Modifier.
            content(Modifier)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight comes from RowScope, so it is built inside the Row; weight(1f) gives the
            // modifier an equal claim on the row's width.
            content(Modifier.weight(1f))
        }
    }
}
