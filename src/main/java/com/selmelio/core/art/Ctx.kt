/*
 * Records transforms and clips as an immutable list of operations and replays them onto a Compose
 * DrawScope each time a path is filled or stroked. Every builder call such as translate, rotate or
 * clip returns a new Ctx with one op appended, so a parent context can be branched without the
 * branches affecting each other. At paint time the canvas is saved, the ops are applied in list
 * order, the path is painted with the context's alpha, and the canvas and size are restored even
 * if painting throws. layer groups several paints into one offscreen layer that is blended as a
 * unit.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * One recorded transform or clip, replayed in list order by [Ctx] before each paint.
 */
sealed class Op {
    data class Translate(val x: Double, val y: Double) : Op()
    data class Rotate(val degrees: Double) : Op()
    data class Scale(val x: Double, val y: Double) : Op()
    data class Clip(val path: Path) : Op()
    data class ClipOut(val path: Path) : Op()
}

/**
 * ops holds transforms and clips in the order they were requested, and alpha is applied to every
 * paint call made through this context.
 */
class Ctx(val scope: DrawScope, private val ops: List<Op> = emptyList(), val alpha: Float = 1f) {
    fun translate(x: Double, y: Double) = with(Op.Translate(x, y))
    fun rotate(degrees: Double) = with(Op.Rotate(degrees))
    fun scale(x: Double, y: Double = x) = with(Op.Scale(x, y))
    fun clip(path: Path) = with(Op.Clip(path))
    fun clipOut(path: Path) = with(Op.ClipOut(path))
    /**
     * Flips horizontally across x = 120, because the scale acts on points first: x = 40 becomes
     * -40, then 200 after the translate.
     */
    fun mirror() = translate(240.0, 0.0).scale(-1.0, 1.0)

    /**
     * Copies the scope and alpha and appends op, leaving this instance unchanged.
     */
    private fun with(op: Op) = Ctx(scope, ops + op, alpha)
    /**
     * Replaces rather than multiplies the alpha, so opacity(0.5).opacity(0.5) paints at 0.5, while
     * the ops list carries over unchanged.
     */
    fun opacity(a: Double): Ctx = Ctx(scope, ops, a.toFloat())

    /**
     * Rotates around (x, y). Points are shifted so (x, y) sits at the origin, rotated, then
     * shifted back, so (x, y) itself stays fixed.
     */
    fun rotate(degrees: Double, x: Double, y: Double): Ctx = translate(x, y).rotate(degrees).translate(-x, -y)

    /** Same as the top-level [com.selmelio.core.art.shape], painted through this context. */
    fun shape(path: Path, fill: Color? = null, width: Double = 0.0, stroke: Color = ink()) =
        shape(this, path, fill, width, stroke)

    /** Same as [shape], with the outline given as SVG path data. */
    fun shape(d: String, fill: Color? = null, width: Double = 0.0, stroke: Color = ink()) =
        shape(this, d, fill, width, stroke)

    private fun draw(block: DrawScope.() -> Unit) {
        val dc = scope.drawContext
        val size = dc.size
        // This save pairs with the restore in finally, so the ops replayed here never carry over
        // into later paints.
        dc.canvas.save()
        try {
            val t = dc.transform
            // Each op is concatenated to the current transform in list order, so the last op added
            // acts on path coordinates first.
            for (op in ops) when (op) {
                is Op.Translate -> t.translate(op.x.toFloat(), op.y.toFloat())
                is Op.Rotate -> t.rotate(op.degrees.toFloat(), Offset.Zero)
                is Op.Scale -> t.scale(op.x.toFloat(), op.y.toFloat(), Offset.Zero)
                is Op.Clip -> t.clipPath(op.path)
                is Op.ClipOut -> t.clipPath(op.path, ClipOp.Difference)
            }
            scope.block()
        } finally {
            dc.canvas.restore()
            // Restoring the size captured before the save leaves the draw context's size as it was
            // before the ops ran.
            dc.size = size
        }
    }

