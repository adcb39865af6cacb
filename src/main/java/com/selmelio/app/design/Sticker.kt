/*
 * Gives any layout the sticker card look: corner radii skewed around one base radius, an optional
 * hard ink shadow shifted down and right, then clipping, fill and an ink border. Modifier.sticker
 * builds this from stickerShape, and StickerCard wraps it in a Box whose content reads as one
 * accessibility node.
 */
package com.selmelio.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// === The signature "sticker" card ===
// Hard drop shadow, chunky ink border, slightly off-balanced corner radii.
// Shadow is drawn as a translated ink fill BEHIND the card.

/** Unequal per-corner radii around the given radius. */
fun stickerShape(radius: Dp): RoundedCornerShape {
    val r = radius.value
    // Corners vary by 4 and 2 dp around the base, so the default 24 dp gives 28, 20, 26 and 22 dp
    // from top start clockwise.
    return RoundedCornerShape(
        topStart = (r + 4f).dp,
        topEnd = (r - 4f).dp,
        bottomEnd = (r + 2f).dp,
        bottomStart = (r - 2f).dp,
    )
}

/** Decorate any modifier with the sticker card look. */
fun Modifier.sticker(
    fill: Color = Color.White,
    radius: Dp = 24.dp,
    lift: Dp = 0.dp,
    line: Dp = 3.dp,
): Modifier {
    val shape = stickerShape(radius)
    return this
        .drawBehind {
            // drawBehind comes before clip, so the shadow shifted by lift lies outside the clipped
            // area and stays visible; a zero lift draws no shadow.
            if (lift > 0.dp) {
                val outline = shape.createOutline(size, layoutDirection, this)
                val lpx = lift.toPx()
                translate(lpx, lpx) {
                    drawOutline(outline, Color(0xFF2B1236))
                }
            }
        }
        .clip(shape)
        .background(fill)
        .border(line, Color(0xFF2B1236), shape)
}

/** Box drawn with the sticker look; its descendants merge into one semantics node. */
@Composable
fun StickerCard(
    modifier: Modifier = Modifier,
    fill: Color = Color.White,
    radius: Dp = 24.dp,
    lift: Dp = 0.dp,
    line: Dp = 3.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.sticker(fill, radius, lift, line).semantics(mergeDescendants = true) {}, content = content)
}
