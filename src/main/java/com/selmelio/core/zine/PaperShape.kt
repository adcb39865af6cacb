/*
 * Measures where a paper figure sits and how wide its body is. The egg is measured once, lazily,
 * from a fixed path: its outline is the path bounds, and its band edges come from bisecting the
 * first and last cubic at 15 units below the top. A pet takes its outline and band from the
 * outline of its look with the mood's face applied, and every pet shares one hinge line and unit
 * 1.0.
 */
package com.selmelio.core.zine

import com.selmelio.core.art.PetLook
import com.selmelio.core.art.Seg
import com.selmelio.core.art.SvgPath

/**
 * The layout shape of a figure: its outline box, the horizontal band of its body, its hinge line and the
 * scale of its units.
 */
data class PaperShape(
    val outline: PaperRect,
    /** The horizontal band of the body. */
    val bandMinX: Double,
    val bandMaxX: Double,
    /** The hinge line, in the figure's coordinates. */
    val hingeBottom: Double,
    /** The scale of the figure's units. */
    val unit: Double,
) {
    companion object {

        // Scale of the egg's units.
        private const val EGG_UNIT = 0.72

        /** The hinge line shared by every pet figure. */
        const val PET_HINGE_BOTTOM = 76.0

        /** The egg's shape, measured from its path: the band is the body's width 15 units below its top. */
        val EGG: PaperShape by lazy {
            // Four cubics run from the top point (170,40) down the right side to (276,220), on to
            // the bottom (170,330), up the left to (64,220) and back to the top.
            val path = SvgPath.parse("M170 40 C240 40, 280 160, 276 220 C272 282, 226 330, 170 330 C114 330, 68 282, 64 220 C60 160, 100 40, 170 40 Z")
            val box = path.bounds()
            val segs = path.segments
            val cubics = segs.filterIsInstance<Seg.Cubic>()
            // The first move point is the start of the first cubic, needed because a cubic segment
            // holds only its control and end points.
            val m = segs.filterIsInstance<Seg.Move>().first()

            // Bisects the cubic for the point where it crosses y0 and returns the x there.
            fun eggXAt(y0: Double, bx: Double, by: Double, c: Seg.Cubic, yIncreasing: Boolean): Double {
                var lo = 0.0
                var hi = 1.0
                repeat(60) {
                    val mid = (lo + hi) / 2.0
                    // True while the crossing still lies later in t: below y0 on a rising curve or
                    // at or above it on a falling one. Sixty halvings narrow t past double
                    // precision.
                    val lower = cubicAt(by, c.y1, c.y2, c.y, mid) < y0 == yIncreasing
                    if (lower) lo = mid else hi = mid
                }
                return cubicAt(bx, c.x1, c.x2, c.x, (lo + hi) / 2.0)
            }

            PaperShape(
                outline = PaperRect(box.minX, box.minY, box.width, box.height),
                bandMaxX = eggXAt(box.minY + 15.0, m.x, m.y, cubics.first(), yIncreasing = true),
                bandMinX = cubics.last().let { last ->
                    eggXAt(box.minY + 15.0, cubics[cubics.size - 2].x, cubics[cubics.size - 2].y, last, yIncreasing = false)
                },
                hingeBottom = box.minY + 14.0,
                unit = EGG_UNIT,
            )
        }

        /** A pet's shape, taken from the outline of its paper look. */
        fun of(look: PetLook, mood: PaperMood): PaperShape {
            // The outline is taken from the look as drawn on paper, so the mood's face is what
            // gets measured.
            val outline = figureOutline(paperLook(look, mood))
            return PaperShape(
                outline = PaperRect(outline.minX, outline.minY, outline.width, outline.height),
                bandMinX = outline.bandMinX,
                bandMaxX = outline.bandMaxX,
                hingeBottom = PET_HINGE_BOTTOM,
                unit = 1.0,
            )
        }

        /** The look as drawn on paper: the given mood's face, with the sixth and eighth parts of the look
         *  cleared. */
        internal fun paperLook(look: PetLook, mood: PaperMood): PetLook =
            look.copy(
                look.component1(),
                look.component2(),
                mood.mood,
                look.component4(),
                look.component5(),
                null,
                look.component7(),
                null,
                look.component9(),
                look.component10(),
            )

        /**
         * Evaluates one coordinate of a cubic Bézier in Bernstein form. t=0 gives p0 and t=1 gives
         * p3. At t=0.5 the first egg cubic's y is (40+120+480+220)/8 = 107.5.
         */
        private fun cubicAt(p0: Double, p1: Double, p2: Double, p3: Double, t: Double): Double {
            val u = 1 - t
            return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3
        }
    }
}
