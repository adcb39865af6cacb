/*
 * Computes the hatch film's timeline as data only. Frame.at clamps a time into the 6 s film and
 * derives the egg's state (bow, cracks, wobble, pop, pet, confetti) from fixed time marks.
 * textBoxes reuses that clamped time to pick the live text layers and work out their rotated,
 * padded bounds. Facts supplies the strings and HatchFilmFonts the typefaces that measure them. No
 * state is kept between calls, so times can be queried in any order.
 */
package com.selmelio.core.art

import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.selmelio.core.model.Hue
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * THE HATCH FILM's score: every timing, every wobble, every word-on-screen, zero pixels. The
 * renderer only draws what these functions hand it.
 *
 * Phase 1 (0–3.5 s): the wrapped egg sways, its bow comes off and the shell cracks.
 * At 3.5 s the egg pops; from 4.0 s the pet shows with confetti, the caption and the maker credit.
 */
object HatchFilm {

    /**
     * A portrait canvas: every text box is centred on x = 540, half of this width.
     */
    const val WIDTH: Int = 1080

    const val HEIGHT: Int = 1920

    /**
     * With DURATION this gives 6.0 × 30 = 180 frames.
     */
    const val FPS: Int = 30

    const val DURATION: Double = 6.0

    // The seconds at which the shell cracks: 2/3 s apart after the first 1.5 s; the last one
    // lands with the pop.
    private val crackTimes: DoubleArray = doubleArrayOf(2.1666666666666665, 2.833333333333333, 3.5)

    /**
     * One TEXT BRICK — a piece of text laid out for the renderer.
     *
     * [element] names the layer the box paints: `"hand"`, `"caption"`, `"maker"` or
     * `"wordmark"`. [left]/[top]/[right]/[bottom] are the padded bounds of the rotated box,
     * [font] the font name.
     */
    data class TextBox(
        val element: String,
        val text: String,
        val font: String,
        val size: Float,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    )

    /**
     * The strings on screen: the caption and the optional maker credit. Names are only shown
     * when [showNames] is set and they are not blank.
     */
    class Facts(petName: String, makerName: String, showNames: Boolean) {
        // A hidden or blank name falls back to the generic phrase, e.g. showNames = false gives
        // "meet your pet!".
        val caption: String = "meet ${shown(showNames, petName) ?: "your pet"}!"
        // Null when no credit is shown, which textBoxes uses to skip the maker box.
        val makerLine: String? = shown(showNames, makerName)?.let { "from $it" }
        // Caption always comes first; the credit is appended only when present.
        val strings: List<String> get() = listOf(caption) + listOfNotNull(makerLine)

        // The name is returned as given, not trimmed; blankness only decides whether it appears.
        private fun shown(flag: Boolean, name: String): String? = name.takeIf { flag && it.isNotBlank() }

        // Equality compares the derived strings, not the inputs, so two Facts built from different
        // hidden names are equal.
        override fun equals(other: Any?) =
            other is Facts && caption == other.caption && makerLine == other.makerLine

        // Built from the same two fields as equals, so equal Facts hash alike.
        override fun hashCode() = 31 * caption.hashCode() + (makerLine?.hashCode() ?: 0)

        override fun toString() = "Facts($caption, $makerLine)"
    }

    /**
     * The font name written into TextBox.font; textBoxes pairs it by hand with fonts.bagel for
     * measuring.
     */
    const val BAGEL: String = "BagelFatOne-Regular"

    const val GAEGU: String = "Gaegu-Bold"
    /**
     * Pixels added on every side of each text box after rotation.
     */
    private const val PAD = 16.0

