/*
 * Places each slot's figure as native paths. The silhouette is scaled and set against its fold,
 * then mirrored across it, and both halves are merged with tab extensions and a stand bridge. The
 * merged shape is outlined and reduced to one outer contour, which also gives the scissors
 * position. build drives each step. grown, rectPath and union are path helpers, outerContour keeps
 * the widest contour and scissorsAt samples it. The results go back out as Compose paths in
 * SlotShapes.
 */
package com.selmelio.core.zine

import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import kotlin.math.atan2

/**
 * The physical geometry of the paper craft, derived from a [PapercraftLayout] and the paper [PaperMood].
 *
 * Each slot mirrors its figure in that slot's own column about the fold line at `2·foldY`. The two
 * tabs are extended outward from their fold edges, and a stand bridge spans the fold between them.
 */
internal class PapercraftGeometry(val slots: List<SlotShapes>) {

    /** One figure's cut silhouettes and solid paper pieces, all in the placed slot's rect coordinates. */
    internal class SlotShapes(
        /** The figure and its mirrored half, each grown slightly: clips for drawing each half. */
        val clips: List<androidx.compose.ui.graphics.Path>,
        /** Solid paper — the full shape merged with both tabs and the stand bridge: what gets cut out. */
        val cut: androidx.compose.ui.graphics.Path,
        /** Where the scissors sit on [cut]: x, y and angle in degrees; null if no spot was found. */
        val scissors: Triple<Float, Float, Float>?,
    )

