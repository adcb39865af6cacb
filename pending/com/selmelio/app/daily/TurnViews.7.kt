/*
 * Renders a day's turn: the user's own entry tile next to the partner's tile, with the partner's
 * tile faded, scaled and rotated in by an externally driven animation. turnRevealContent picks a
 * side-by-side Row or a stacked Column, and the same tile lambdas fill either one. TurnCard shows
 * nothing unless a couple exists and turnCardShown allows it, and then hands the partner's name to
 * TurnCardView.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.core.TurnUi
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnEntry
import com.selmelio.core.model.TurnFormat

@Composable
private fun BoxWithConstraintsScope.turnRevealContent(
    format: TurnFormat,
    day: TurnDay,
    animatable: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    name: String?,
) {
    // Tiles are lambdas taking a Modifier so one definition serves both layouts: weight in the
    // Row, full width in the Column. Each tile emits nothing when its entry is null.
    val mineTile: @Composable (Modifier) -> Unit = { modifier ->
        day.mine?.let {
            TurnEntryTile(
                name = null,
                entry = it,
                format = format,
                mine = true,
                modifier = modifier,
                tag = "turn-tile-mine",
            )
        }
    }
    val theirsTile: @Composable (Modifier) -> Unit = { modifier ->
        day.theirs?.let {
            // Keyed on animatable and reduceMotion, so the layer block is rebuilt only when those
            // change. Reading animatable.value inside the layer block keeps animation frames from
            // recomposing the tile.
            val revealTransformation =
                remember<GraphicsLayerScope.() -> Unit>(
                    animatable,
                    reduceMotion,
                ) {
                    {
                        val reveal = animatable.value
                        // Only alpha is clamped to 0..1, so an overshooting value still gives a
                        // valid opacity while scale and rotation follow it unclamped.
                        alpha = reveal.coerceIn(0f, 1f)
                        if (!reduceMotion) {
                            // At reveal 0 the tile is at scale 0.6 and rotated 10°, at 0.5 it is
                            // at 0.8 and 5°, and at 1 it is at full size and upright.
                            val scale = 0.6f + 0.4f * reveal
                            scaleX = scale
                            scaleY = scale
                            rotationZ = (1f - reveal) * 10f
                        }
                    }
                }
            Box(
                modifier = modifier
                    .testTag("turn-reveal-theirs")
                    .graphicsLayer(revealTransformation),
                contentAlignment = Alignment.TopStart,
            ) {
                TurnEntryTile(
                    name = name,
                    entry = it,
                    format = format,
                    mine = false,
                    modifier = Modifier.fillMaxWidth(),
                    tag = "turn-tile-theirs",
                )
            }
        }
    }

    // Only WORD format counts here; a word of 11 characters from either side forces the stacked
    // layout.
    val wordsTooLong =
        format == TurnFormat.WORD &&
            listOfNotNull(day.mine?.word, day.theirs?.word).any { it.length > 10 }

    // Any one of large text, an overlong word or less than 240dp of width switches to stacking.
    val stack = isBigText() || wordsTooLong || maxWidth < 240.dp
    if (stack) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            mineTile(Modifier.fillMaxWidth())
            theirsTile(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give each tile half the width left after the 10dp gap.
            mineTile(Modifier.weight(1f))
            theirsTile(Modifier.weight(1f))
        }
    }
}

@Composable
fun TurnCard(
    couple: CoupleState?,
    partnerBond: Boolean,
    ui: TurnUi,
    actions: TurnCardActions,
    modifier: Modifier = Modifier,
    announce: ((String) -> Unit)? = null,
) {
    // Emits no UI when there is no couple or the card should not be shown.
    if (couple == null || !turnCardShown(couple, partnerBond, ui)) return
    TurnCardView(
        partnerName = couple.partner.name,
        ui = ui,
        actions = actions,
        modifier = modifier,
        announce = announce,
    )
}