    /** The state of the film at one point in time. */
    data class Frame(
        val t: Double,
        val wrapped: Boolean,
        val bowProgress: Double,
        val cracks: Int,
        val wobble: Double,
        val popped: Boolean,
        val showsPet: Boolean,
        val confettiProgress: Double,
    ) {
        companion object {
            /** The frame at [time] seconds, clamped to the film. */
            fun at(time: Double): Frame {
                // NaN is fenced to the t = 0 frame before the clamp.
                val c = if (time.isNaN()) 0.0 else min(max(time, 0.0), DURATION)
                // Only one branch applies at a time, and the result at or after 3.5 s is exactly
                // zero.
                val wobble = when {
                    // After the pop the egg is gone — nothing wobbles.
                    c >= 3.5 -> 0.0
                    // Before the cracks: one steady sway.
                    c < 1.5 -> 0.6 * sin(4.0 * PI * c)
                    else -> {
                        // A faint whole-egg shimmer (≈ 2.4π rad/s) plus a decaying shudder after each crack.
                        val base = 0.15 * sin(7.5398223686155035 * c)
                        var crack = 0.0
                        for (ct in crackTimes) {
                            val age = c - ct
                            // Each crack adds a ringing term of 0.9 at age 0 that decays by
                            // e^(−6·age); at 0.45 s it is down to about 0.067 of that, where the
                            // window cuts it off.
                            if (age >= 0.0 && age < 0.45) crack += 0.9 * exp(-6.0 * age) * cos(18.0 * age)
                        }
                        base + crack
                    }
                }
                return Frame(
                    t = c,
                    wrapped = c < 1.5,
                    // The bow comes off between 1.0 s and 1.5 s.
                    bowProgress = ((c - 1.0) / 0.5).coerceIn(0.0, 1.0),
                    cracks = when {
                        c < 1.5 -> 0
                        else -> (floor((c - 1.5) / (2.0 / 3.0) + 1e-9).toInt()).coerceIn(0, 3) // one crack per 2/3 s
                    },
                    wobble = wobble,
                    popped = c >= 3.5,
                    showsPet = c >= 4.0,
                    // The confetti runs from 4.0 s to the end of the film.
                    confettiProgress = ((c - 4.0) / 2.0).coerceIn(0.0, 1.0),
                )
            }
        }
    }

    /**
     * The text boxes live at [time]: the hand-written aside until just after the pop, the caption
     * from 4.2 s, the maker credit from 4.5 s, and the wordmark throughout.
     */
    fun textBoxes(
        time: Double,
        facts: Facts,
        fonts: HatchFilmFonts,
    ): List<TextBox> {
        // Going through Frame.at clamps the time, so NaN shows the t = 0 boxes (hand and wordmark)
        // and times past 6 s show the final set.
        val t = Frame.at(time).t
        val out = mutableListOf<TextBox>()
        // Bounds of a w×h box centred on (cx, cy), grown by extraX/extraY to the right and bottom,
        // scaled by [scale] and rotated [angle] degrees about its centre, then padded by PAD.
        fun add(
            el: String,
            text: String,
            font: String,
            size: Float,
            w: Double,
            h: Double,
            extraX: Double,
            extraY: Double,
            cx: Double,
            cy: Double,
            angle: Double,
            scale: Double,
        ) {
            val a = PI * angle / 180.0
            val xs = ArrayList<Double>(4)
            val ys = ArrayList<Double>(4)
            // Corners are listed clockwise; extraX and extraY grow only the right and bottom
            // edges, so the centre is not moved by them.
            val corners = listOf(-w / 2 to -h / 2, w / 2 + extraX to -h / 2, w / 2 + extraX to h / 2 + extraY, -w / 2 to h / 2 + extraY)
            for ((px, py) in corners) {
                val sx = px * scale
                val sy = py * scale
                // Standard 2-D rotation of the scaled corner; with y pointing down, a negative
                // angle tilts the box anticlockwise on screen.
                xs += cx + cos(a) * sx - sin(a) * sy
                ys += cy + sx * sin(a) + sy * cos(a)
            }
            // Floor and ceil round outward so the integer box covers every fractional corner. For
            // example, w = 100, h = 40, no extras, angle 0, scale 1 and centre (540, 1760) give
            // 474, 1724, 606, 1796.
            out += TextBox(el, text, font, size, floor(xs.min() - PAD).toInt(), floor(ys.min() - PAD).toInt(), ceil(xs.max() + PAD).toInt(), ceil(ys.max() + PAD).toInt())
        }
        // HAND — the tilted aside, gone shortly after the pop.
        if (t < 3.7) {
            val m = Metrics(fonts.gaegu, 64f, "psst… a delivery!")
            add("hand", "psst… a delivery!", GAEGU, 64f, m.width, m.height, 3.0, 3.0, 540.0, 1430.0, -2.0, 1.0)
        }
        // CAPTION — fitted to the width and popping in with an overshooting scale.
        if (t >= 4.2) {
            val caption = facts.caption
            // The same fitted size feeds the measurement and the TextBox, so the bounds match the
            // text drawn.
            val size = fittedFontSize(caption, 900f, 128f, fonts.bagel, 56f)
            val m = Metrics(fonts.bagel, size, caption)
            // The scale runs from 0.6 when easeOutBack returns 0 to 1.0 when it returns 1.
            add("caption", caption, BAGEL, size, m.width, m.height, 6.0, 6.0, 540.0, 1400.0, -3.0, easeOutBack((t - 4.2) / 0.3) * 0.4 + 0.6)
        }
        // MAKER — slides up 20 px into place between 4.5 s and 4.8 s.
        val makerLine = facts.makerLine
        if (t >= 4.5 && makerLine != null) {
            val size = fittedFontSize(makerLine, 760f, 60f, fonts.gaegu, 36f)
            val m = Metrics(fonts.gaegu, size, makerLine)
            val rise = ramp(t, 4.5, 4.8)
            // The box is 56 px wider and 24 px taller than the measured text. Its centre moves
            // from y = 1550 when rise is 0 to 1530 when rise is 1.
            add("maker", makerLine, GAEGU, size, m.width + 56.0, m.height + 24.0, 8.0, 10.0, 540.0, 1530.0 + 20.0 * (1.0 - rise), 2.0, 1.0)
        }
        // WORDMARK — always on screen.
        run {
            val m = Metrics(fonts.bagel, 52f, "selmelio")
            add("wordmark", "selmelio", BAGEL, 52f, m.width, m.height, 3.0, 3.0, 540.0, 1760.0, -3.0, 1.0)
        }
        // Boxes are listed in a fixed order: hand, caption, maker, wordmark, each only when live.
        return out
    }
}

