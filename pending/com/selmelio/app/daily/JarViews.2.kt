/*
 * Draws a decorative jar as a square-ish Box: a Canvas paints the glass body, up to twelve rotated
 * slips clipped inside it, the outline, a highlight and a lid, and then a text sticker with the
 * count is laid over the centre. All geometry is a fraction of the canvas width or height, so the
 * art scales with [size], while stroke widths and corner radii scale with density.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Slip fills are picked in order by index modulo the list size, so slip 6 repeats slip 0's colour.
 */
private val SLIP_COLORS = listOf(
    0xFFFF5FA2, 0xFFFFD23F, 0xFF3DDC97, 0xFFDFF0FF, 0xFFFFE4CF, 0xFFC8D2FF
)

/**
 * A glass jar holding up to twelve folded slips, with a sticker showing [count].
 */
@Composable
fun JarArt(count: Int, size: Dp, modifier: Modifier = Modifier) {
    // The box is 15% taller than wide; for a 100dp size it is 115dp tall, and the sticker offset
    // below uses this height.
    val height = size * 1.15f
    Box(
        modifier
            .size(width = size, height = height)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = this.size.width
            val h = this.size.height
            val jarW = w * 0.82f
            val jarH = h * 0.84f
            // The jar fills the bottom 84% of the height and is centred at 82% of the width,
            // leaving the top 16% free, which matches the lid height.
            val jar = Rect(Offset((w - jarW) / 2f, h - jarH), Size(jarW, jarH))
            val body = jarBody(jar)

            // Glass
            drawPath(body, Color(0xFFDFF0FF).copy(alpha = 0.75f))
            // Folded notes inside, clipped to the body
            clipPath(body) {
                // At most twelve slips are drawn, in rows of three, and a zero or negative count
                // gives an empty range, so no slips are drawn.
                for (i in 0 until count.coerceAtMost(12)) {
                    val col = i % 3
                    val row = i / 3
                    // The index-based jitter shifts each slip by -4 to 4 dp without randomness, so
                    // it looks the same on every frame; for i = 4, (28 % 5 - 2) * 2 = 2 dp.
                    val cx = jar.center.x + (col - 1) * w * 0.20f + (((i * 7) % 5 - 2) * 2f) * density
                    // Each row sits 10% of the height higher than the one before, so row 3 ends
                    // slightly above the centre.
                    val cy = jar.center.y + h * 0.28f - row * h * 0.10f
                    val slipW = w * 0.24f
                    val slipH = w * 0.16f
                    // Tilts run from -25 to 24 degrees; for i = 4, 212 % 50 - 25 = -13.
                    val angle = (((i * 53) % 50) - 25).toFloat()
                    withTransform({ rotate(angle, Offset(cx, cy)) }) {
                        val tl = Offset(cx - slipW / 2f, cy - slipH / 2f)
                        drawRoundRect(
                            Color(SLIP_COLORS[i % SLIP_COLORS.size]),
                            tl,
                            Size(slipW, slipH),
                            CornerRadius(3f * density),
                        )
                        drawRoundRect(
                            Ink, tl, Size(slipW, slipH), CornerRadius(3f * density),
                            style = Stroke(1.8f * density),
                        )
                    }
                }
            }
            // Glass outline
            val strokePx = 3.5f * density
            // Stroke is centred on the path, so deflating by half the stroke keeps the whole
            // outline inside the jar rect.
            drawPath(jarBody(jar.deflate(strokePx / 2f)), Ink, style = Stroke(strokePx))
            // Highlight
            drawRoundRect(
                Color.White.copy(alpha = 0.75f),
                Offset(jar.left + w * 0.10f, jar.top + h * 0.16f),
                Size(7f * density, h * 0.34f),
                CornerRadius(3.5f * density),
            )
            // Lid
            val lidW = w * 0.60f
            val lidH = h * 0.16f
            val lidRect = Rect(Offset((w - lidW) / 2f, 0f), Size(lidW, lidH))
            drawRoundRect(Color(0xFFFF5FA2), lidRect.topLeft, lidRect.size, CornerRadius(6f * density))
            drawRoundRect(
                Ink, lidRect.deflate(strokePx / 2f).topLeft, lidRect.deflate(strokePx / 2f).size,
                CornerRadius(6f * density), style = Stroke(strokePx),
            )
        }
        // Count sticker floats over the jar
        InkText(
            count.toString(),
            style = SelmelioType.shout(size.value * 0.2f).copy(textAlign = TextAlign.Center),
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = height * 0.08f - (height * 0.04f))
                .rotate(-4f)
                .background(Color.White, RoundedCornerShape(50))
                .border(2.5.dp, Ink, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 2.dp),
        )
    }
}