    companion object {

        /**
         * Build the geometry on the native [Path]: each figure and its mirror about the fold are
         * merged with both tabs and the stand bridge, then grown by a 12-wide round stroke and
         * reduced to the outer contour to give the cut; each half alone, grown by 6, gives its clip.
         */
        fun build(layout: PapercraftLayout, mood: PaperMood): PapercraftGeometry {
            val slots = layout.slots.map { slot ->
                val k = slot.scale.toFloat()
                val half = when (val f = slot.figure) {
                    is PaperFigure.Pet -> figureSilhouette(f.look, mood)
                    is PaperFigure.Egg -> eggSilhouette()
                }
                val path = half.asAndroidPath()
                // tx centres the scaled outline on the column. ty puts the outline's minY exactly
                // on foldY, so the placed figure starts at the fold.
                val tx = (slot.column.midX - slot.outline.midX * slot.scale).toFloat()
                val ty = (slot.foldY - slot.outline.minY * slot.scale).toFloat()
                // setScale then postTranslate maps y to k·y + ty. With k = 0.5, ty = 90 and minY =
                // 20, a point at y = 20 lands at 100.
                val upper = Matrix().apply { setScale(k, k); postTranslate(tx, ty) }
                // The mirror about the fold line.
                val matrixLower = Matrix(upper).apply { postScale(1f, -1f); postTranslate(0f, (slot.foldY * 2.0).toFloat()) }
                val upperHalf = Path().apply { path.transform(upper, this) }
                // The lower matrix adds y → 2·foldY − y after the upper mapping. With foldY = 100,
                // a point at 130 goes to 70, so the two halves meet at the fold.
                val lowerHalf = Path().apply { path.transform(matrixLower, this) }
                val (topTab, botTab) = slot.tabs
                val topHinge = topTab.minY
                val botHinge = botTab.maxY
                // Each tab gains a 10-tall strip beyond its outer edge: above the top tab's minY
                // and below the bottom tab's maxY.
                val tabPath = listOf(
                    topTab.union(PaperRect(topTab.minX, topHinge - 10.0, topTab.width, 10.0)),
                    botTab.union(PaperRect(botTab.minX, botHinge, botTab.width, 10.0)),
                )
                // foldFraction is the distance, in slot units, from the outline's top to a hinge
                // level: EGG.hingeBottom for eggs, 76 otherwise. With minY = 20 and scale 0.5, the
                // 76 case gives 28.
                val foldFraction = ((if (slot.figure is PaperFigure.Egg) PaperShape.EGG.hingeBottom else 76.0) -
                        slot.outline.minY) * slot.scale
                // The bridge is inset 6 from both ends of the fold line and centred vertically on
                // foldY. A fold from x = 10 to 110 gives left 16 and width 88.
                val bridgeLeft = slot.foldLine.first.x + 6.0
                val standBridge = PaperRect(
                    bridgeLeft,
                    slot.foldY - foldFraction,
                    slot.foldLine.second.x - 6.0 - bridgeLeft,
                    2.0 * foldFraction,
                )
                var cut = union(upperHalf, lowerHalf)
                // Tabs and bridge are merged one at a time. A failed op falls back to the
                // added-together paths.
                for (r in tabPath + standBridge) cut = union(cut, rectPath(r))
                // A 12-wide stroke extends 6 past every edge. Uniting it with the original keeps
                // the interior, and outerContour then drops inner holes.
                val cutOutline = outerContour(union(cut, grown(cut, 12f)))
                // Each clip comes from its own half alone, grown by a 6-wide stroke, so it reaches
                // 3 past the edge.
                SlotShapes(
                    clips = listOf(upperHalf, lowerHalf).map { union(it, grown(it, 6f)).asComposePath() },
                    cut = cutOutline.asComposePath(),
                    scissors = scissorsAt(cutOutline),
                )
            }
            return PapercraftGeometry(slots)
        }

        /**
         * getFillPath yields only the stroke band around the path, which is why callers union it
         * with the original. Round caps and joins keep the growth even at corners.
         */
        private fun grown(p: Path, width: Float) = Path().also { Paint().apply { style = Paint.Style.STROKE; strokeWidth = width; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }.getFillPath(p, it) }

        /** The rectangle [r] as a clockwise path. */
        private fun rectPath(r: PaperRect) = Path().apply { addRect(r.minX.toFloat(), r.minY.toFloat(), r.maxX.toFloat(), r.maxY.toFloat(), Path.Direction.CW) }

        /** The union of [a] and [b]; if the path op fails, both are simply added together. */
        private fun union(a: Path, b: Path) = Path().apply { if (!op(a, b, Path.Op.UNION)) { set(a); addPath(b) } }

        /** The closed contour of [path] with the largest bounding box, or [path] itself if none has length. */
        internal fun outerContour(path: Path): Path {
            val pm = PathMeasure(path, true)
            var best: Path? = null
            var bestArea = -1f
            do {
                // In a do-while, continue jumps to the condition, so nextContour still advances
                // past a zero-length contour.
                if (pm.length <= 0f) continue
                val piece = Path()
                pm.getSegment(0f, pm.length, piece, true)
                piece.close()
                val b = RectF()
                piece.computeBounds(b, true)
                // Contours are ranked by bounding-box area, not enclosed area. Strict > keeps the
                // earlier contour on a tie.
                if (b.width() * b.height() > bestArea) { bestArea = b.width() * b.height(); best = piece }
            } while (pm.nextContour())
            return best ?: path
        }

        /**
         * Where and at what angle the scissors glyph sits: of 720 points sampled along [cut], the
         * rightmost one within the top quarter of its height, angled along the contour there.
         * Null for an empty path.
         */
        internal fun scissorsAt(cut: Path): Triple<Float, Float, Float>? {
            val pm = PathMeasure(cut, false)
            if (pm.length <= 0f) return null
            val pos = FloatArray(2)
            // Samples sit at length·i/720 for i in 0..719, so the end point, which equals the
            // start on a closed contour, is not repeated.
            val pts = (0 until 720).map { i ->
                pm.getPosTan(pm.length * i / 720f, pos, null)
                pos[0] to pos[1]
            }
            // Canvas y grows downward, so the minimum is the top. With top 0 and bottom 200, only
            // samples with y ≤ 50 qualify.
            val top = pts.minOf { it.second }
            val bottom = pts.maxOf { it.second }
            // Only samples in the top quarter of the contour's height qualify.
            val crest = pts.indices
                .filter { pts[it].second <= top + (bottom - top) / 4 }
                .maxByOrNull { pts[it].first } ?: return null
            // Neighbours wrap modulo 720, treating the contour as closed: for crest 0 the previous
            // sample is 719.
            val prev = pts[(crest + 719) % 720]
            val next = pts[(crest + 1) % 720]
            // The angle follows the chord from the previous sample to the next, in degrees from
            // atan2's −180 to 180 range.
            val angle = Math.toDegrees(atan2((next.second - prev.second).toDouble(), (next.first - prev.first).toDouble())).toFloat()
            return Triple(pts[crest].first, pts[crest].second, angle)
        }
    }
}
