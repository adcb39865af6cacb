/*
 * Computes the hatch film's timeline as data only. Frame.at clamps a time into the 6 s film and
 * derives the egg's state (bow, cracks, wobble, pop, pet, confetti) from fixed time marks.
 * textBoxes reuses that clamped time to pick the live text layers and work out their rotated,
 * padded bounds. Facts supplies the strings and HatchFilmFonts the typefaces that measure them. No
 * state is kept between calls, so times can be queried in any order.
 */
package com.selmelio.core.art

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
