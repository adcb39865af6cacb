/*
 * Renders the wrapped recap cards into opaque PNG byte arrays: one card per exportable RecapCard,
 * and the quiet card for a period in which nothing was sent. Every card is painted on a fixed-size
 * bitmap at density 1, so one unit is one pixel, with the share cards' own pieces (stickers,
 * centred and fitted text, the pet, sparkles). Every word on a card comes from WrappedFacts, the
 * same values its strings and accessibilityLabel read, and each card paints back to front: its
 * RecapCard background and stripes, the period sticker, the card's own body, then the wordmark.
 */
package com.selmelio.core.art

import android.graphics.Bitmap
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.WrappedFacts
import java.io.ByteArrayOutputStream
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the wrapped cards with [DrawScope] code and encodes them as PNG, in the sizes of
 * [ShareCard.Size].
 */
object WrappedCards {

    private const val INK = 0xFF2B1236
    private const val PAPER = 0xFFFFF4F8
    private const val PINK = 0xFFFF5FA2
    private const val BUTTER = 0xFFFFD23F

    /** The card for [card] at [size]; a card this recap cannot export shows only its frame. */
    fun png(card: RecapCard, size: ShareCard.Size, facts: WrappedFacts, fonts: HatchFilmFonts): ByteArray =
        encode(size) { drawWrappedCard(card, size, facts, fonts) }

    /** The card for a period with nothing in it: both pets asleep over the quiet label. */
    fun pngQuiet(size: ShareCard.Size, facts: WrappedFacts, fonts: HatchFilmFonts): ByteArray =
        encode(size) { drawQuietCard(size, facts, fonts) }

