/*
 * Builds an asymmetric flame outline from six cubic curves scaled to any width and height. It
 * draws the outline twice, first as a dark shadow and then in the caller's fill colour.
 */
package com.selmelio.app.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp

// Natural, asymmetric flame silhouette.
fun streakFlamePath(w: Float, h: Float): Path = Path().apply {
    moveTo(w * 0.58f, 0f)                                          // slightly off-centre apex
    cubicTo(w * 0.62f, h * 0.30f, w * 1.00f, h * 0.45f, w * 0.97f, h * 0.70f) // more bulge on the right
    cubicTo(w * 0.95f, h * 0.90f, w * 0.75f, h * 1.00f, w * 0.50f, h)        // rounded bottom, skewed left
    cubicTo(w * 0.22f, h, w * 0.00f, h * 0.88f, w * 0.02f, h * 0.66f)        // thinner left so it tapers
    cubicTo(w * 0.03f, h * 0.52f, w * 0.12f, h * 0.44f, w * 0.20f, h * 0.40f)// small inner notch (licks)
    cubicTo(w * 0.15f, h * 0.52f, w * 0.30f, h * 0.55f, w * 0.34f, h * 0.45f)
    // Ending exactly on the starting apex keeps close() from adding a visible straight edge.
    cubicTo(w * 0.42f, h * 0.28f, w * 0.52f, h * 0.15f, w * 0.58f, 0f)       // back to apex
    close()
}

// Dark shadow copy offset by 2dp, then the fill — gives the flame depth.
fun DrawScope.drawStreakFlame(fill: Color) {
    // The path fills the whole DrawScope, so the shifted shadow reaches 2 dp past the right and
    // bottom edges.
    val p = streakFlamePath(size.width, size.height)
    translate(left = 2.dp.toPx(), top = 2.dp.toPx()) {
        drawPath(path = p, color = Color(0xFF2B1236))
    }
    // The fill is drawn after the shadow, so only the offset sliver of the dark copy stays
    // visible.
    drawPath(path = p, color = fill)
}
