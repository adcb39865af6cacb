/*
 * Renders a keepsake as a postage-stamp card: white perforated paper over an offset shadow,
 * holding a gingham window with both pets and a column of the keepsake's words. KeepsakeStamp
 * formats the creation date and builds a single spoken description. It then measures the title,
 * count line, kind word and date against the face left beside the window, and chooses a one-line
 * Row or a stacked Column. Both layouts share Window and Words, and stampPaper draws the paper
 * from perforatedPath.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.home.rememberKeepsakePhrases
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.memoryLook
import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.DayScene
import com.selmelio.core.rules.KeepsakeWords
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.roundToInt

/**
 * Set on the stamp's single merged semantics node, so tests find the whole stamp by this tag.
 */
const val KEEPSAKE_STAMP_TAG = "keepsake_stamp"

/**
 * The window's gingham inks for a scene: an opaque light tint and a translucent paint.
 * A null scene falls back to ANNIVERSARY.
 */
internal fun keepsakeInks(scene: DayScene.Scene?): Pair<Color, Color> =
    when (scene ?: DayScene.Scene.ANNIVERSARY) {
        // This when is an expression over an enum, so it must cover every Scene value and a new
        // scene needs inks here before it compiles.
        DayScene.Scene.ANNIVERSARY -> Color(0xFFFFE3EE) to Color(0xFFFF5FA2).copy(alpha = 0.22f)
        DayScene.Scene.BIRTHDAY -> Color(0xFFFFD9E6) to Color(0xFFFF4D3D).copy(alpha = 0.18f)
        DayScene.Scene.REUNION -> Color(0xFFC9F5DF) to Color(0xFF3DDC97).copy(alpha = 0.2f)
    }

/** The kind chip's word: "together" for the together keepsake, "keepsake" otherwise. */
internal fun keepsakeKindRes(words: KeepsakeWords): Int =
    if (words.isTogether) R.string.keepsake_kind_together else R.string.keepsake_kind_keepsake

/** Splits a side into at least two evenly spaced bites: their count and their span. */
private fun bites(pitch: Float, length: Float): Pair<Int, Float> {
    // With a pitch of 17 and a length of 300, 17.6 rounds to 18 bites of 16.67 each. A length of
    // 20 rounds to 1, which is raised to 2 bites of 10. Count times span always equals the length,
    // so the bites tile the side exactly.
    val count = maxOf(2, (length / pitch).roundToInt())
    return count to length / count
}

/**
 * The perforated perimeter, traversed **clockwise from the top-left** in y-down screen
 * coordinates — so the start angle of each bite depends on the side it is cut into,
 * which is why [bite] takes the direction instead of assuming one.
 */
internal fun perforatedPath(size: Size, radius: Float, pitch: Float): Path {
    val width = size.width
    val height = size.height
    // The top and bottom both use the width's count, and the sides both use the height's, so
    // opposite sides get matching bites.
    val (topCount, topSpan) = bites(pitch, width)
    val (sideCount, sideSpan) = bites(pitch, height)
    return Path().apply {
        moveTo(0f, 0f)
        // Each bite is a half-circle cut into the paper, centred on the edge at (x, y).
        fun bite(x: Float, y: Float, startAngle: Float) {
            // In y-down coordinates a negative sweep runs counter-clockwise on screen. From 180 on
            // the top edge it passes through 90, which points down, so every bite bows into the
            // paper. The start point equals the current point, so no extra line is added.
            arcTo(
                Rect(x - radius, y - radius, x + radius, y + radius),
                startAngle, -180f, false,
            )
        }
        for (i in 0 until topCount) {
            // Centres sit mid-span, for example at 8.33 and 25 for a span of 16.67. Bites stay
            // apart only while the radius is at most half the span.
            val x = (i + 0.5f) * topSpan
            lineTo(x - radius, 0f); bite(x, 0f, 180f)
        }
        // After the last bite the pen is at x + radius, and this finishes the top edge at the
        // corner.
        lineTo(width, 0f)
        for (i in 0 until sideCount) {
            val y = (i + 0.5f) * sideSpan
            lineTo(width, y - radius); bite(width, y, 270f)
        }
        lineTo(width, height)
        for (i in 0 until topCount) {
            // The bottom is walked right to left, so centres are measured back from the width and
            // each line stops at the bite's right end.
            val x = width - (i + 0.5f) * topSpan
            lineTo(x + radius, height); bite(x, height, 0f)
        }
        lineTo(0f, height)
        for (i in 0 until sideCount) {
            // The left side is walked bottom to top, so each line stops at the bite's lower end, y
            // + radius.
            val y = height - (i + 0.5f) * sideSpan
            lineTo(0f, y + radius); bite(0f, y, 90f)
        }
        // Joins the last bite's top end back to the top-left start.
        close()
    }
}

