/*
 * Draws an egg into a Compose DrawScope by fitting a fixed view box to the canvas and painting
 * through a chain of Ctx contexts, where each translate, rotate, scale, clip or opacity call
 * yields a derived context for the shapes drawn with it. drawEgg drives everything in a fixed
 * order: shadow, tilted shell, spots, the tier surface from drawTier, the outline, the optional
 * wrap from drawWrap, then cracks. Later layers paint over earlier ones, so that order decides
 * what stays visible. The helpers line, bow and motif keep ink colour, joins and outline widths
 * the same across all layers.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.EggTier
import com.selmelio.core.model.Hue
import kotlin.math.min

/*
 * The egg artwork, drawn with the same SVG-in-Canvas pipeline as the creatures (see SvgPath / Ctx):
 * a soft shadow on the ground, the shell with its paint spots and tier surface, the wrap drawn on
 * the egg, and cracks that appear as taps accumulate. The art lives in a 340 x 360 view box.
 */

// The egg shell outline: the fill, the clips and the outline all read this.
const val SHELL =
    "M170 40 C240 40, 280 160, 276 220 C272 282, 226 330, 170 330 " +
        "C114 330, 68 282, 64 220 C60 160, 100 40, 170 40 Z"

/**
 * A closed strip across the shell's widest part. Its ends, near x 64 and 276, meet the shell's
 * sides around y 220.
 */
private const val BAND = "M66 198 C130 220, 210 220, 274 198 L276 232 C210 254, 130 254, 64 232 Z"
private const val LOOP_L = "M170 214 C140 188, 112 196, 124 220 C132 236, 160 226, 170 214 Z"
private const val LOOP_R = "M170 214 C200 188, 228 196, 216 220 C208 236, 180 226, 170 214 Z"
/**
 * The zigzag top runs between y 176 and 190, and the body runs straight down to y 360, past the
 * shell; the clip to the shell trims its sides and bottom.
 */
private const val PAPER =
    "M38 190 L60 176 L82 190 L104 176 L126 190 L148 176 L170 190 L192 176 L214 190 L236 176 " +
        "L258 190 L280 176 L302 190 L302 360 L38 360 Z"
/**
 * The same zigzag left open, so stroking it inks only the top edge and not the paper's sides.
 */
private const val PAPER_EDGE =
    "M38 190 L60 176 L82 190 L104 176 L126 190 L148 176 L170 190 L192 176 L214 190 L236 176 " +
        "L258 190 L280 176 L302 190"
/**
 * Heart and star are centred on the origin, so motif rotates and scales them about their own
 * middle.
 */
private const val HEART =
    "M0 10 C-14 0, -16 -12, -8 -14 C-3 -15, 0 -11, 0 -8 C0 -11, 3 -15, 8 -14 C16 -12, 14 0, 0 10 Z"
private const val STAR =
    "M0 -12 L3.5 -4 L12 -3.7 L5.6 2 L7.4 10.5 L0 6 L-7.4 10.5 L-5.6 2 L-12 -3.7 L-3.5 -4 Z"

/**
 * The when is exhaustive over Hue, so adding a Hue value fails to compile until it gets a shell
 * colour here.
 */
private fun shellColor(hue: Hue): Color = when (hue) {
    Hue.PINK -> hex(0xFFC2DA)
    Hue.MINT -> hex(0x8FE8C0)
    Hue.BUTTER -> hex(0xFFE07A)
    Hue.SKY -> hex(0xA3D2FF)
    Hue.TANGERINE -> hex(0xFFB27A)
    Hue.WHITE -> hex(0xFFFFFF)
}

// Ink outline in the shared line colour.
private fun Ctx.line(path: Path, width: Double, round: Boolean = false) {
    // Round caps suit open strokes such as cracks and zigzags; closed shapes use butt caps. Joins
    // are always round.
    stroke(
        path,
        Color(0xFF2B1236),
        width,
        if (round) StrokeCap.Round else StrokeCap.Butt,
        StrokeJoin.Round,
    )
}