    fun fill(path: Path, color: Color, blendMode: BlendMode = BlendMode.SrcOver) {
        val a = alpha
        val dc = scope.drawContext
        val size = dc.size
        dc.canvas.save()
        try {
            val t = dc.transform
            for (op in ops) when (op) {
                is Op.Translate -> t.translate(op.x.toFloat(), op.y.toFloat())
                is Op.Rotate -> t.rotate(op.degrees.toFloat(), Offset.Zero)
                is Op.Scale -> t.scale(op.x.toFloat(), op.y.toFloat(), Offset.Zero)
                is Op.Clip -> t.clipPath(op.path)
                is Op.ClipOut -> t.clipPath(op.path, ClipOp.Difference)
            }
            // Alpha comes only from this context, since fill takes no per-call opacity.
            scope.drawPath(path, color, alpha = a, blendMode = blendMode)
        } finally {
            dc.canvas.restore()
            dc.size = size
        }
    }

    fun fillBrush(path: Path, brush: Brush, blendMode: BlendMode = BlendMode.SrcOver) {
        val a = alpha
        val dc = scope.drawContext
        val size = dc.size
        dc.canvas.save()
        try {
            val t = dc.transform
            for (op in ops) when (op) {
                is Op.Translate -> t.translate(op.x.toFloat(), op.y.toFloat())
                is Op.Rotate -> t.rotate(op.degrees.toFloat(), Offset.Zero)
                is Op.Scale -> t.scale(op.x.toFloat(), op.y.toFloat(), Offset.Zero)
                is Op.Clip -> t.clipPath(op.path)
                is Op.ClipOut -> t.clipPath(op.path, ClipOp.Difference)
            }
            scope.drawPath(path, brush, alpha = a, blendMode = blendMode)
        } finally {
            dc.canvas.restore()
            dc.size = size
        }
    }

    /**
     * The paint's blend mode and alpha apply once, when the layer is composited on restore, not to
     * each paint inside it. content runs before overprint, so overprint paints over content within
     * the same layer.
     */
    fun layer(blend: BlendMode, layerAlpha: Float, content: () -> Unit, overprint: () -> Unit) {
        val canvas = scope.drawContext.canvas
        val paint = androidx.compose.ui.graphics.Paint().apply { blendMode = blend; alpha = layerAlpha }
        // The fixed bounds span ±20000 on both axes, and paints inside that square are kept in the
        // layer.
        canvas.saveLayer(androidx.compose.ui.geometry.Rect(-20000f, -20000f, 20000f, 20000f), paint)
        content()
        overprint()
        canvas.restore()
    }

    fun stroke(
        path: Path,
        color: Color,
        width: Double,
        cap: StrokeCap = StrokeCap.Butt,
        join: StrokeJoin = StrokeJoin.Miter,
        dash: FloatArray? = null,
        blendMode: BlendMode = BlendMode.SrcOver,
    ) {
        val a = alpha
        // A null dash leaves the stroke solid. Otherwise the array gives alternating on and off
        // lengths starting at phase 0.
        val stroke = androidx.compose.ui.graphics.drawscope.Stroke(
            width = width.toFloat(),
            cap = cap,
            join = join,
            pathEffect = dash?.let { PathEffect.dashPathEffect(it, 0f) },
        )
        val dc = scope.drawContext
        val size = dc.size
        dc.canvas.save()
        try {
            val t = dc.transform
            for (op in ops) when (op) {
                is Op.Translate -> t.translate(op.x.toFloat(), op.y.toFloat())
                is Op.Rotate -> t.rotate(op.degrees.toFloat(), Offset.Zero)
                is Op.Scale -> t.scale(op.x.toFloat(), op.y.toFloat(), Offset.Zero)
                is Op.Clip -> t.clipPath(op.path)
                is Op.ClipOut -> t.clipPath(op.path, ClipOp.Difference)
            }
            // Width is measured in coordinates after the ops, so a width of 3.0 under scale(2.0)
            // paints 6 pixels wide.
            scope.drawPath(path, color, alpha = a, style = stroke, blendMode = blendMode)
        } finally {
            dc.canvas.restore()
            dc.size = size
        }
    }
}
