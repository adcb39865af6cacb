/*
 * Renders a share card into an opaque PNG byte array. Every shape is drawn through DrawScope on a
 * fixed-size bitmap at density 1, so one unit is one pixel. png creates the canvas and calls
 * drawShareCard. drawShareCard gets placement from layout and text from words, then paints in a
 * fixed back-to-front order: background, gingham, decorations, title, pet, polaroid and arrow,
 * name pill, band and wordmark. The private helpers all draw around a local origin that at() sets
 * up, so each piece is written as if centred at (0, 0).
 */
package com.selmelio.core.art

import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.ShareCard
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the share cards with [DrawScope] code and encodes them as PNG.
 */
object ShareCards {

    /**
     * Label under the polaroid photo on glow-up cards; it sits at index 2 of the glow-up word
     * list.
     */
    private const val BEFORE = "before"
    /**
     * Path data for the yellow inner flame, in the same 100 by 120 box as FLAME_OUTER, so the same
     * scaling lines the two paths up.
     */
    const val FLAME_INNER = "M50 58 C58 72, 70 80, 68 96 C66 108, 58 114, 50 114 C42 114, 34 108, 33 96 C32 84, 42 76, 50 58 Z"
    /**
     * Path data for the red outer flame, in a 100 by 120 box; flame() maps that box onto the
     * requested width and height.
     */
    const val FLAME_OUTER = "M50 4 C62 30, 92 44, 90 78 C88 104, 70 118, 50 118 C30 118, 12 104, 10 78 C9 58, 24 46, 30 30 C36 44, 40 50, 46 52 C44 34, 44 18, 50 4 Z"
    /**
     * ARGB colour as a Long, in the same form as the other colour literals that text() and
     * sticker() take.
     */
    const val WHITE = 0xFFFFFFFF
    /**
     * Always the last entry of words(), which is how drawShareCard finds the wordmark text.
     */
    const val WORDMARK = "selmelio"

    /**
     * Per-slot x jitter in pixels for filled flies; flies() reads index i for slot i, so these
     * arrays must hold at least five entries.
     */
    private val jx = doubleArrayOf(0.0, 6.0, -4.0, 5.0, -3.0)
    private val jy = doubleArrayOf(-6.0, 4.0, -8.0, 2.0, -2.0)
    /**
     * Per-slot rotation in degrees for filled flies, so the row does not look stamped out.
     */
    private val rot = doubleArrayOf(-10.0, 8.0, -4.0, 12.0, -6.0)

