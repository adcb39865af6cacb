/*
 * Draws one scoreboard entry: a pet on a canvas, a score sticker and a name chip in a centred
 * column. The sticker and pet are built as local composable lambdas so both layouts reuse the same
 * content. The sticker's layer transform is a remembered lambda handed to gameLayer, and `stacked`
 * picks between a vertical stack and the sticker overlaid on the pet.
 */
package com.selmelio.app.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.Chip
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet

// Members used here, declared elsewhere in this file:
//   private fun scoreboardPop(screen: GameScreenState, scoreState: State<Long>, cheering: Boolean, marks: SnapshotStateMap<Int, Long>, who: String): GameTransform
//   private fun scoreboardLambda0(state: State<Double>): Double

// Scoreboard player entry: the pet drawn on a canvas, a tagged score sticker and a name chip.
@Composable
private fun ScoreboardPlayer(
    scoreState: State<Long>,
    screen: GameScreenState,
    marks: SnapshotStateMap<Int, Long>,
    cheering: Boolean,
    unit: Float,
    petSize: Int,
    bob: State<Double>,
    stacked: Boolean,
    look: PetLook,
    who: String,
    name: String,
    score: Int,
    fill: Color,
    tilt: Float,
    flipped: Boolean,
    tag: String,
    modifier: Modifier,
) {
    // The transform lambda is remembered on scoreState, screen, marks, cheering and who, so a new
    // lambda is made only when one of those keys changes.
    val sticker: @Composable (Modifier) -> Unit = { m ->
        val transform = remember(scoreState, screen, marks, cheering, who) {
            {
                // The score value is read and discarded, so the read is recorded wherever the
                // transform runs.
                scoreState.value
                scoreboardPop(screen, scoreState, cheering, marks, who)
            }
        }
        Box(m.gameLayer(transform = transform).testTag(tag)) {
            ScoreSticker(score, fill, unit.dp, 24f, Modifier.rotate(tilt), 14.dp)
        }
    }
    // The canvas is petSize dp square, and the pet is drawn with the value scoreboardLambda0 takes
    // from bob.
    val pet: @Composable () -> Unit = {
        Canvas(Modifier.size(petSize.dp)) {
            drawPet(look, scoreboardLambda0(bob), cheering = cheering)
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // When stacked, the column holds the pet, then the sticker, then the chip, 2dp apart.
        if (stacked) {
            pet()
            sticker(Modifier)
        } else {
            // The side padding is 0.4 × unit dp, so unit 10 gives 4dp.
            Box(Modifier.padding(horizontal = (0.4f * unit).dp)) {
                // The pet is placed first, so the sticker draws on top of it; with petSize 50 the
                // sticker shifts 30dp right, or 30dp left when flipped, and 8dp down.
                pet()
                // The sticker sits scaled down at the pet's bottom corner, on the side it faces.
                sticker(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(((if (flipped) -petSize else petSize) * 0.6f).dp, 8.dp)
                        .graphicsLayer {
                            // The graphicsLayer scale shrinks only the drawing; the sticker keeps
                            // its full size in layout.
                            scaleX = 0.8f
                            scaleY = 0.8f
                        },
                )
            }
        }
        // The chip is capped at 140dp wide when stacked and at 120dp beside the overlay.
        Chip(name, Modifier.widthIn(max = if (stacked) 140.dp else 120.dp), fill)
    }
}