// Two ribbon loops and a round knot.
private fun bow(c: Ctx, fill: Color) {
    // Each loop is filled and then outlined, so its ink edge sits on top of the fill.
    for (d in listOf(LOOP_L, LOOP_R)) {
        val p = SvgPath.path(d)
        c.fill(p, fill)
        c.line(p, 5.0)
    }
    val knot = ellipse(170.0, 216.0, 10.0, 10.0)
    c.fill(knot, fill)
    c.line(knot, 5.0)
}

// A small shape placed at (x, y), rotated and scaled; the outline keeps its width after scaling.
private fun motif(
    c: Ctx,
    d: String,
    x: Double,
    y: Double,
    degrees: Double,
    scale: Double = 1.0,
    fill: Color,
    width: Double,
) {
    // The shape is scaled and rotated about its origin and then moved to (x, y).
    val t = c.translate(x, y).rotate(degrees).scale(scale)
    val p = SvgPath.path(d)
    t.fill(p, fill)
    // The width is divided by scale because it is drawn in scaled space. With scale 1.3 and width
    // 4.0 it draws at about 3.08 units, which the scale brings back to 4.0.
    t.line(p, width / scale)
}

private fun drawWrap(wrap: EggWrap, c: Ctx, shell: Path) {
    val ink = Color(0xFF2B1236)
    val pink = Color(0xFFFF5FA2)
    val red = Color(0xFFFF4D3D)
    val yellow = Color(0xFFFFD23F)
    val blue = Color(0xFF2F4BFF)
    val cream = Color(0xFFFFF4F8)
    // Wrap styles by their declaration order in EggWrap.
    when (wrap.ordinal) {
        // The band and both loops share one fill-then-outline loop, and the knot is inlined, so
        // this matches a band plus bow(c, pink).
        0 -> {
            // A ribbon band with a bow in the same colour.
            for (d in listOf(BAND, LOOP_L, LOOP_R)) {
                val p = SvgPath.path(d)
                c.fill(p, pink)
                c.line(p, 5.0)
            }
            val knot = ellipse(170.0, 216.0, 10.0, 10.0)
            c.fill(knot, pink)
            c.line(knot, 5.0)
        }

        1 -> {
            // A pale band with faint stripes and a middle stripe, tied with a bow.
            val band = SvgPath.path(BAND)
            c.fill(band, cream)
            // Clipping to the band cuts the straight rectangles to its curved edges. Nine stripes
            // spaced 24 apart start at x 70 and 262, so the last ends at 274.
            val s = c.clip(band).opacity(0.45)
            for (i in 0 until 9) {
                s.fill(rect(70.0 + i * 24.0, 186.0, 12.0, 76.0), red)
            }
            s.fill(SvgPath.path("M64 209 C130 231, 210 231, 276 209 L276 221 C210 243, 130 243, 64 221 Z"), red)
            // The band outline comes after the stripes so it covers their clipped ends.
            c.line(band, 5.0)
            bow(c, red)
        }

        3 -> {
            // A band with stars on it.
            val band = SvgPath.path(BAND)
            c.fill(band, blue)
            c.line(band, 5.0)
            for ((x, y, deg) in listOf(
                Triple(92.0, 222.0, -10.0),
                Triple(128.0, 233.0, 8.0),
                Triple(212.0, 233.0, -8.0),
                Triple(250.0, 222.0, 12.0),
            )) {
                motif(c, STAR, x, y, deg, fill = yellow, width = 3.0)
            }
            bow(c, yellow)
        }

        2, 4 -> {
            // Zigzag-edged paper over the lower half, with hearts or dots, and a bow above it.
            val s = c.clip(SvgPath.path(SHELL))
            s.fill(SvgPath.path(PAPER), if (wrap == EggWrap.HEARTS) pink else cream)
            if (wrap == EggWrap.HEARTS) {
                // Even indices get cream hearts and odd ones red, giving four cream and three red
                // at scale 1.1.
                listOf(
                    Triple(94.0, 230.0, -12.0),
                    Triple(142.0, 262.0, 8.0),
                    Triple(202.0, 240.0, -6.0),
                    Triple(248.0, 216.0, 14.0),
                    Triple(112.0, 300.0, 10.0),
                    Triple(180.0, 300.0, -10.0),
                    Triple(238.0, 276.0, 0.0),
                ).forEachIndexed { i, (x, y, deg) ->
                    motif(s, HEART, x, y, deg, 1.1, if (i % 2 == 0) cream else red, 3.5)
                }
            } else {
                val dots = listOf(
                    90.0 to 232.0, 146.0 to 236.0, 202.0 to 232.0, 256.0 to 228.0,
                    116.0 to 270.0, 172.0 to 272.0, 228.0 to 268.0,
                    88.0 to 304.0, 144.0 to 308.0, 200.0 to 306.0, 252.0 to 296.0,
                )
                // Colours cycle by i % 3 over the eleven dots: blue, pink, green, then blue again.
                val colors = listOf(blue, pink, Color(0xFF3DDC97))
                dots.forEachIndexed { i, (x, y) ->
                    val p = ellipse(x, y, 10.0, 10.0)
                    s.fill(p, colors[i % 3])
                    s.line(p, 3.5)
                }
            }
            // The paper edge is stroked in the clipped context, so its round-capped ends are
            // trimmed at the shell.
            s.line(SvgPath.path(PAPER_EDGE), 5.0, true)
            // The shell outline is redrawn because the paper covered its inner half.
            c.line(shell, 6.0, true)
            // The bow is raised 28 units so its knot sits near y 188, on the paper's zigzag rather
            // than under it.
            bow(c.translate(0.0, -28.0), if (wrap == EggWrap.HEARTS) yellow else red)
        }

        5 -> {
            // Doodles drawn straight on the shell, with a bare outline bow.
            val s = c.clip(shell)
            s.line(
                SvgPath.path(
                    "M68 214 L84 230 L100 216 L116 232 L132 218 L148 234 L164 220 L180 236 " +
                        "L196 220 L212 234 L228 218 L244 232 L260 216 L274 228",
                ),
                5.0,
                true,
            )
            motif(s, HEART, 112.0, 284.0, -10.0, 1.3, pink, 4.0)
            s.line(
                SvgPath.path("M232 284 C244 272, 258 286, 250 298 C242 308, 224 300, 228 286 C231 278, 240 280, 240 288"),
                4.0,
                true,
            )
            motif(s, STAR, 226.0, 150.0, 12.0, 1.3, yellow, 3.0)
            // The outline is redrawn over the clipped doodles so their ends do not cover the edge.
            c.line(shell, 6.0, true)
            for (d in listOf(LOOP_L, LOOP_R)) {
                c.line(SvgPath.path(d), 4.0)
            }
            // A small ink dot at the point where both loops meet stands in for the knot.
            c.fill(ellipse(170.0, 214.0, 6.0, 6.0), ink)
        }

        else -> throw NoWhenBranchMatchedException()
    }
}