    /**
     * Always produces the full size.width by size.height bitmap; any drawing outside it is
     * clipped.
     */
    fun png(kind: ShareCard.Kind, size: ShareCard.Size, facts: ShareCard.Facts,
            look: PetLook, fonts: HatchFilmFonts): ByteArray {
        val w = size.width; val h = size.height
        // Nothing fills the bitmap before drawShareCard, so the background rect is needed for
        // every pixel to be set.
        val bmp = ImageBitmap(w, h)
        // Density 1 keeps all the pixel numbers in drawShareCard at face value on any device.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bmp), Size(w.toFloat(), h.toFloat())) {
            drawShareCard(kind, size, facts, look, fonts)
        }
        // The card is opaque; drop the alpha channel before encoding.
        val noAlpha = bmp.asAndroidBitmap().apply { setHasAlpha(false) }
        val out = ByteArrayOutputStream()
        // check throws IllegalStateException when compress reports failure, so callers never get
        // an empty or partial array. PNG is lossless, so the quality argument of 100 has no effect
        // on it.
        check(noAlpha.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            "share card PNG encoding failed"
        }
        return out.toByteArray()
    }

    /** Placement of the pet and, on glow-up cards, of the polaroid with its own look. */
    data class CardLayout(
        val pet: ShareCard.PetBox,
        val petLook: PetLook,
        val polaroid: ShareCard.Polaroid?,
        val polaroidLook: PetLook?,
    )

    /**
     * Layout for one card. The pet is drawn without its accessory; on glow-up cards it
     * takes the last stage mood, and the polaroid shows the first mood without gear.
     */
    internal fun layout(
        kind: ShareCard.Kind,
        size: ShareCard.Size,
        look: PetLook,
    ): CardLayout {
        /**
         * The stage moods can be empty; both look choices below fall back in that case.
         */
        val stage = ShareCard.petMoods(kind, size)
        /**
         * The accessory is always removed from the main pet. Only glow-up cards replace the mood,
         * and only when a last stage mood exists; otherwise the caller's mood is kept.
         */
        val afterLook = look.copy(fx = null).let {
            if (kind == ShareCard.Kind.GLOWUP) stage.lastOrNull()?.let { mood -> it.copy(mood = mood) } ?: it else it
        }
        return CardLayout(
            pet = ShareCard.petBox(kind, size),
            petLook = afterLook,
            polaroid = when (kind) {
                // Only glow-up cards get a polaroid; drawShareCard skips the polaroid block when
                // this or polaroidLook is null.
                ShareCard.Kind.GLOWUP -> ShareCard.polaroid(size)
                else -> null
            },
            polaroidLook = when (kind) {
                // The before look takes the first stage mood, or GREMLIN when there are no stage
                // moods, and always loses both gear and accessory.
                ShareCard.Kind.GLOWUP -> look.copy(
                    mood = stage.firstOrNull() ?: Mood.GREMLIN,
                    gear = Gear.NONE, fx = null,
                )
                else -> null
            },
        )
    }

    /** Height of the text box without the font's leading. */
    internal val Metrics.box: Double
        get() = height - paint.fontMetrics.leading

    /** Moves a box of [size] centred at [c] so that its edge lands on a whole pixel. */
    internal fun snap(c: Double, size: Double): Double {
        // Rounds the box's top edge to the nearest whole pixel, then adds the half size back.
        // Example: c = 120 and size = 61 gives half 30.5, and floor(89.5 + 0.5) + 30.5 = 120.5, so
        // the top edge lands on 90.
        val half = size / 2.0
        return floor(c - half + 0.5) + half
    }

    /** Every string this card draws, in the order the card lists them. */
    fun drawnTexts(
        kind: ShareCard.Kind,
        size: ShareCard.Size,
        facts: ShareCard.Facts,
    ): List<String> = words(kind, facts)

    /**
     * Index positions are a contract with drawShareCard, which reads words[2] to words[5] by
     * number. The gremlin list holds days at index 4 and crustyLabel at index 5 for the badge, and
     * fliesLabel at index 3 for the band. The glow-up list holds BEFORE at index 2 for the
     * polaroid.
     */
    private fun words(kind: ShareCard.Kind, f: ShareCard.Facts): List<String> = when (kind) {
        ShareCard.Kind.GREMLIN ->
            listOf(f.gremlinTitle, f.petName, f.gremlinLine, f.fliesLabel, f.days.toString(), f.crustyLabel, WORDMARK)
        ShareCard.Kind.GLOWUP ->
            listOf(f.glowupTitle, f.petName, BEFORE, f.glowupLine, f.glowupSubline, WORDMARK)
        ShareCard.Kind.STREAK ->
            listOf(f.streakTitle, f.petName, f.streakLine, f.streakSubline, WORDMARK)
    }

    /**
     * The layout parameter defaults to layout(), so callers can pass a precomputed CardLayout.
     * Steps run back to front, and each later step paints over the earlier ones.
     */
    internal fun DrawScope.drawShareCard(
        kind: ShareCard.Kind,
        size: ShareCard.Size,
        facts: ShareCard.Facts,
        look: PetLook,
        fonts: HatchFilmFonts,
        layout: CardLayout = this@ShareCards.layout(kind, size, look),
    ) {
        // Any size other than STORY uses the square values below.
        val story = size == ShareCard.Size.STORY
        // Square value first, story value second.
        fun v(square: Double, tall: Double) = if (story) tall else square

        val words = words(kind, facts)
        val title = words[0]; val name = words[1]

        // The background colour string is read as hex digits once the leading '#' is removed; a
        // string that is not hex makes toLong throw.
        drawRect(hex(ShareCard.backgroundInk(kind).removePrefix("#").toLong(16)))
        // Streak cards get a faint red stripe, and the other kinds get a faint white one.
        gingham(
            if (kind == ShareCard.Kind.STREAK) Color(0xFFFF4D3D).copy(alpha = 0.12f)
            else Color.White.copy(alpha = 0.16f)
        )
        when (kind) {
            // For gremlin cards the badge shows the days count (words[4]) over the crusty label
            // (words[5]).
            ShareCard.Kind.GREMLIN -> badge(words[4], words[5], story, fonts)
            ShareCard.Kind.GLOWUP -> sparkles(
                if (story) listOf(Triple(930.0, 560.0, 52.0), Triple(980.0, 1200.0, 34.0), Triple(200.0, 1150.0, 30.0))
                else listOf(Triple(150.0, 230.0, 36.0), Triple(930.0, 230.0, 44.0), Triple(960.0, 600.0, 28.0))
            )
            ShareCard.Kind.STREAK -> {
                sparkles(
                    if (story) listOf(Triple(160.0, 620.0, 44.0), Triple(960.0, 1180.0, 30.0))
                    else listOf(Triple(170.0, 270.0, 36.0), Triple(190.0, 600.0, 24.0))
                )
                // The flame always sits at x 880; only its y and size change between the square
                // and the story layout.
                flame(880.0, v(310.0, 620.0), v(150.0, 220.0), v(180.0, 264.0))
            }
        }

        // --- title sticker ---
        val glowup = kind == ShareCard.Kind.GLOWUP
        // The title shrinks to fit within 820 px, up to 104 px.
        val titleSize = fittedFontSize(title, 820f, 104f, fonts.bagel, tight = true)
        val titleMetrics = Metrics(fonts.bagel, titleSize, title, true)
        // The sticker is 80 px wider than the text and 36 px taller than its box, so there is 40
        // px of padding on each side and 18 px above and below.
        val titleW = ceil(titleMetrics.width) + 80.0
        val titleH = ceil(titleMetrics.box) + 36.0
        // The title centre is snapped so that the sticker's top edge sits on a whole pixel before
        // the -4 degree tilt.
        val titleY = snap(v(120.0, 330.0), titleH)
        at(540.0, titleY, -4.0) {
            sticker(titleW, titleH, 28.0, if (glowup) 0xFFFFD23F else 0xFFFFF4F8)
            text(title, fonts.bagel, titleSize, 0.0, 0.0,
                if (glowup) 0xFF2B1236 else 0xFFFF4D3D, if (glowup) WHITE else 0xFF2B1236, 5.0)
        }

        // --- the pet ---
        petIn(layout.petLook, layout.pet.x - layout.pet.size / 2.0,
            layout.pet.y - layout.pet.size / 2.0, layout.pet.size)

        // --- glow-up: the before look on a polaroid, with an arrow to the pet ---
        if (kind == ShareCard.Kind.GLOWUP) {
            // Read into locals so that the null checks below smart-cast both values.
            val polaroid = layout.polaroid
            val polaroidLook = layout.polaroidLook
            if (polaroid != null && polaroidLook != null) {
                // imgW is the side of the olive photo square, and petSide is the smaller pet drawn
                // centred inside it.
                val imgW = v(200.0, 260.0)
                val petSide = v(180.0, 240.0)
                val lbl = v(32.0, 40.0).toFloat()
                val labelMetrics = Metrics(fonts.gaegu, lbl, words[2], true)
                at(polaroid.centerX, polaroid.centerY, polaroid.rotationDegrees) {
                    sticker(polaroid.width, polaroid.height, v(16.0, 20.0), 0xFFFFF4F8)
                    // Centres the column of photo, 6 px gap and label box on the polaroid's
                    // origin. Example: imgW 200 and a 40 px label box give imgY = -(200 + 6 + 40)
                    // / 2 = -123.
                    val imgY = -(imgW + 6.0 + labelMetrics.box) / 2.0
                    Ctx(this).fill(rect(-imgW / 2.0, imgY, imgW, imgW), Color(0xFF8E9C63))
                    // The pet box is inset by (imgW - petSide) / 2 from the photo's top, for
                    // example (200 - 180) / 2 = 10 px on the square card.
                    petIn(polaroidLook, -petSide / 2.0, imgY + (imgW - petSide) / 2.0, petSide)
                    text(words[2], fonts.gaegu, lbl, 0.0, imgY + imgW + 6.0 + labelMetrics.box / 2.0,
                        0xFF2B1236, null, 0.0)
                }
            }
            // The arrow is drawn even when the polaroid is missing.
            arrow(story)
        }

        // --- name pill ---
        val nameSize = fittedFontSize(name, 820f, 88f, fonts.bagel, tight = true)
        val nameMetrics = Metrics(fonts.bagel, nameSize, name, true)
        val nameW = ceil(nameMetrics.width) + 80.0
        val nameH = ceil(nameMetrics.box) + 28.0
        // Name pill heights differ per kind so the pill clears each kind's band.
        val nameY = when (kind) {
            ShareCard.Kind.GREMLIN -> v(690.0, 1300.0)
            ShareCard.Kind.GLOWUP -> v(720.0, 1400.0)
            ShareCard.Kind.STREAK -> v(710.0, 1330.0)
        }
        at(540.0, nameY, 2.0) {
            val c = Ctx(this)
            // Half the shorter side as the radius turns the rectangle into a full pill.
            val r = min(nameW, nameH) / 2.0
            val x = -nameW / 2.0; val y = -nameH / 2.0
            // Dark copy offset 8 px right and 10 px down, painted first so it shows as a drop
            // shadow.
            c.fill(roundedRect(8.0 + x, 10.0 + y, nameW, nameH, r), ink())
            c.fill(roundedRect(x, y, nameW, nameH, r), Color(0xFFFFF4F8))
            // A 6 px stroke on a path inset 3 px covers exactly the pill's outer 6 px, keeping the
            // outline inside the fill edge.
            c.stroke(roundedRect(x + 3.0, y + 3.0, nameW - 6.0, nameH - 6.0, r - 3.0), ink(), 6.0)
            text(name, fonts.bagel, nameSize, 0.0, 0.0, 0xFF2B1236, null, 0.0)
        }

        // --- band with the card's lines ---
        val (bandTop, bandBottom) = when (kind) {
            // Pixel band tops and bottoms; the sticker below takes its height from their
            // difference and centres on their midpoint.
            ShareCard.Kind.GREMLIN -> if (story) 1390.0 to 1640.0 else 770.0 to 1000.0
            ShareCard.Kind.GLOWUP -> if (story) 1480.0 to 1660.0 else 800.0 to 990.0
            ShareCard.Kind.STREAK -> if (story) 1410.0 to 1640.0 else 790.0 to 990.0
        }
        at(540.0, (bandTop + bandBottom) / 2.0, 0.0) {
            sticker(936.0, bandBottom - bandTop, 32.0, 0xFFFFF4F8)

            // Each band line is fitted within 840 px, just inside the 936 px band sticker, with
            // maxSize as its upper limit.
            fun line(str: String, maxSize: Double, y: Double) {
                val lineSize = fittedFontSize(str, 840f, maxSize.toFloat(), fonts.gaegu, tight = true)
                text(str, fonts.gaegu, lineSize, 0.0, y, 0xFF2B1236, null, 0.0)
            }

            when (kind) {
                ShareCard.Kind.GREMLIN -> {
                    line(words[2], v(64.0, 70.0), -v(52.0, 62.0))
                    // The flies label and the five fly slots share one row, so the label's fitted
                    // width is measured first to centre the whole row.
                    val subline = fittedFontSize(words[3], 840f, v(56.0, 60.0).toFloat(), fonts.gaegu, tight = true)
                    val lw = Metrics(fonts.gaegu, subline, words[3], true).width
                    val gap = v(104.0, 112.0)
                    // Row width is the label, a 56 px gap and five slots of gap each. Example: lw
                    // 200 and gap 104 give 200 + 56 + 520 = 776, so left = -388.
                    val left = -(lw + 56.0 + 5.0 * gap) / 2.0
                    text(words[3], fonts.gaegu, subline, left + lw / 2.0, 56.0, 0xFF2B1236, null, 0.0)
                    // The fly block's centre is 2.5 gaps past its start. For the example above
                    // that is -388 + 256 + 260 = 128.
                    flies(facts.flies, left + lw + 56.0 + 2.5 * gap, 56.0, v(3.1, 3.4), gap)
                }

                ShareCard.Kind.GLOWUP -> {
                    line(words[3], 64.0, -36.0)
                    // The glow-up subline uses a fixed 48 px size and is not fitted to the band
                    // width.
                    text(words[4], fonts.gaegu, 48f, 0.0, 44.0, 0xFFFF5FA2, 0xFF2B1236, 2.0)
                }

                ShareCard.Kind.STREAK -> {
                    line(words[2], 64.0, -40.0)
                    line(words[3], 52.0, 40.0)
                }
            }
        }

        // --- wordmark ---
        val lastWord = words.last()
        // On glow-up cards the wordmark is pale with a 4 px shadow; on the other kinds it is pink
        // with a 3 px shadow.
        val markInk = if (glowup) 0xFFFFF4F8 else 0xFFFF5FA2
        val markOffset = if (glowup) 4.0 else 3.0
        val markX = if (story) 540.0 else 898.0
        // Story cards centre the wordmark at x 540; square cards put it at the bottom right.
        val markY = if (story) { if (glowup) 1740.0 else 1720.0 } else 978.0
        at(markX, markY, -3.0) {
            text(lastWord, fonts.bagel, v(44.0, 52.0).toFloat(), 0.0, 0.0, markInk, 0xFF2B1236, markOffset)
        }
    }

    // ---------------- drawing primitives ----------------

    /** Runs [block] translated to (x, y) and rotated by [degrees] about that point. */
    internal fun DrawScope.at(x: Double, y: Double, degrees: Double, block: DrawScope.() -> Unit) {
        // Translation comes first, so the rotation turns about (x, y) and block draws around its
        // own origin.
        withTransform({
            translate(x.toFloat(), y.toFloat())
            rotate(degrees.toFloat(), Offset.Zero)
        }) {
            block()
        }
    }

    /** Text centred on (x, y), with an optional shadow drawn [offset] px down and right. */
    internal fun DrawScope.text(
        text: String, typeface: Typeface, size: Float, x: Double, y: Double,
        color: Long, shadow: Long?, offset: Double,
    ) {
        // A new Metrics is built on every call, so changing its paint colour below never leaks
        // into other text.
        val metrics = Metrics(typeface, size, text, true)
        val left = (x - metrics.width / 2.0).toFloat()
        // Puts the top of the leading-free box at y - box / 2 and adds the ascent from there, so
        // the text box is centred on y.
        val baseline = (y - metrics.box / 2.0 + metrics.ascent).toFloat()
        drawContext.canvas.nativeCanvas.let { n ->
            if (shadow != null && offset > 0.0) {
                metrics.paint.color = Color(shadow).toArgb()
                val o = offset.toFloat()
                n.drawText(text, left + o, o + baseline, metrics.paint)
            }
            metrics.paint.color = Color(color).toArgb()
            n.drawText(text, left, baseline, metrics.paint)
        }
    }

    /** Draws the pet into the [side]-square box whose top-left corner is (x, y). */
    internal fun DrawScope.petIn(look: PetLook, x: Double, y: Double, side: Double) {
        // Shrinking the right and bottom insets leaves a side by side draw area at (x, y), which
        // drawPet fills.
        translate(x.toFloat(), y.toFloat()) {
            inset(0f, 0f, size.width - side.toFloat(), size.height - side.toFloat()) {
                drawPet(look, 0.6, 0.0, calm = true)
            }
        }
    }

    /** Rounded sticker centred on the origin, with a drop shadow and an inner outline. */
    internal fun DrawScope.sticker(
        w: Double, h: Double, r: Double, fill: Long,
        outline: Double = 7.0, shadowX: Double = 10.0, shadowY: Double = 12.0,
    ) {
        // Slightly uneven corners, shrunk by [inset] for the outline.
        fun shape(x: Double, y: Double, sw: Double, sh: Double, inset: Double): Path {
            // Radii are reduced by the inset and clamped at zero, so small stickers never get a
            // negative corner radius.
            fun c(radius: Double) = CornerRadius(max(0.0, radius - inset).toFloat())
            return Path().apply {
                // The four corners get r + 4, r - 4, r + 2 and r - 2, in RoundRect's order of
                // top-left, top-right, bottom-right and bottom-left.
                addRoundRect(
                    RoundRect(
                        x.toFloat(), y.toFloat(), (x + sw).toFloat(), (y + sh).toFloat(),
                        c(r + 4.0), c(r - 4.0), c(r + 2.0), c(r - 2.0),
                    )
                )
            }
        }

        val c = Ctx(this)
        val x = -w / 2.0; val y = -h / 2.0
        // The shadow uses the same shape shifted by shadowX and shadowY and is painted first,
        // under the fill.
        c.fill(shape(x + shadowX, y + shadowY, w, h, 0.0), ink())
        c.fill(shape(x, y, w, h, 0.0), Color(fill))
        val i = outline / 2.0
        // The outline path is inset by half the stroke width, so the stroke's outer edge meets the
        // sticker edge, as in the name pill.
        c.stroke(shape(x + i, y + i, w - outline, h - outline, i), ink(), outline)
    }

    /** Every other 90 px column and row, painted with [stripe]. */
    internal fun DrawScope.gingham(stripe: Color) {
        val tile = 90f
        // The +1 covers a partial last tile. For a width of 1080 that gives columns 0, 2, ... 12,
        // and the last one starts off canvas. Where a column and a row cross, the translucent
        // stripe is painted twice, which darkens the square.
        for (column in 0 until (size.width / tile).toInt() + 1 step 2) {
            drawRect(stripe, Offset(column * tile, 0f), Size(tile, size.height))
        }
        for (row in 0 until (size.height / tile).toInt() + 1 step 2) {
            drawRect(stripe, Offset(0f, row * tile), Size(size.width, tile))
        }
    }

    private fun DrawScope.badge(number: String, label: String, story: Boolean, fonts: HatchFilmFonts) {
        val d = if (story) 240.0 else 200.0
        // The number may use 150 px per 200 px of diameter, so the story badge allows 180 px.
        val nMaxWidth = (150.0 * d / 200.0).toFloat(); val nMaxSize = if (story) 108f else 92f
        val nSize = fittedFontSize(number, nMaxWidth, nMaxSize, fonts.bagel, tight = true)
        val lSize = if (story) 36f else 34f
        val mB = Metrics(fonts.bagel, nSize, number, true)
        val mG = Metrics(fonts.gaegu, lSize, label, true)
        at(if (story) 200.0 else 205.0, if (story) 600.0 else 300.0, -8.0) {
            val c = Ctx(this)
            c.fill(circle(8.0, 10.0, d / 2.0), ink())
            c.fill(circle(0.0, 0.0, d / 2.0), Color(0xFFFF4D3D))
            c.stroke(circle(0.0, 0.0, d / 2.0 - 3.5), ink(), 7.0)
            // The number box and the label box overlap by 10 px. top centres their combined height
            // on the badge's centre.
            val top = -(mB.box + mG.box - 10.0) / 2.0
            text(number, fonts.bagel, nSize, 0.0, top + mB.box / 2.0, WHITE, 0xFF2B1236, 4.0)
            text(label, fonts.gaegu, lSize, 0.0, top + mB.box - 10.0 + mG.box / 2.0, WHITE, null, 0.0)
        }
    }

    /** Four-point stars at (x, y) with radius, one per triple. */
    internal fun DrawScope.sparkles(list: List<Triple<Double, Double, Double>>) {
        // Each star is placed by at() with no rotation, so the star path is built around the
        // origin.
        for ((x, y, radius) in list) {
            at(x, y, 0.0) {
                val c = Ctx(this)
                val star = fourPointStar(radius)
                c.fill(star, Color(0xFFFFD23F))
                c.stroke(star, ink(), 5.0, join = StrokeJoin.Round)
            }
        }
    }

    /** Flame drawn from its 100x120 path, scaled to [w] x [h] and centred on (cx, cy). */
    internal fun DrawScope.flame(cx: Double, cy: Double, w: Double, h: Double, degrees: Double = 10.0) {
        at(cx, cy, degrees) {
            // Maps the 100 by 120 path box onto w by h, centred on the local origin.
            fun scaled(svg: String): Path = Path().apply {
                addPath(SvgPath.path(svg))
                transform(Matrix().apply {
                    translate((-w / 2.0).toFloat(), (-h / 2.0).toFloat())
                    scale((w / 100.0).toFloat(), (h / 120.0).toFloat())
                })
            }

            val c = Ctx(this)
            val outer = scaled(FLAME_OUTER)
            c.fill(outer, Color(0xFFFF4D3D))
            // The outline scales with width, with 6 px at 150 px wide. The 220 px story flame gets
            // about 8.8 px.
            c.stroke(outer, ink(), 6.0 * w / 150.0, join = StrokeJoin.Round)
            c.fill(scaled(FLAME_INNER), Color(0xFFFFD23F))
        }
    }

    private fun DrawScope.arrow(story: Boolean) {
        // Points are the curve start, two control points and the tip, in card pixels.
        val pts = if (story) listOf(380.0 to 700.0, 470.0 to 640.0, 540.0 to 680.0, 560.0 to 760.0)
        else listOf(395.0 to 395.0, 470.0 to 340.0, 540.0 to 370.0, 545.0 to 430.0)
        // Destructuring reads the first four entries of the list.
        val (p0, p1, p2, tip) = pts
        val c = Ctx(this)
        val path = Path().apply {
            moveTo(p0.first.toFloat(), p0.second.toFloat())
            cubicTo(p1.first.toFloat(), p1.second.toFloat(), p2.first.toFloat(), p2.second.toFloat(), tip.first.toFloat(), tip.second.toFloat())
        }
        // arrowhead: two 40px strokes ±28° from the tip
        val ang = atan2(tip.second - p2.second, tip.first - p2.first)
        for (d in doubleArrayOf(-28.0, 28.0)) {
            // Adding PI points back along the curve, and the ±28 degrees opens the two barbs.
            val a = ang + PI + d * PI / 180.0
            path.moveTo(tip.first.toFloat(), tip.second.toFloat())
            path.lineTo((tip.first + cos(a) * 40.0).toFloat(), (tip.second + sin(a) * 40.0).toFloat())
        }
        c.stroke(path, ink(), 8.0, cap = StrokeCap.Round, join = StrokeJoin.Round)
    }

    /** Five fly slots centred on (cx, cy): [filled] flies, the rest dashed empty rings. */
    private fun DrawScope.flies(filled: Int, cx: Double, cy: Double, scale: Double, gap: Double) {
        fun p(x: Double, y: Double): Pair<Float, Float> = (x * scale).toFloat() to (y * scale).toFloat()

        // Slot i is centred at cx + (i - 2) * gap. A filled count of 5 or more fills every slot,
        // and 0 or less leaves all of them as empty rings.
        for (i in 0 until 5) {
            val step = cx + (i - 2) * gap
            if (i < filled) {
                // The jitter and tilt apply only to filled flies; empty rings stay on the exact
                // slot centre.
                val c = Ctx(this).translate(step + jx[i], cy + jy[i]).rotate(rot[i])
                for (side in doubleArrayOf(-1.0, 1.0)) {
                    // The wings mirror each other: offset ±5 scaled px sideways and tilted ±30
                    // degrees.
                    val wing = c.translate(side * 5.0 * scale, -6.0 * scale).rotate(side * 30.0)
                    val wingPath = ellipse(0.0, 0.0, 6.0 * scale, scale * 3.5)
                    wing.opacity(0.9).fill(wingPath, Color.White)
                    wing.stroke(wingPath, ink(), 9.0)
                }
                val path = Path()
                // A short dashed curve to the fly's left, drawn as a trail, in scaled local units.
                val m0 = p(-14.0, 6.0); val c1 = p(-22.0, 0.0)
                val c2 = p(-20.0, -8.0); val end = p(-12.0, -6.0)
                path.moveTo(m0.first, m0.second)
                path.cubicTo(c1.first, c1.second, c2.first, c2.second, end.first, end.second)
                c.stroke(path, ink(), 2.0 * scale, cap = StrokeCap.Round,
                    dash = floatArrayOf((3.0 * scale).toFloat(), (6.0 * scale).toFloat()))
                // The body is drawn after the wings and trail, so it sits on top of them.
                c.fill(circle(0.0, 0.0, 5.0 * scale), ink())
            } else {
                // An empty slot is a faint dashed ring in slot coordinates. Its stroke and dash
                // sizes do not grow with scale.
                Ctx(this).opacity(0.45).stroke(circle(step, cy, 5.0 * scale), ink(),
                    3.0, cap = StrokeCap.Round, dash = floatArrayOf(6f, 10f))
            }
        }
    }
}