/*
 * Draws one frame of the hatch animation onto a Compose DrawScope from a time value t, using the
 * state that HatchFilm.Frame.at(t) derives from it. drawHatchFilm paints in a fixed order
 * (background, dots, egg or pet, burst, confetti, prompt and pips, caption, maker sticker,
 * wordmark), so later layers cover earlier ones. ramp and easeOutBack turn t into clamped 0..1
 * progress and an overshooting pop. group wraps a block in an alpha layer. Each transform is
 * undone in a finally block, and drawContext.size is put back too, because inset changes it.
 */

/**
 * Heart outline in SVG path syntax, centred near the origin and about 32 units wide, so drawBurst
 * can scale it and move it to the burst centre.
 */
private const val FILM_HEART = "M0 10 C-14 0, -16 -12, -8 -14 C-3 -15, 0 -11, 0 -8 C0 -11, 3 -15, 8 -14 C16 -12, 14 0, 0 10 Z"

/** Largest (rounded-down) font size, not below [minimum], at which [text] fits [maxWidth]. */
fun fittedFontSize(
    text: String,
    maxWidth: Float,
    base: Float,
    typeface: Typeface,
    minimum: Float = 24f,
    tight: Boolean = false,
): Float {
    fun widthOf(size: Float) = Metrics(typeface, size, text, tight).width
    // The width at the base size is measured once. It is then used both for the early return and
    // for the proportional first guess.
    val natural = widthOf(base)
    // Returns base when the text already fits. It also returns base when the measured width is
    // zero or negative, which keeps the division below away from zero.
    if (natural <= maxWidth || natural <= 0.0) return base
    // The first guess scales linearly and rounds down: base 128, natural width 1200 and maxWidth
    // 900 give floor(128·900/1200) = 96. The guess is clamped so it never drops below minimum.
    var size = max(minimum, floor(base * maxWidth / natural).toFloat())
    // Width isn't exactly linear in size; step down until it fits.
    while (size > minimum && widthOf(size) > maxWidth) size -= 1f
    return size
}

internal fun easeOutBack(value: Double): Double {
    // The input is clamped to 0..1 and shifted by one, so u runs from -1 to 0. Values before the
    // start give 0 and values after the end give 1.
    val u = min(max(value, 0.0), 1.0) - 1.0
    // The cubic ends at 0 and 1 but overshoots between them: value 0.5 gives u = -0.5 and 1 −
    // 0.3375 + 0.425 = 1.0875.
    return 1.0 + 2.7 * u * u * u + 1.7 * u * u
}