/**
 * A keepsake drawn as a postage stamp: a window with both pets on gingham, and the
 * keepsake's words beside or below it. The whole stamp is announced once by its
 * content description, so its contents clear their own semantics.
 */
@Composable
fun KeepsakeStamp(
    words: KeepsakeWords,
    couple: CoupleState,
    createdAt: Instant,
    /** The stamp's width. */
    cardWidth: Dp,
    modifier: Modifier = Modifier,
) {
    // One dark ink serves the shadow, the paper outline and the window border.
    val ink = Color(0xFF2B1236)
    val phrases = rememberKeepsakePhrases()
    val title = words.title(phrases)
    val countLine = words.countLine(phrases)
    // Uses the device's zone. The MEDIUM date is the visible label, and the LONG date is read
    // aloud in the description.
    val zoned = createdAt.atZone(ZoneId.systemDefault())
    val stamped = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(zoned)
    val spoken = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(zoned)
    // The count line is spoken only when it exists.
    val description = if (countLine != null) {
        stringResource(R.string.keepsake_stamp_count_a11y, title, countLine, spoken)
    } else {
        stringResource(R.string.keepsake_stamp_a11y, title, spoken)
    }
    val kind = stringResource(keepsakeKindRes(words))

    /**
     * One line (the window beside the words) or two (the words under a full-width
     * window). One line only for a single-scene, unsealed keepsake below 1.5× font
     * scale, with at least 100dp of face beside the window, and only if the widest
     * word of every line fits that face.
     */
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val padding = Dp(20f)
    val window = Dp(188f)
    val gap = Dp(12f)
    // With a 360dp card the face is 360 - 40 - 188 - 12 = 120dp, which passes the 100dp test. A
    // 340dp card gives exactly 100dp and still passes.
    val face = cardWidth - padding * 2 - window - gap
    val titlePaint = SelmelioType.shout(26f)
    val countPaint = SelmelioType.body(15f, FontWeight.Black)
    val facePx = with(density) { face.roundToPx() }
    // The kind word is tested against the face less this allowance, because it is drawn inside the
    // chip.
    val chipPx = with(density) { Dp(28f).roundToPx() } // Chip's fixed footprint
    val datePaint = SelmelioType.body(13f, FontWeight.Black)
    // Each line is checked one word at a time, so a title may still wrap onto several lines in the
    // face. The only requirement is that no single word is wider than the face. The title is
    // measured at 26sp, the size Words uses beside the window.
    val oneLine = words.scenes.size == 1 &&
        words.sealedTitle == null &&
        density.fontScale < 1.5f &&
        face >= Dp(100f) &&
        measurer.widestWordFits(title, titlePaint, facePx) &&
        (countLine == null || measurer.widestWordFits(countLine, countPaint, facePx)) &&
        measurer.widestWordFits(kind, datePaint, facePx - chipPx) &&
        measurer.widestWordFits(stamped, datePaint, facePx)

    val (stripe, hatch) = keepsakeInks(words.props)
    // Keyed on the pet and props, so each look is rebuilt only when one of them changes.
    val myLook = remember(couple.myPet, words.props) { couple.myPet.memoryLook(words.props) }
    val theirLook = remember(couple.theirPet, words.props) { couple.theirPet.memoryLook(words.props) }

    Box(
        modifier = modifier
            .width(cardWidth)
            // The perforated paper and its shadow.
            .drawBehind { stampPaper(ink) }
            .padding(padding)
            .clearAndSetSemantics {
                contentDescription = description
                role = Role.Image
                testTag = KEEPSAKE_STAMP_TAG
            },
    ) {
        if (oneLine) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Two 96dp pets overlapping by 8dp make a 184dp pair, which fits the 188dp window.
                Window(ink, stripe, hatch, myLook, theirLook, Modifier.width(window), 96.dp)
                Words(
                    words, density, title, countLine, countPaint,
                    kind, stamped, datePaint, centered = false,
                )
            }
        } else {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // For a 300dp card the pets are (300 - 48) / 2 = 126dp. For 360dp the result,
                // 156dp, is capped at 132dp.
                Window(
                    ink, stripe, hatch, myLook, theirLook,
                    Modifier.fillMaxWidth(),
                    // Half the stamp but never more than 132dp.
                    minOf(132.dp, (cardWidth - 48.dp) / 2),
                )
                Words(
                    words, density, title, countLine, countPaint,
                    kind, stamped, datePaint, centered = true,
                )
            }
        }
    }
}

