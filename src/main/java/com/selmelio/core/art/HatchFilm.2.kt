/*
 * Draws one frame of the hatch animation onto a Compose DrawScope from a time value t, using the
 * state that HatchFilm.Frame.at(t) derives from it. drawHatchFilm paints in a fixed order
 * (background, dots, egg or pet, burst, confetti, prompt and pips, caption, maker sticker,
 * wordmark), so later layers cover earlier ones. ramp and easeOutBack turn t into clamped 0..1
 * progress and an overshooting pop. group wraps a block in an alpha layer. Each transform is
 * undone in a finally block, and drawContext.size is put back too, because inset changes it.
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
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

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
    linear: Boolean = false,
): Float {
    fun widthOf(size: Float) = Metrics(typeface, size, text, linear).width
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
    val filmLook = look.copy(heldItem = null)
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
