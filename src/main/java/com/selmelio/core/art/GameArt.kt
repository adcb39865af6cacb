/*
 * Renders vector art layers in list order, so later layers paint over earlier ones; the DrawScope
 * overload fits the art to the canvas and delegates to the Ctx overload.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.min

/** Draw art layers in a Ctx. */
fun drawGameArt(c: Ctx, layers: List<GameArtLayer>) {
    for (l in layers) {
        var ctx = c.opacity(l.opacity)
        l.clip?.let { ctx = ctx.clip(SvgPath.path(it)) }
        val path = SvgPath.path(l.d)
        val drawn = l.transform?.let { t -> Path().also { it.addPath(path); it.transform(t) } } ?: path
        // The shadow is the same shape filled with ink() and offset by (3, 4), painted before the
        // fill so it sits underneath.
        if (l.shadow) ctx.translate(3.0, 4.0).fill(drawn, ink())
        l.fill?.let { ctx.fill(drawn, it) }
        if (l.line > 0.0) ctx.stroke(drawn, l.stroke, l.line, cap = StrokeCap.Round, join = StrokeJoin.Round, dash = l.dash.takeIf { it.isNotEmpty() }?.map { it.toFloat() }?.toFloatArray())
    }
}

/** Draw art layers into a draw scope, fitted and centred over [viewBox] (the art's own coordinate space). */
fun DrawScope.drawGameArt(viewBox: Size, layers: List<GameArtLayer>) {
    // Scales uniformly by the tighter axis, e.g. a 200×100 canvas over a 100×100 viewBox gives s =
    // 1 and dx = 50, centring horizontally.
    val s = min(this.size.width / viewBox.width, this.size.height / viewBox.height).toDouble()
    val dx = (this.size.width - viewBox.width * s) / 2.0
    val dy = (this.size.height - viewBox.height * s) / 2.0
    drawGameArt(Ctx(this).translate(dx, dy).scale(s), layers)
}