@Composable
private fun Window(
    ink: Color,
    stripe: Color,
    hatch: Color,
    mine: PetLook,
    theirs: PetLook,
    modifier: Modifier,
    /** Each pet's canvas size. */
    size: Dp,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .clip(shape)
            .border(3.dp, ink, shape)
            .clearAndSetSemantics {},
    ) {
        // matchParentSize fills the Box after the pet row has sized it, so the gingham never
        // changes the window's size.
        Gingham(Modifier.matchParentSize(), stripe, hatch)
        Row(
            horizontalArrangement = Arrangement.spacedBy((-8).dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(vertical = 8.dp),
        ) {
            Canvas(Modifier.size(size)) { drawPet(mine, t = 0.0) }
            // Their pet is mirrored so the two face each other.
            Canvas(Modifier.size(size).graphicsLayer { scaleX = -1f }) {
                drawPet(theirs, t = 0.0)
            }
        }
    }
}

@Composable
private fun Words(
    words: KeepsakeWords,
    density: Density,
    title: String,
    countLine: String?,
    countPaint: TextStyle,
    kind: String,
    stamped: String,
    datePaint: TextStyle,
    /** Centres everything under the window; starts it left beside the window. */
    centered: Boolean,
) {
    // align positions text within each InkText, and justify positions the column's children.
    val align = if (centered) TextAlign.Center else TextAlign.Start
    val justify = if (centered) Alignment.CenterHorizontally else Alignment.Start
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = justify,
    ) {
        // The emoji is 36sp under the window and 30sp beside it.
        InkText(words.emoji, SelmelioType.body(if (centered) 36f else 30f).copy(fontSize = if (centered) 36.sp else 30.sp))
        // Beside the window the title stays at 26sp, the size measured for oneLine. Under the
        // window it is 34sp, or 28sp from 1.5× font scale up.
        val titleSp = if (!centered) 26f
        else if (density.fontScale >= 1.5f) 28f else 34f
        InkText(title, SelmelioType.shout(titleSp).copy(textAlign = align))
        if (countLine != null) {
            InkText(countLine, countPaint.copy(textAlign = align))
        }
        Chip(kind, fill = Color(0xFFC8D2FF))
        InkText(stamped, datePaint.copy(textAlign = align))
    }
}

/** True when every space-separated word of [text] fits [widthPx] on its own. */
private fun TextMeasurer.widestWordFits(text: String, style: TextStyle, widthPx: Int): Boolean =
    text.split(' ').filter { it.isNotEmpty() }.all { measure(it, style).size.width <= widthPx }

/** The perforated paper on a shadow offset down and right, outlined in [ink]. */
private fun DrawScope.stampPaper(ink: Color) {
    val radius = 5.dp.toPx()
    // Bites have a 5dp radius at a 17dp pitch, measured in this draw scope's pixels.
    val paper = perforatedPath(size, radius, 17.dp.toPx())
    val shadow = Path().apply { addPath(paper, Offset(6.dp.toPx(), 8.dp.toPx())) }
    // The shadow is drawn first and the white paper over it, so only an offset rim of shadow shows
    // below and to the right. The outline goes on last so it sits on top.
    drawPath(shadow, ink)
    drawPath(paper, Color.White)
    drawPath(paper, ink, style = Stroke(width = 3.dp.toPx()))
}