    /** Paints [draw] on a full size.width by size.height bitmap and encodes it as an opaque PNG. */
    private fun encode(size: ShareCard.Size, draw: DrawScope.() -> Unit): ByteArray {
        val w = size.width; val h = size.height
        val bmp = ImageBitmap(w, h)
        // Density 1 keeps every pixel number below at face value on any device.
        CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bmp), Size(w.toFloat(), h.toFloat()), draw)
        // The card is opaque; the alpha channel is dropped before encoding, as for the share cards.
        val noAlpha = bmp.asAndroidBitmap().apply { setHasAlpha(false) }
        val out = ByteArrayOutputStream()
        check(noAlpha.compress(Bitmap.CompressFormat.PNG, 100, out)) { "wrapped card PNG encoding failed" }
        return out.toByteArray()
    }

    /** Background, period sticker, the card's body, then the wordmark. */
    internal fun DrawScope.drawWrappedCard(card: RecapCard, size: ShareCard.Size, facts: WrappedFacts, fonts: HatchFilmFonts) {
        val story = size == ShareCard.Size.STORY
        // Square value first, story value second, as on the share cards.
        fun v(square: Double, tall: Double) = if (story) tall else square

        backdrop(Color(card.base), Color(card.stripe).copy(alpha = card.stripeOpacity.toFloat()))
        periodSticker(facts.periodName, v(110.0, 250.0), fonts)
        // A card that strings() leaves empty is not this recap's to export: it keeps only its frame.
        if (facts.strings(card).isNotEmpty()) when (card) {
            RecapCard.COVER -> {
                figure(facts.totalFigure, facts.lovetapsNoun, v(300.0, 560.0), v(200.0, 260.0), fonts)
                ShareCards.run { sparkles(listOf(Triple(150.0, v(300.0, 520.0), 40.0), Triple(930.0, v(360.0, 660.0), 30.0))) }
                pet(facts.myLook, 540.0, v(690.0, 1140.0), v(330.0, 520.0))
                pill(facts.petName, v(930.0, 1480.0), fonts)
            }
            RecapCard.WHO_SENT_MORE -> {
                // Me on the left, the partner on the right, each with their own count under them.
                pet(facts.myLook, 290.0, v(390.0, 640.0), v(250.0, 380.0))
                pet(facts.theirLook, 790.0, v(390.0, 640.0), v(250.0, 380.0))
                side(facts.meName, facts.mineFigure, 290.0, v(600.0, 950.0), fonts)
                side(facts.partnerName, facts.theirsFigure, 790.0, v(600.0, 950.0), fonts)
                band(listOf(facts.verdict), v(900.0, 1450.0), v(150.0, 200.0), fonts)
            }
            RecapCard.RALLIES_AND_HUGS -> {
                // Rallies (with the best combo) and hugs each get a block only when there are some;
                // with neither, the pets stand alone.
                val blocks = buildList {
                    if (facts.rallies > 0) add(Triple(facts.ralliesFigure, facts.ralliesNoun, facts.comboLine))
                    if (facts.hugs > 0) add(Triple(facts.hugsFigure, facts.hugsNoun, null))
                }
                val top = v(280.0, 480.0)
                val step = v(270.0, 400.0)
                val base = v(140.0, 200.0)
                blocks.forEachIndexed { i, (count, noun, extra) ->
                    figure(count, noun, top + i * step, base, fonts)
                    // The combo sits one line under the noun, which figure puts at base * 0.62 + 20.
                    if (extra != null) words(extra, fonts.gaegu, 52f, 540.0, top + i * step + base * 0.62 + 90.0, INK, null, 0.0)
                }
                val petY = if (blocks.isEmpty()) v(560.0, 960.0) else top + blocks.size * step + v(120.0, 160.0)
                val petSide = if (blocks.size > 1) v(170.0, 300.0) else v(240.0, 360.0)
                pet(facts.myLook, 540.0 - petSide * 0.6, petY, petSide)
                pet(facts.theirLook, 540.0 + petSide * 0.6, petY, petSide)
            }
            RecapCard.SHOWING_UP -> {
                figure(facts.daysFigure, facts.daysNoun, v(300.0, 560.0), v(200.0, 260.0), fonts)
                ShareCards.run { flame(880.0, v(300.0, 540.0), v(110.0, 160.0), v(132.0, 192.0)) }
                pet(facts.myLook, 380.0, v(640.0, 1080.0), v(230.0, 360.0))
                pet(facts.theirLook, 700.0, v(640.0, 1080.0), v(230.0, 360.0))
                band(listOf(facts.showedUpLine, facts.runLine), v(890.0, 1470.0), v(160.0, 220.0), fonts)
            }
            RecapCard.TITLE -> {
                words(facts.weAreLine, fonts.gaegu, 64f, 540.0, v(250.0, 470.0), INK, null, 0.0)
                val title = facts.titleText ?: ""
                if (title.isNotEmpty()) ShareCards.run {
                    val titleSize = fittedFontSize(title, 820f, 96f, fonts.bagel, tight = true)
                    val m = Metrics(fonts.bagel, titleSize, title, true)
                    val h = ceil(m.box) + 36.0
                    at(540.0, snap(v(360.0, 620.0), h), 3.0) {
                        sticker(ceil(m.width) + 80.0, h, 28.0, BUTTER)
                        text(title, fonts.bagel, titleSize, 0.0, 0.0, INK, ShareCards.WHITE, 5.0)
                    }
                }
                kinds(facts, v(500.0, 820.0), v(92.0, 120.0))
                pet(facts.myLook, 380.0, v(700.0, 1150.0), v(210.0, 340.0))
                pet(facts.theirLook, 700.0, v(700.0, 1150.0), v(210.0, 340.0))
                band(listOf(facts.togetherLine), v(890.0, 1480.0), v(120.0, 170.0), fonts)
            }
            RecapCard.MONTH_STRIP -> {
                figure(facts.topFigure, facts.bestMonthLine, v(280.0, 520.0), v(170.0, 230.0), fonts)
                bars(facts.bars, v(860.0, 1400.0), v(300.0, 560.0), fonts)
            }
            // Never exportable, so strings() is empty for them and they stop at the frame above.
            RecapCard.MOODS, RecapCard.LITTLE_THINGS, RecapCard.GROWTH -> Unit
        }
        wordmark(story, fonts)
    }

    /** The quiet card: the period sticker, both pets asleep and the quiet label on a band. */
    internal fun DrawScope.drawQuietCard(size: ShareCard.Size, facts: WrappedFacts, fonts: HatchFilmFonts) {
        val story = size == ShareCard.Size.STORY
        fun v(square: Double, tall: Double) = if (story) tall else square
        backdrop(Color(0xFFC8D2FF), Color(0xFF2F4BFF).copy(alpha = 0.12f))
        periodSticker(facts.periodName, v(110.0, 250.0), fonts)
        pet(facts.myLook.copy(mood = Mood.SLEEPY), 380.0, v(520.0, 900.0), v(280.0, 420.0))
        pet(facts.theirLook.copy(mood = Mood.SLEEPY), 700.0, v(520.0, 900.0), v(280.0, 420.0))
        band(listOf(facts.quietLabel), v(860.0, 1400.0), v(150.0, 200.0), fonts)
        wordmark(story, fonts)
    }

    // ---------------- pieces ----------------

    /** A flat [base] with every other 90 px column painted in [stripe]. */
    private fun DrawScope.backdrop(base: Color, stripe: Color) {
        drawRect(base)
        val tile = 90f
        // The +1 covers a partial last column, as in the share cards' gingham.
        for (column in 0 until (size.width / tile).toInt() + 1 step 2) {
            drawRect(stripe, Offset(column * tile, 0f), Size(tile, size.height))
        }
    }

    /** [str] fitted into [maxWidth] at up to [base] px and centred on (x, y). */
    private fun DrawScope.words(
        str: String, typeface: Typeface, base: Float, x: Double, y: Double,
        color: Long, shadow: Long?, offset: Double, maxWidth: Float = 840f,
    ) = ShareCards.run {
        text(str, typeface, fittedFontSize(str, maxWidth, base, typeface, tight = true), x, y, color, shadow, offset)
    }

    /** The period name on a paper sticker tilted like the share cards' title. */
    private fun DrawScope.periodSticker(period: String, y: Double, fonts: HatchFilmFonts) = ShareCards.run {
        val size = fittedFontSize(period, 820f, 88f, fonts.bagel, tight = true)
        val m = Metrics(fonts.bagel, size, period, true)
        val h = ceil(m.box) + 36.0
        at(540.0, snap(y, h), -4.0) {
            sticker(ceil(m.width) + 80.0, h, 28.0, PAPER)
            text(period, fonts.bagel, size, 0.0, 0.0, 0xFFFF4D3D, INK, 5.0)
        }
    }

    /** A big pink [figure] centred on y, with its [noun] under it. */
    private fun DrawScope.figure(figure: String, noun: String, y: Double, base: Double, fonts: HatchFilmFonts) {
        words(figure, fonts.bagel, base.toFloat(), 540.0, y, PINK, INK, 8.0)
        words(noun, fonts.gaegu, 72f, 540.0, y + base * 0.62 + 20.0, INK, null, 0.0)
    }

    /** A name over a count, centred on x, for the who-sent-more card. */
    private fun DrawScope.side(name: String, figure: String, x: Double, y: Double, fonts: HatchFilmFonts) {
        words(name, fonts.gaegu, 60f, x, y, INK, null, 0.0, maxWidth = 420f)
        words(figure, fonts.bagel, 120f, x, y + 110.0, PINK, INK, 6.0, maxWidth = 420f)
    }

    /** The pet in a [side]-square box centred on (cx, cy). */
    private fun DrawScope.pet(look: PetLook, cx: Double, cy: Double, side: Double) = ShareCards.run {
        petIn(look, cx - side / 2.0, cy - side / 2.0, side)
    }

    /** [label] on a paper pill with a drop shadow, centred at (540, y) and tilted 2 degrees. */
    private fun DrawScope.pill(label: String, y: Double, fonts: HatchFilmFonts) = ShareCards.run {
        val size = fittedFontSize(label, 820f, 80f, fonts.bagel, tight = true)
        val m = Metrics(fonts.bagel, size, label, true)
        val w = ceil(m.width) + 80.0
        val h = ceil(m.box) + 28.0
        at(540.0, y, 2.0) {
            val c = Ctx(this)
            val r = min(w, h) / 2.0
            c.fill(roundedRect(8.0 - w / 2.0, 10.0 - h / 2.0, w, h, r), ink())
            c.fill(roundedRect(-w / 2.0, -h / 2.0, w, h, r), Color(PAPER))
            c.stroke(roundedRect(3.0 - w / 2.0, 3.0 - h / 2.0, w - 6.0, h - 6.0, r - 3.0), ink(), 6.0)
            text(label, fonts.bagel, size, 0.0, 0.0, INK, null, 0.0)
        }
    }

    /** A wide paper band centred at (540, y), [height] tall, with [lines] stacked evenly on it. */
    private fun DrawScope.band(lines: List<String>, y: Double, height: Double, fonts: HatchFilmFonts) {
        ShareCards.run { at(540.0, y, 0.0) { sticker(936.0, height, 32.0, PAPER) } }
        // Each line gets an equal share of the band; one line sits on its centre.
        val share = height / (lines.size + 1)
        lines.forEachIndexed { i, line ->
            words(line, fonts.gaegu, if (i == 0) 64f else 52f, 540.0, y - height / 2.0 + share * (i + 1), INK, null, 0.0)
        }
    }

    /** The recap's top gesture kinds, each icon on a white disc, in a row centred at (540, y). */
    private fun DrawScope.kinds(facts: WrappedFacts, y: Double, disc: Double) {
        val gap = disc + 36.0
        val left = 540.0 - (facts.topKinds.size - 1) * gap / 2.0
        facts.topKinds.forEachIndexed { i, kind ->
            val x = left + i * gap
            val c = Ctx(this)
            c.fill(circle(x + 6.0, y + 8.0, disc / 2.0), ink())
            c.fill(circle(x, y, disc / 2.0), Color(gestureTint(kind)))
            c.stroke(circle(x, y, disc / 2.0 - 3.0), ink(), 6.0)
            val icon = disc * 0.72
            translate((x - icon / 2.0).toFloat(), (y - icon / 2.0).toFloat()) {
                inset(0f, 0f, size.width - icon.toFloat(), size.height - icon.toFloat()) {
                    drawGestureIcon(kind)
                }
            }
        }
    }

    /**
     * One bar per month of the strip, over [width] px centred on x 540, growing up from
     * [baseline]; the top month is pink and taller bars stand for more taps. The month letters sit
     * under the bars.
     */
    private fun DrawScope.bars(bars: List<WrappedFacts.Bar>, baseline: Double, height: Double, fonts: HatchFilmFonts) {
        if (bars.isEmpty()) return
        val width = 840.0
        val slot = width / bars.size
        val barW = min(72.0, slot * 0.7)
        // A month with no taps still shows a stub, so every letter has a bar over it.
        val most = max(1, bars.maxOf { it.count })
        val c = Ctx(this)
        bars.forEachIndexed { i, bar ->
            val x = 540.0 - width / 2.0 + slot * (i + 0.5)
            val h = max(12.0, height * bar.count / most)
            val body = roundedRect(x - barW / 2.0, baseline - h, barW, h, min(12.0, barW / 3.0))
            c.fill(roundedRect(x - barW / 2.0 + 5.0, baseline - h + 6.0, barW, h, min(12.0, barW / 3.0)), ink())
            c.fill(body, Color(if (bar.isTop) PINK else PAPER))
            c.stroke(body, ink(), 5.0)
            words(bar.letter, fonts.gaegu, 48f, x, baseline + 50.0, INK, null, 0.0, maxWidth = slot.toFloat())
        }
    }

    /** The wordmark, centred low on story cards and at the bottom right on square ones. */
    private fun DrawScope.wordmark(story: Boolean, fonts: HatchFilmFonts) = ShareCards.run {
        at(if (story) 540.0 else 898.0, if (story) 1760.0 else 1010.0, -3.0) {
            text(ShareCards.WORDMARK, fonts.bagel, if (story) 52f else 44f, 0.0, 0.0, PINK, INK, 3.0)
        }
    }
}
