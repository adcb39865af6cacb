/*
 * Draws one printable paper-craft page in page units: a checked margin border and framed panel,
 * then, for each layout slot, its glue tabs, a figure mirrored across its fold line, dashed fold
 * and cut lines, an optional scissors badge and a fitted name. PapercraftLayout supplies the
 * positions, and PapercraftGeometry supplies per-slot clip paths, the cut path and the scissors
 * placement, matched to the layout by slot index. Each slot is painted in a fixed order so that
 * the cut line, the scissors badge and the name sit above the figure.
 */
package com.selmelio.core.zine

import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.selmelio.core.art.Metrics
import com.selmelio.core.art.SvgPath
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet

/**
 * Path data for the two blades in the 24-unit glyph space, parsed by SvgPath when drawn; the two
 * strings mirror each other about y = 12.
 */
private const val BLADE_A = "M9.6 9.8 L22 13.2 Q22.6 13.6 22 13.9 L10.2 12.4 Z"
private const val BLADE_B = "M9.6 14.2 L22 10.8 Q22.6 10.4 22 10.1 L10.2 11.6 Z"

/** The scissors mark, drawn in its own viewBox space (24 units). */
fun DrawScope.drawScissorsGlyph() {
    val k = Color(0xFF2B1236)
    // Two ring handles at x = 6, one above and one below the centre line, tilted -20 and +20
    // degrees; each is an outlined oval with a white inner fill.
    for ((cy, rot) in listOf(8.5f to -20f, 15.5f to 20f)) {
        withTransform({
            translate(6f, cy)
            rotate(rot, Offset.Zero)
        }) {
            drawOval(k, Offset(-4f, -3.2f), Size(8f, 6.4f), style = Stroke(width = 1.6f))
            drawOval(Color.White, Offset(-2.2f, -1.6f), Size(4.4f, 3.2f))
        }
    }
    // Each blade is filled and then stroked with round joins, which thickens and softens its edge
    // by half the stroke width.
    for (d in listOf(BLADE_A, BLADE_B)) {
        val blade = SvgPath.path(d)
        drawPath(blade, color = k)
        drawPath(blade, color = k, style = Stroke(width = 0.8f, join = StrokeJoin.Round))
    }
    // The pivot dot spans 11.5 to 13.7, so its centre (12.6, 12.0) sits where the blades cross.
    drawOval(Color(0xFFFFD23F), Offset(11.5f, 10.9f), Size(2.2f, 2.2f))
    drawOval(k, Offset(11.5f, 10.9f), Size(2.2f, 2.2f), style = Stroke(width = 0.8f))
}

/**
 * The triple is x, y and rotation in degrees; the glyph and its white dial of radius 10 are drawn
 * centred on that point.
 */
private fun DrawScope.drawScissorsMark(at: Triple<Float, Float, Float>) {
    withTransform({
        translate(at.first, at.second)
        rotate(at.third, Offset.Zero)
    }) {
        drawCircle(Color.White, 10f, Offset.Zero)
        withTransform({
            // The 24-unit glyph, centered, at ~70% of the dial: 12 * 0.5833
            scale(0.5833333f, 0.5833333f, Offset.Zero)
            translate(-12f, -12f)
        }) { drawScissorsGlyph() }
    }
}

/**
 * Paints a 14-unit margin with overlapping vertical and horizontal stripes, each 5 wide on a
 * 10-unit pitch, so crossings show double tint, then frames the inner panel.
 */
private fun DrawScope.drawBorder(page: PaperSize) {
    val w = page.width.toFloat()
    val h = page.height.toFloat()
    val tan = Color(0xFFFF5FA2).copy(alpha = 0.12f)
    // Even-odd fill makes the inner rectangle a hole, so the stripes cover only the 14-unit
    // margin.
    val ring = Path().apply {
        addRect(Rect(0f, 0f, w, h))
        addRect(Rect(14f, 14f, w - 14f, h - 14f))
        fillType = PathFillType.EvenOdd
    }
    clipPath(ring) {
        var x = 0f
        while (x < w) { drawRect(tan, Offset(x, 0f), Size(5f, h)); x += 10f }
        var y = 0f
        while (y < h) { drawRect(tan, Offset(0f, y), Size(w, 5f)); y += 10f }
    }
    drawRect(
        Color(0xFF2B1236),
        topLeft = Offset(14f, 14f),
        size = Size(w - 28f, h - 28f),
        style = Stroke(width = 1.5f),
    )
}

/**
 * Places the figure so its outline is centred on the column and its top edge lies on the fold
 * line; for example, with a scale of 0.5, an outline minY of 20 and a foldY of 300, oy is 290.
 */