/**
 * Linear progress from `from` to `to`, clamped to 0..1. For example, ramp(3.6, 3.5, 3.7) = 0.5.
 */
internal fun ramp(t: Double, from: Double, to: Double): Double = min(max((t - from) / (to - from), 0.0), 1.0)

private fun DrawScope.group(alpha: Double, block: DrawScope.() -> Unit) {
    // Fully transparent content is skipped entirely and fully opaque content is drawn without a
    // layer. Only partial alpha pays for saveLayer.
    if (alpha <= 0.0) return
    if (alpha >= 1.0) return block()
    val paint = Paint().apply { this.alpha = alpha.toFloat() }
    // The layer's paint alpha is applied to everything drawn inside when restore composites it.
    // The wide fixed bounds keep translated content from being clipped.
    drawContext.canvas.saveLayer(
        Rect(-4000f, -4000f, 6000f, 6000f),
        paint,
    )
    block()
    drawContext.canvas.restore()
}

// MARK: - Text
// Text is drawn centred on (cx, cy), rotated and scaled there, with an optional
// ink shadow offset under the fill.

private fun DrawScope.filmText(
    text: String,
    typeface: Typeface,
    size: Float,
    cx: Double,
    cy: Double,
    rotation: Double,
    scale: Double,
    fill: Color,
    inkShadow: Double,
) {
    val metrics = Metrics(typeface, size, text)
    val drawContext = drawContext
    val savedSize = drawContext.size
    val canvas = drawContext.canvas
    canvas.save()
    try {
        val transform = drawContext.transform
        transform.translate(cx.toFloat(), cy.toFloat())
        transform.rotate(rotation.toFloat(), androidx.compose.ui.geometry.Offset.Zero)
        transform.scale(scale.toFloat(), scale.toFloat(), androidx.compose.ui.geometry.Offset.Zero)
        val nativeCanvas = canvas.nativeCanvas
        // Shifts the text left by half its measured width so it centres on the translated origin.
        // The baseline y comes from Metrics' height and ascent.
        val x = (-metrics.width / 2).toFloat()
        val y = (-metrics.height / 2 + metrics.ascent).toFloat()
        if (inkShadow > 0) {
            // The shadow is drawn first, moved by inkShadow on both axes, so the fill drawn after
            // it covers it. The same paint is reused, so its colour must be reset before the fill.
            metrics.paint.color = Color(0xFF2B1236).toArgbInt()
            nativeCanvas.drawText(text, x + inkShadow.toFloat(), y + inkShadow.toFloat(), metrics.paint)
        }
        metrics.paint.color = fill.toArgbInt()
        nativeCanvas.drawText(text, x, y, metrics.paint)
    } finally {
        canvas.restore()
        // The size is restored along with the canvas state so the caller's later drawing sees its
        // original bounds.
        drawContext.size = savedSize
    }
}

private fun Color.toArgbInt(): Int = toArgb()

// MARK: - Frame

fun DrawScope.drawHatchFilm(
    t: Double,
    facts: HatchFilm.Facts,
    hue: Hue,
    wrap: EggWrap,
    look: PetLook,
    fonts: HatchFilmFonts,
) {
    val frame = HatchFilm.Frame.at(t)
    drawRect(Color(0xFF2F4BFF))
    drawDots()

    // The egg stage and the pet never draw in the same frame; showsPet picks one.
    if (!frame.showsPet) drawEggStage(frame, hue, wrap)
    drawBurst(frame.t)
    if (frame.showsPet) drawFilmPet(frame, look)
    // Confetti progress runs from 0 at t 4.1 to 1 at t 6.0; t 5.05 gives 0.5.
    if (frame.showsPet) drawConfetti(min(max((frame.t - 4.1) / 1.9, 0.0), 1.0))

    // The prompt and the tap pips, shown until the burst takes over.
    if (frame.t < 3.7) {
        // The prompt fades from full to nothing between t 3.5 and 3.7, as the burst grows.
        val prompt = 1.0 - ramp(frame.t, 3.5, 3.7) // burst absorbs it
        group(prompt) {
            filmText(
                "psst… a delivery!", fonts.gaegu, 64f, 540.0, 1430.0,
                -2.0, 1.0, Color.White, 3.0,
            )
        }
        group(prompt) { drawPips(frame) }
    }
    if (frame.t >= 4.2) {
        // The caption is fitted to 900 wide, starting at 128 and never below 56.
        val captionSize = fittedFontSize(
            facts.caption, 900f, 128f,
            fonts.bagel, 56f,
        )
        // The caption pops over 0.3 after t 4.2, and its scale goes from 0.6 to 1.0. At t 4.35,
        // pop is 1.0875, which gives a scale of 1.035 (an overshoot).
        val pop = easeOutBack((frame.t - 4.2) / 0.30)
        val scale = 0.6 + 0.4 * pop
        group(ramp(frame.t, 4.2, 4.3)) {
            filmText(
                facts.caption, fonts.bagel, captionSize,
                540.0, 1400.0, -3.0, scale, Color.White, 6.0,
            )
        }
    }
    val maker = facts.makerLine
    // The maker sticker appears only once t reaches 4.5 and only when a maker line exists.
    if (frame.t >= 4.5 && maker != null) drawMaker(maker, frame.t, fonts)

    // Wordmark.
    filmText("selmelio", fonts.bagel, 52f, 540.0, 1760.0, -3.0, 1.0, Color(0xFFFF5FA2), 3.0)
}

