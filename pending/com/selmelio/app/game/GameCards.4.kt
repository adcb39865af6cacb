/*
 * Renders one selectable game tile as a composable: a clickable sticker card holding the game's
 * art and title, surrounded by a dashed ring when picked. The caller owns the picked state and
 * receives taps through onPick; the tile only reflects isPicked, off and row. Accessibility text,
 * the click label and the test tag are all derived from the GameId.
 */
package com.selmelio.app.game

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.GameId

// A single game tile: a sticker card with the game's art and title, laid out
// as a row or a column. Picked tiles get a dashed ring and a slight scale-up.
@Composable private fun GameTile(
    id: GameId,
    isPicked: Boolean,
    row: Boolean,
    off: Boolean,
    modifier: Modifier = Modifier,
    onPick: () -> Unit,
) {
    // An expression when with no else branch must cover every GameId, so adding a game means
    // adding its accessibility string here.
    val a11y = when (id) {
        GameId.SNACKSNATCH -> R.string.game_tile_snacksnatch_a11y
        GameId.COPYCAT -> R.string.game_tile_copycat_a11y
        GameId.BALLOONBOP -> R.string.game_tile_balloonbop_a11y
    }
    // This resolved string becomes the tile's content description in the merged semantics.
    val composed = stringResource(a11y)
    val hint = stringResource(R.string.game_tile_hint)
    // Tap haptic on the tile.
    val view = LocalView.current
    // Scale-up needs both isPicked and !off, but the ring further down checks only isPicked, so an
    // off tile that is picked still gets its ring.
    val scale = if (isPicked && !off) 1.03f else 1f
    val ring = Color(0xFFFF4D3D)
    // graphicsLayer scales without changing layout size, and the 4dp padding comes before
    // drawBehind, so the ring can draw outward into that padding band instead of being clipped by
    // neighbours.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .padding(4.dp)
            .drawBehind {
                if (isPicked) {
                    // A stroke is centred on its path, so the rect is shifted in by stroke/2. At
                    // density 1, stroke 3 and inset 4 give topLeft -2.5 and width w+5, which
                    // places the ring's outer edge exactly at -4 and w+4.
                    val stroke = 3.dp.toPx()
                    val inset = 4.dp.toPx()
                    drawRoundRect(
                        color = ring,
                        topLeft = Offset(-inset + stroke / 2, -inset + stroke / 2),
                        size = Size(size.width + inset * 2 - stroke, size.height + inset * 2 - stroke),
                        cornerRadius = CornerRadius(22.dp.toPx(), 22.dp.toPx()),
                        style = Stroke(width = stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())))
                    )
                }
            }
            .testTag(gameTileTag(id))
    ) {
        // The sticker border values grow when picked. indication is null, so there is no ripple;
        // the haptic tick, the scale and the ring are the only tap feedback, and the tick fires
        // before onPick runs.
        Box(
            Modifier
                .fillMaxWidth()
                .sticker(
                    tileFill(id),
                    18.dp,
                    if (isPicked) 4.dp else 2.dp,
                    if (isPicked) 4.dp else 3.dp,
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = hint,
                    role = Role.Button,
                    onClick = {
                        view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                        onPick()
                    }
                )
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants the child title text folds into this node, and
                    // selected exposes the picked state to accessibility services.
                    contentDescription = composed
                    selected = isPicked
                }
                .padding(8.dp)
        ) {
            // The row layout uses 48dp art and lets the title take the remaining width through
            // weight; the column layout stacks 64dp art above a centred title.
            if (row) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    GameArtCanvas(GameArt.card(id), Modifier.size(48.dp))
                    // Only the row title sets its text colour explicitly; the column title keeps
                    // the style's default colour.
                    InkText(gameTitle(id),
                        style = SelmelioType.body(15f, FontWeight.Black).copy(color = Color(0xFF2B1236)),
                        modifier = Modifier.weight(1f))
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    GameArtCanvas(GameArt.card(id), Modifier.size(64.dp))
                    InkText(gameTitle(id),
                        style = SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center))
                }
            }
        }
    }
}