private fun DrawScope.drawFigure(slot: PapercraftLayout.Slot) {
    val s = slot.scale.toFloat()
    val ox = (slot.column.midX - slot.outline.midX * slot.scale).toFloat()
    val oy = (slot.foldY - slot.outline.minY * slot.scale).toFloat()
    when (val f = slot.figure) {
        is PaperFigure.Pet -> {
            // The pet is given a square of 268 units times the scale, shifted up and left by 14
            // scaled units; inset shrinks the draw size so drawPet sees only that square.
            val side = 268f * s
            withTransform({
                translate(ox - 14f * s, oy - 14f * s)
                inset(0f, 0f, size.width - side, size.height - side)
            }) { drawPet(f.look, 0.0, 0.0) }
        }
        is PaperFigure.Egg -> {
            withTransform({
                // The egg tilts 6 degrees about (170, 330) scaled, the bottom centre of its 340 by
                // 360 box, so its base stays put while its top leans.
                rotate(6f, Offset(ox + 170f * s, oy + 330f * s))
                translate(ox, oy)
                inset(0f, 0f, size.width - 340f * s, size.height - 360f * s)
            }) { drawEgg(f.hue, wrapped = false) }
        }
    }
}

private fun DrawScope.drawName(name: String, rect: PaperRect, typeface: Typeface?) {
    val tf = typeface ?: Typeface.DEFAULT
    // Fit: shrink the type so the word clears the panel, but not below 14.
    var size = 22f
    val natural = Metrics(tf, size, name)
    if (natural.width > rect.width) {
        // Shrinks in proportion to the overflow, but never below 14: a word twice the panel width
        // gives 11, which is raised to 14, and the clip then cuts off the excess.
        size = (22.0 * rect.width / natural.width).coerceAtLeast(14.0).toFloat()
    }
    val m = Metrics(tf, size, name)
    // Centres the text box vertically on the panel, then adds the ascent to reach the baseline.
    val baseline = (rect.midY - m.height / 2.0 + m.ascent).toFloat()
    val x = (rect.midX - m.width / 2.0).toFloat()
    clipRect(rect.minX.toFloat(), rect.minY.toFloat(), rect.maxX.toFloat(), rect.maxY.toFloat()) {
        drawIntoCanvas { canvas ->
            val paint = m.paint.apply { color = Color(0xFF2B1236).toArgb() }
            canvas.nativeCanvas.drawText(name, x, baseline, paint)
        }
    }
}

/**
 * One page of the kit. [typeface] paints the names; assignments past the
 * slot count are ignored, and a missing or empty name leaves a slot nameless.
 */
internal fun DrawScope.drawPapercraftPage(
    layout: PapercraftLayout,
    geometry: PapercraftGeometry,
    names: List<String>,
    typeface: Typeface?,
) {
    val ink = Color(0xFF2B1236)
    val pageW = layout.page.width.toFloat()
    val pageH = layout.page.height.toFloat()
    drawRect(Color.White, size = Size(pageW, pageH))
    drawBorder(layout.page)

    val dash = PathEffect.dashPathEffect(floatArrayOf(2f, 3f))
    val folds = Color(0xFF2B1236).copy(alpha = 0.45f)
    layout.slots.forEachIndexed { i, slot ->
        val shapes = geometry.slots[i]
        for (tab in slot.tabs) {
            val tl = Offset(tab.minX.toFloat(), tab.minY.toFloat())
            val tsize = Size(tab.width.toFloat(), tab.height.toFloat())
            drawRoundRect(Color(0xFFFF5FA2).copy(alpha = 0.35f), tl, tsize, CornerRadius(4f))
            drawRoundRect(ink, tl, tsize, CornerRadius(4f), style = Stroke(width = 1.5f))
        }
        // The figure under its own fold line, reflected onto the back half.
        val foldY = slot.foldY.toFloat()
        // The figure is painted twice, once per side of the fold; the clips are set before the
        // mirror so they stay in page coordinates.
        for (front in listOf(false, true)) {
            withTransform({
                if (front) {
                    clipRect(0f, 0f, pageW, foldY)
                } else {
                    clipRect(0f, foldY, pageW, pageH)
                }
                clipPath(shapes.clips[if (front) 1 else 0])
                if (front) {
                    // Together with the flip, this maps y to 2·foldY − y, so a point 50 below the
                    // fold lands 50 above it, upside down.
                    translate(top = 2f * foldY)
                    scale(1f, -1f, Offset.Zero)
                }
            }) { drawFigure(slot) }
        }
        // Where to bend.
        val soft = Stroke(width = 0.75f, cap = StrokeCap.Butt, pathEffect = dash)
        // Tab folds and the main fold use a light 2-on, 3-off dash so they read as bend lines
        // rather than cuts.
        for ((a, b) in slot.tabFolds + listOf(slot.foldLine)) {
            drawLine(folds, Offset(a.x.toFloat(), a.y.toFloat()), Offset(b.x.toFloat(), b.y.toFloat()), strokeWidth = 0.75f, cap = StrokeCap.Butt, pathEffect = dash)
        }
        // The cut line is drawn after the figure and is heavier, with a longer 8-on, 4-off dash.
        drawPath(
            shapes.cut,
            ink,
            style = Stroke(width = 1.25f, cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 4f)))
        )
        shapes.scissors?.let { drawScissorsMark(it) }

        // getOrNull lets the names list be shorter than the slot list without throwing.
        names.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { drawName(it, slot.nameRect, typeface) }
    }
}