// The tier's surface on the shell (SPECKLED / GOLDEN); drawn between the base fill and the wrap.
private fun drawTier(tier: EggTier, c: Ctx, shell: Path) {
    // PLAIN draws nothing, leaving the base fill and spots as they are.
    when (tier) {
        EggTier.PLAIN -> Unit
        EggTier.SPECKLED -> {
            // Dark speckles scattered over the shell.
            val s = c.clip(shell).opacity(0.85)
            for ((x, y, r) in listOf(
                Triple(150.0, 70.0, 3.0), Triple(186.0, 64.0, 2.5), Triple(108.0, 140.0, 3.5),
                Triple(162.0, 120.0, 4.0), Triple(244.0, 150.0, 3.0), Triple(196.0, 138.0, 2.5),
                Triple(88.0, 190.0, 3.0), Triple(140.0, 176.0, 3.5), Triple(222.0, 186.0, 4.0),
                Triple(176.0, 170.0, 2.5), Triple(150.0, 286.0, 4.0), Triple(196.0, 298.0, 3.0),
                Triple(120.0, 300.0, 2.5), Triple(214.0, 284.0, 3.0),
            )) {
                s.fill(ellipse(x, y, r, r), Color(0xFF2B1236))
            }
        }
        EggTier.GOLDEN -> {
            // The gradient fills the whole shell over the base colour and the paint spots, hiding
            // both.
            val s = c.clip(shell)
            val deep = hex(0xFFAE3F)
            // Golden gradient over the whole shell, then white highlight strokes.
            s.fillBrush(
                shell,
                Brush.linearGradient(
                    0f to Color(0xFFFFF4C8), 0.4f to Color(0xFFFFD23F), 1f to deep,
                    start = Offset(90f, 50f), end = Offset(260f, 320f),
                ),
            )
            for ((d, w, alpha) in listOf(
                Triple("M112 72 Q100 102 98 132", 7.0, 0.75),
                Triple("M126 76 Q118 94 116 110", 3.5, 0.75),
                Triple("M236 270 Q226 292 206 304", 4.0, 0.5),
            )) {
                // Each highlight gets its own opacity, 0.75 or 0.5, from its triple.
                s.opacity(alpha).stroke(SvgPath.path(d), Color.White, w, StrokeCap.Round)
            }
            // White sparkles.
            for ((x, y, r, w) in listOf(StarSpec(238.0, 118.0, 11.0, 3.0), StarSpec(96.0, 168.0, 6.0, 2.5))) {
                // Sparkles use the unclipped context c, so they can reach past the shell edge.
                shape(c.translate(x, y), fourPointStar(r), Color.White, w)
            }
        }
    }
}