private fun DrawScope.drawDots() {
    // The grid spacing is 43.2 and the dot radius is 3.84.
    val spacing = 36.0 * 1.2
    val dot = 3.2 * 1.2
    var y = 0.0
    while (y < size.height) {
        var x = 0.0
        while (x < size.width) {
            // Each dot's centre is moved by its radius from the grid point, so the first row and
            // column sit fully inside the canvas.
            drawCircle(
                color = Color.White, radius = dot.toFloat(),
                center = Offset((x + dot).toFloat(), (y + dot).toFloat()), alpha = 0.22f,
            )
            x += spacing
        }
        y += spacing
    }
}

private fun DrawScope.drawEggStage(frame: HatchFilm.Frame, hue: Hue, wrap: EggWrap) {
    val bow = frame.bowProgress
    // Between t 3.5 and 3.8 the egg fades out and grows to 1.15× around (540, 900).
    val arrest = ramp(frame.t, 3.5, 3.8)
    group(1.0 - arrest) {
        // The egg swells a little as it fades into the burst.
        val hatchScale = 1.0 + 0.15 * arrest
        val drawContext = drawContext
        val savedSize = drawContext.size
        drawContext.canvas.save()
        try {
            val transform = drawContext.transform
            transform.scale(hatchScale.toFloat(), hatchScale.toFloat(), androidx.compose.ui.geometry.Offset(540f, 900f))
            // The inset shrinks the drawing area to the egg's box. The inner finally undoes it
            // with negated values before the canvas restore.
            transform.inset(200f, 540f, 200f, 660f)
            try {
                if (frame.wrapped) {
                    drawEgg(hue, wrap, false, 0, frame.wobble)
                    // The wrapped shell fades out while easing up and growing.
                    group(1.0 - bow) {
                        val inner = drawContext
                        val sz = inner.size
                        inner.canvas.save()
                        try {
                            val tf = inner.transform
                            tf.translate(0f, (-16.0 * bow).toFloat())
                            tf.scale((1 + 0.04 * bow).toFloat(), (1 + 0.04 * bow).toFloat(), androidx.compose.ui.geometry.Offset(tf.size.width / 2f, tf.size.height / 2f))
                            drawEgg(hue, wrap, true, 0, frame.wobble)
                        } finally {
                            inner.canvas.restore()
                            inner.size = sz
                        }
                    }
                    drawFwip(bow)
                } else {
                    drawEgg(hue, wrap, false, frame.cracks, frame.wobble)
                }
            } finally {
                drawContext.transform.inset(-200f, -540f, -200f, -660f)
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = savedSize
        }
    }
}

private fun DrawScope.drawFwip(b: Double) {
    // Opacity follows sin(b·π): zero at 0 and 1, full at 0.5.
    val ctx = Ctx(this).opacity(sin(b * PI))
    // The dashes move outward as b rises, from radius 40 to 90, and each dash is 34 long.
    val r = 40.0 + 50.0 * b
    fun dash(angle: Double, offset: Double) = Path().apply {
        moveTo(
            (cos(angle) * r + 340.0 + offset).toFloat(), (sin(angle) * r + 428.0 + offset).toFloat(),
        )
        lineTo(
            (340.0 + cos(angle) * (r + 34) + offset).toFloat(),
            (428.0 + sin(angle) * (r + 34) + offset).toFloat(),
        )
    }
    // The three dashes point up-left, up and up-right, since screen y grows downward. Each gets an
    // ink copy offset by 4, drawn first as a shadow.
    for (deg in doubleArrayOf(-130.0, -90.0, -50.0)) {
        val angle = deg * PI / 180.0
        ctx.stroke(dash(angle, 4.0), Color(0xFF2B1236), 9.0, StrokeCap.Round)
        ctx.stroke(dash(angle, 0.0), Color.White, 9.0, StrokeCap.Round)
    }
}

private fun DrawScope.drawBurst(t: Double) {
    // easeOutBack overshoots, so the radius briefly passes 430 before settling.
    val scaleIn = easeOutBack(ramp(t, 3.5, 3.9))
    val maxR = 430.0
    val r = scaleIn * maxR
    // Skips drawing until the star is at least half a unit in radius.
    if (r <= 0.5) return
    val fade = 1.0 - ramp(t, 3.9, 4.1)
    group(fade) {
        val ink = Color(0xFF2B1236)
        val ctx = Ctx(this)
        val burst = Path()
        // There are 24 vertices, 15° apart, starting at −82°. They alternate between the outer
        // radius r and the inner radius 0.64r, which makes a 12-pointed star.
        for (i in 0 until 24) {
            val rr = if (i % 2 == 0) r else r * 0.64
            val a = (i * 15 - 82) * PI / 180.0
            val pt = androidx.compose.ui.geometry.Offset(
                (540.0 + cos(a) * rr).toFloat(), (900.0 + sin(a) * rr).toFloat(),
            )
            if (i == 0) burst.moveTo(pt.x, pt.y) else burst.lineTo(pt.x, pt.y)
        }
        burst.close()
        // An ink copy shifted by (12, 14) is filled first as a drop shadow under the yellow star.
        ctx.translate(12.0, 14.0).fill(burst, ink)
        ctx.fill(burst, Color(0xFFFFD23F))
        ctx.stroke(burst, ink, 10.0, join = StrokeJoin.Round)
        val disc = circle(540.0, 900.0, r * 0.34)
        ctx.fill(disc, Color.White)
        ctx.stroke(disc, ink, 7.0, join = StrokeJoin.Round)
        // The heart grows with the burst: at r 430 the scale is about 3.58.
        val s = (r / 120.0).toFloat()
        val path = Path().also { path ->
            path.addPath(SvgPath.path(FILM_HEART))
            path.transform(Matrix().also { m ->
                m.translate(540f, 900f)
                m.scale(s, s)
            })
        }
        ctx.fill(path, Color(0xFFFF5FA2))
        ctx.stroke(path, ink, 5.0, join = StrokeJoin.Round)
    }
}

private fun DrawScope.drawFilmPet(frame: HatchFilm.Frame, look: PetLook) {
    // Held item is never drawn in the film.
    val filmLook = look.copy(fx = null)
    // The pet pops over 0.4 from t 4.0 while fading in over the first 0.15. Its scale runs from
    // 0.3 up to 1.0, with an overshoot.
    val pop = easeOutBack((frame.t - 4.0) / 0.40)
    val petScale = (pop * 0.7 + 0.3).toFloat()
    group(ramp(frame.t, 4.0, 4.15)) {
        val drawContext = drawContext
        val savedSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(petScale, petScale, androidx.compose.ui.geometry.Offset(540f, 860f))
            // Negative left and right insets widen the area by 68 on each side, while the top and
            // bottom insets narrow it.
            drawContext.transform.inset(-68f, 252f, -68f, 452f)
            try {
                drawPet(filmLook, frame.t)
            } finally {
                drawContext.transform.inset(68f, -252f, 68f, -452f)
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = savedSize
        }
    }
}

private fun DrawScope.drawConfetti(progress: Double) {
    // u runs from 0 to 2.4. Pieces fly outward, gravity adds 624·u² downward, and opacity falls to
    // zero as u reaches 2.4.
    val u = progress * 2.4
    if (u <= 0.0) return
    val palette = listOf(Color(0xFFFFD23F), Color(0xFFFF5FA2), Color(0xFF3DDC97), Color(0xFFFF4D3D), Color.White)
    val ink = Color(0xFF2B1236)
    val ctx = Ctx(this).translate(0.0, 320.0)
    for (i in 0 until 70) {
        // Each piece's angle and speed are derived from its index alone, so every frame recomputes
        // the same paths. The modulo binds before the addition: i = 1 gives angle 0.4238 and speed
        // (180 + 90.93)·2.4 ≈ 650.
        val seed = i * 12.9898
        val ang = (seed % 6.283)
        val speed = (180.0 + seed * 7.0 % 220.0) * 2.4
        val x = 540.0 + cos(ang) * speed * u
        val y = 540.0 + sin(ang) * speed * u + 624.0 * u * u
        val node = ctx.opacity(max(0.0, 1 - u / 2.4))
            .translate(x, y)
            .rotate((u * 8 + seed) * 180.0 / PI)
        // Every third piece is an ellipse; the rest are rectangles of the same extent.
        val shape = if (i % 3 == 0) ellipse(0.0, 0.0, 12.0, 7.199999999999999)
        else rect(-12.0, -7.199999999999999, 24.0, 14.399999999999999)
        node.fill(shape, palette[i % palette.size])
        node.stroke(shape, ink, 2.5, join = StrokeJoin.Round)
    }
}

private fun DrawScope.drawPips(frame: HatchFilm.Frame) {
    val tapTimes = doubleArrayOf(2.1666666666666665, 2.833333333333333, 3.5)
    val ink = Color(0xFF2B1236)
    for (i in 0 until 3) {
        val age = frame.t - tapTimes[i]
        // Each pip swells for 0.2 after its tap, peaking at 1.25 at 0.1.
        val pulse = if (age >= 0.0 && age < 0.2) 1.0 + sin(age * PI / 0.2) * 0.25 else 1.0
        // The pips sit at x 486, 540 and 594.
        val ctx = Ctx(this).translate((i - 1) * 54 + 540.0, 1530.0).scale(pulse)
        // A pip turns yellow once its index is below the current crack count.
        ctx.fill(circle(0.0, 0.0, 18.0), if (i < frame.cracks) Color(0xFFFFD23F) else Color.White)
        ctx.stroke(circle(0.0, 0.0, 14.5), ink, 7.0)
    }
}

private fun DrawScope.drawMaker(text: String, t: Double, fonts: HatchFilmFonts) {
    // The maker line sits in a tilted sticker sized to its fitted text.
    val fontSize = fittedFontSize(text, 760f, 60f, fonts.gaegu, 36f)
    val metrics = Metrics(fonts.gaegu, fontSize, text)
    // The chip is the text's measured box plus 56 of horizontal padding and 24 of vertical
    // padding.
    val chipWidth = metrics.width + 56.0
    val chipHeight = metrics.height + 24.0
    val appear = ramp(t, 4.5, 4.8)
    // The sticker rises 20 into place as it fades in, between t 4.5 and 4.8.
    val chipY = 1530.0 + 20.0 * (1 - appear)
    val ink = Color(0xFF2B1236)
    group(appear) {
        val ctx = Ctx(this).translate(540.0, chipY).rotate(2.0)
        // The ink copy offset by (8, 10) forms the sticker's shadow. The stroke is inset by 3 so
        // it sits inside the fill.
        ctx.fill(roundedRect(-chipWidth / 2 + 8, -chipHeight / 2 + 10, chipWidth, chipHeight, 14.0), ink)
        ctx.fill(roundedRect(-chipWidth / 2, -chipHeight / 2, chipWidth, chipHeight, 14.0), Color(0xFFFFFBEA))
        ctx.stroke(roundedRect(-chipWidth / 2 + 3, -chipHeight / 2 + 3, chipWidth - 6, chipHeight - 6, 11.0), ink, 6.0)
        // The text uses the same centre and 2° tilt as the chip but draws through filmText, so it
        // stays aligned with it.
        filmText(
            text, fonts.gaegu, fontSize, 540.0,
            chipY, 2.0, 1.0, ink, 0.0,
        )
    }
}