fun DrawScope.drawEgg(
    hue: Hue = Hue.MINT,
    wrap: EggWrap = EggWrap.RIBBON,
    wrapped: Boolean = true,
    cracks: Int = 0,
    wobble: Double = 0.0,
    tier: EggTier = EggTier.PLAIN,
) {
    // The view box is scaled to fit inside the canvas and then centred. For a 680 x 360 canvas, s
    // = min(2.0, 1.0) = 1.0, and the art shifts (680 - 340) / 2 = 170 to the right.
    val s = min(size.width / 340.0, size.height / 360.0)
    val ink = Color(0xFF2B1236)
    val root = Ctx(this)
        .translate((size.width - 340.0 * s) / 2.0, (size.height - 360.0 * s) / 2.0)
        .scale(s)

    // The shadow on the ground under the egg.
    root.opacity(0.3).fill(ellipse(170.0, 338.0, 96.0, 12.0), ink)

    // The egg tilts around its base point.
    val e = root.translate(170.0, 330.0).rotate(-6.0 + 8.0 * wobble).translate(-170.0, -330.0)

    // The tilt turns about (170, 330), the shell's bottom point: -6 degrees at wobble 0 and 2
    // degrees at wobble 1. This shell path is parsed once and shared with drawTier and drawWrap
    // for clipping and outlining.
    val shell = SvgPath.path(SHELL)
    e.fill(shell, shellColor(hue))

    // The paint spots on the shell.
    for ((x, y, r) in listOf(
        Triple(128.0, 110.0, 13.0), Triple(210.0, 96.0, 9.0),
        Triple(230.0, 250.0, 12.0), Triple(104.0, 262.0, 9.0),
    )) {
        // Spots come before the tier, so GOLDEN covers them while SPECKLED adds on top.
        e.fill(ellipse(x, y, r, r), hex(0xFF9EC4))
    }

    drawTier(tier, e, shell)

    // The outline follows the tier so the gradient cannot hide it. A wrap may then paint over it
    // and redraw it.
    e.line(shell, 6.0, true)

    // With wrapped false, the shell shows only its tier surface and outline.
    if (wrapped) {
        drawWrap(wrap, e, shell)
    }

    // Cracks, one more per step, drawn over everything.
    val cr = e
    // The first two cracks share the point (158, 160), so they read as one continuous crack.
    val paths = listOf(
        "M98 140 L120 158 L138 134 L158 160",
        "M158 160 L178 134 L198 158 L218 136 L238 152",
        "M140 90 L152 108 L166 92 L180 112",
    )
    // take caps the count: a negative value draws none, and anything above three draws all three.
    // For example, cracks = 2 draws the first two.
    paths.take(maxOf(0, cracks)).forEach { cr.line(SvgPath.path(it), 5.0, true) }
    // The pupil sits just below the first crack, and the white dot is offset up and left as its
    // highlight.
    if (cracks >= 1) {
        // An eye peeking through the first crack.
        cr.fill(ellipse(156.0, 174.0, 5.0, 5.0), ink)
        cr.fill(ellipse(154.5, 172.5, 1.6, 1.6), Color.White)
    }
}
