/*
 * Supplies the jar's drawing data and helpers: slip palettes, tilts and offsets, shake keyframes,
 * a plan picker that avoids repeating the last pick, and an outline path that scales to any
 * rectangle.
 */
package com.selmelio.app.daily

import kotlinx.coroutines.CoroutineScope
import android.view.View
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanIdea
import java.time.ZoneId
import java.util.Locale
import kotlin.random.Random

private val SLIP_COLORS = listOf(
    0xFFFF5FA2L,
    0xFFFFD23FL,
    0xFF3DDC97L,
    0xFFDFF0FFL,
    0xFFFFE4CFL,
    0xFFC8D2FFL,
)

/** Wiggle cadence (angle + jiggle offset) while the jar shakes. */
internal val SHAKE_ANGLES = listOf(10f, -10f, 8f, -8f, 4f, 0f)
/**
 * Matches SHAKE_ANGLES step for step, and both end at 0 so the jar comes to rest upright.
 */
internal val SHAKE_X = listOf(6f, -6f, 5f, -5f, 2f, 0f)

private val Ink = Color(0xFF2B1236)

/**
 * Replaces only the alpha of the style's color and keeps every other field.
 */
internal fun TextStyle.fade(alpha: Float): TextStyle =
    copy(color = color.copy(alpha = alpha))

/**
 * Excludes the last pick, then falls back to the full list when nothing is left. For example, [A]
 * with lastId A still returns A, and an empty list returns null.
 */
fun pickIdea(todo: List<Plan>, lastId: String?, random: Random = Random.Default): Plan? =
    todo.filter { it.id != lastId }.randomOrNull(random) ?: todo.randomOrNull(random)

// Jar outline: narrow neck at the top, curved shoulders, rounded bottom corners.
private fun jarBody(r: Rect): Path {
    // For a 100×200 rect: neck inset 12, shoulder depth 44, corner radius 20.
    val neck = (r.right - r.left) * 0.12f
    val shoulder = (r.bottom - r.top) * 0.22f
    val corner = (r.right - r.left) * 0.2f
    return Path().apply {
        moveTo(r.left + neck, r.top)
        lineTo(r.right - neck, r.top)
        quadraticTo(r.right - neck * 0.2f, r.top + (r.bottom - r.top) * 0.06f, r.right, r.top + shoulder)
        lineTo(r.right, r.bottom - corner)
        quadraticTo(r.right, r.bottom, r.right - corner, r.bottom)
        lineTo(r.left + corner, r.bottom)
        quadraticTo(r.left, r.bottom, r.left, r.bottom - corner)
        lineTo(r.left, r.top + shoulder)
        quadraticTo(r.left + neck * 0.2f, r.top + (r.bottom - r.top) * 0.06f, r.left + neck, r.top)
        close()
    }
}


/*
 * Draws a decorative jar as a square-ish Box: a Canvas paints the glass body, up to twelve rotated
 * slips clipped inside it, the outline, a highlight and a lid, and then a text sticker with the
 * count is laid over the centre. All geometry is a fraction of the canvas width or height, so the
 * art scales with [size], while stroke widths and corner radii scale with density.
 */

/**
 * Slip fills are picked in order by index modulo the list size, so slip 6 repeats slip 0's colour.
 */

/**
 * A glass jar holding up to twelve folded slips, with a sticker showing [count].
 */
@Composable
fun JarArt(count: Int, size: Dp, modifier: Modifier = Modifier) {
    // The box is 15% taller than wide; for a 100dp size it is 115dp tall, and the sticker offset
    // below uses this height.
    val height = size * 1.15f
    Box(
        modifier
            .size(width = size, height = height)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = this.size.width
            val h = this.size.height
            val jarW = w * 0.82f
            val jarH = h * 0.84f
            // The jar fills the bottom 84% of the height and is centred at 82% of the width,
            // leaving the top 16% free, which matches the lid height.
            val jar = Rect(Offset((w - jarW) / 2f, h - jarH), Size(jarW, jarH))
            val body = jarBody(jar)

            // Glass
            drawPath(body, Color(0xFFDFF0FF).copy(alpha = 0.75f))
            // Folded notes inside, clipped to the body
            clipPath(body) {
                // At most twelve slips are drawn, in rows of three, and a zero or negative count
                // gives an empty range, so no slips are drawn.
                for (i in 0 until count.coerceAtMost(12)) {
                    val col = i % 3
                    val row = i / 3
                    // The index-based jitter shifts each slip by -4 to 4 dp without randomness, so
                    // it looks the same on every frame; for i = 4, (28 % 5 - 2) * 2 = 2 dp.
                    val cx = jar.center.x + (col - 1) * w * 0.20f + (((i * 7) % 5 - 2) * 2f) * density
                    // Each row sits 10% of the height higher than the one before, so row 3 ends
                    // slightly above the centre.
                    val cy = jar.center.y + h * 0.28f - row * h * 0.10f
                    val slipW = w * 0.24f
                    val slipH = w * 0.16f
                    // Tilts run from -25 to 24 degrees; for i = 4, 212 % 50 - 25 = -13.
                    val angle = (((i * 53) % 50) - 25).toFloat()
                    withTransform({ rotate(angle, Offset(cx, cy)) }) {
                        val tl = Offset(cx - slipW / 2f, cy - slipH / 2f)
                        drawRoundRect(
                            Color(SLIP_COLORS[i % SLIP_COLORS.size]),
                            tl,
                            Size(slipW, slipH),
                            CornerRadius(3f * density),
                        )
                        drawRoundRect(
                            Ink, tl, Size(slipW, slipH), CornerRadius(3f * density),
                            style = Stroke(1.8f * density),
                        )
                    }
                }
            }
            // Glass outline
            val strokePx = 3.5f * density
            // Stroke is centred on the path, so deflating by half the stroke keeps the whole
            // outline inside the jar rect.
            drawPath(jarBody(jar.deflate(strokePx / 2f)), Ink, style = Stroke(strokePx))
            // Highlight
            drawRoundRect(
                Color.White.copy(alpha = 0.75f),
                Offset(jar.left + w * 0.10f, jar.top + h * 0.16f),
                Size(7f * density, h * 0.34f),
                CornerRadius(3.5f * density),
            )
            // Lid
            val lidW = w * 0.60f
            val lidH = h * 0.16f
            val lidRect = Rect(Offset((w - lidW) / 2f, 0f), Size(lidW, lidH))
            drawRoundRect(Color(0xFFFF5FA2), lidRect.topLeft, lidRect.size, CornerRadius(6f * density))
            drawRoundRect(
                Ink, lidRect.deflate(strokePx / 2f).topLeft, lidRect.deflate(strokePx / 2f).size,
                CornerRadius(6f * density), style = Stroke(strokePx),
            )
        }
        // Count sticker floats over the jar
        InkText(
            count.toString(),
            style = SelmelioType.shout(size.value * 0.2f).copy(textAlign = TextAlign.Center),
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = height * 0.08f - (height * 0.04f))
                .rotate(-4f)
                .background(Color.White, RoundedCornerShape(50))
                .border(2.5.dp, Ink, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 2.dp),
        )
    }
}


// ═══════════════════════════════════════════════════════════════
// Jar card
// ═══════════════════════════════════════════════════════════════

/**
 * Tappable jar card showing how many ideas are in the jar. The whole card is one
 * control; tapping it calls [onOpen].
 */
@Composable
fun JarCard(
    todo: List<Plan>,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    // When true this card is the practice jar: it is worded differently when empty and
    // shows no cue then.
    practice: Boolean = false,
) {
    val reduceAnimations = rememberAnimationsOff()
    // Remembered so the same source lives across recompositions; clickable below writes presses
    // into it and pressScale reads those same presses.
    val pressSrc = remember { MutableInteractionSource() }
    val cardScale = pressScale(pressSrc, amount = 0.97f, off = reduceAnimations)
    val count = todo.size
    // The whole card is one tappable control: merge its children into a single
    // accessibility node so a screen reader reads the current idea count (not just
    // "button") and treats it as one button.
    val a11y = pluralStringResource(R.plurals.jar_a11y, count, count)
    val openHint = stringResource(R.string.jar_open_hint)

    // Modifiers apply outside-in. The width is capped at 440dp after filling. graphicsLayer scales
    // everything drawn after it, including the sticker and the body. A layer only changes drawing,
    // so the press scale never shifts surrounding layout.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 440.dp)
            .testTag("jar_card")
            .graphicsLayer { scaleX = cardScale; scaleY = cardScale }
            .clearAndSetSemantics {
                contentDescription = a11y
                role = Role.Button
                // Returning true reports the accessibility click as handled, and openHint is the
                // label given for that action.
                onClick(label = openHint) { onOpen(); true }
            }
            .sticker(Color(0xFFC8D2FF), radius = 22.dp, lift = 4.dp)
            .clickable(interactionSource = pressSrc, indication = null, onClick = onOpen)
            .padding(12.dp),
    ) {
        JarCardBody(todo = todo, practice = practice)
    }
}

@Composable
fun JarCardBody(todo: List<Plan>, practice: Boolean = false) {
    val count = todo.size

    val title = stringResource(R.string.jar_title)
    // For the practice jar an empty jar gets its own wording.
    val countLine = when {
        // when checks its branches top-down, so the practice case must come before the plain empty
        // case or it could never be reached. For example, count 0 with practice false falls to
        // jar_empty_line, and count 3 falls to the plural form.
        count == 0 && practice -> stringResource(R.string.practice_for_your_person)
        count == 0 -> stringResource(R.string.jar_empty_line)
        else -> pluralStringResource(R.plurals.jar_count, count, count)
    }
    // An empty practice jar shows no cue; otherwise an empty jar invites adding an idea
    // and a filled one invites a pull.
    val cueLine = if (practice && count == 0) null else {
        // For example, practice false with count 0 gives jar_add_idea, and any count above 0 gives
        // jar_pull whether or not practice is set.
        if (count == 0) stringResource(R.string.jar_add_idea) else stringResource(R.string.jar_pull)
    }

    val titleStyle = SelmelioType.body(17f, FontWeight.Black)
    val countStyle = SelmelioType.body(13f, FontWeight.ExtraBold).fade(0.70f)
    val cueStyle = SelmelioType.body(14f, FontWeight.Black)

    // Kept as a composable lambda so the column is emitted inside JarFitScene's text slot, using
    // the start padding computed further down.
    val words: @Composable (Modifier) -> Unit = { wordsModifier ->
        Column(
            modifier = wordsModifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                style = titleStyle,
            )
            Text(
                text = countLine,
                style = countStyle,
            )
            // Only an empty practice jar reaches this with null, so its column has two lines
            // instead of three.
            if (cueLine != null) {
                Text(text = cueLine, style = cueStyle)
            }
        }
    }

    // BoxWithConstraints supplies maxWidth, so the jar geometry follows the width the card
    // actually gets.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val reduceAnimations = rememberAnimationsOff()
        val catfaceSizeDp = 64f
        // Lift the cat so it clears the jar's lid.
        val catLift = catfaceSizeDp * 0.72f
        // The jar's left edge plus half its track width is converted with toDp, so it is read as
        // pixels. For example, 40px plus half of a 200px track at density 2 gives 140px, a 70dp
        // start.
        val planes = juggleJarPlanes(
            jarWidth = maxWidth,
            jarTopY = Sp.md + JAR_LID_PEEK,
            jarBodyHeight = JAR_FIT_HEIGHT,
            catfaceSize = catfaceSizeDp.dp,
        )
        // The words sit with their LEFT edge at the centre of the jar's track.
        val textStartDp = with(androidx.compose.ui.platform.LocalDensity.current) {
            (planes.jarLeftX + planes.jarTrackWidth / 2).toDp()
        }
        // With a 64dp cat the lift is 46.08dp. It is added to the scene height and also taken back
        // as top padding, so the area below the padding stays CARD_SCENE_HEIGHT dp tall.
        JarFitScene(
            jarAsset = JAR_ASSET,
            jarFitHeight = JAR_FIT_HEIGHT,
            jarWidthFrac = JAR_WIDTH_FRAC,
            juggleBurstKey = 0,
            reduceAnimations = reduceAnimations,
            juggle = {
                Catface(
                    CatPose(tiltDeg = 0f, lift = 0.dp),
                    size = catfaceSizeDp.dp,
                    eyesOpen = true,
                    idle = !reduceAnimations,
                    modifier = Modifier.size(catfaceSizeDp.dp),
                )
            },
            textModifier = Modifier.align(Alignment.TopStart),
            jarModifier = Modifier.testTag("jar_art"),
            modifier = Modifier
                .fillMaxWidth()
                .height(CARD_SCENE_HEIGHT.dp + catLift.dp)
                .padding(top = catLift.dp),
            text = { words(Modifier.padding(start = textStartDp)) },
        )
    }
}


/*
 * Picks a single-row or stacked Compose layout for a jar card body from the width it is given. The
 * constrained body measures the widest word of each text with a shared TextMeasurer through
 * widestWordWidth and compares it to the width left beside the jar art and the slips. If every
 * word fits, art, words and slips share one row; otherwise art and slips share a top row and the
 * words span the full width below. JarCardBodyWords draws the texts in both layouts and wraps the
 * optional third text in a pill bubble.
 */

@Composable
private fun BoxWithConstraintsScope.JarCardBodyConstrained(dateText: String, dateStyle: TextStyle, doneText: String, doneStyle: TextStyle, compText: String?, compStyle: TextStyle, count: Int, plans: List<Plan>, showCount: Boolean) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Width left for the words beside the jar art, the slips and the spacing between them
    val avail = with(density) { (maxWidth - 78.dp - 100.dp - 28.dp).toPx() }
    // Equals the bubble's 12dp horizontal padding on each side, so the bubbled word is checked
    // with its padding included.
    val gap = with(density) { 24.dp.toPx() }
    // One row only if no single word of any text would have to be broken
    val words = widestWordWidth(measurer, dateText, dateStyle) <= avail &&
        widestWordWidth(measurer, doneText, doneStyle) <= avail &&
        (compText == null ||
            widestWordWidth(measurer, compText, compStyle) + gap <= avail)
    if (words) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            JarArt(count, 78.dp)
            // Weight 1f gives the words only the width the art and slips leave over.
            JarCardBodyWords(
                dateText, dateStyle, doneText, doneStyle, compText, compStyle,
                Modifier.weight(1f)
            )
            // At most three plans are shown; a shorter list passes as it is.
            Slips(plans.take(3), showCount)
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the art to the start edge and the slips to the end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                JarArt(count, 78.dp)
                Slips(plans.take(3), showCount)
            }
            JarCardBodyWords(
                dateText, dateStyle, doneText, doneStyle, compText, compStyle,
                Modifier.fillMaxWidth()
            )
        }
    }
}

@Composable
private fun JarCardBodyWords(dateText: String, dateStyle: TextStyle, doneText: String, doneStyle: TextStyle, compText: String?, compStyle: TextStyle, wordsModifier: Modifier) {
    Column(
        modifier = wordsModifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        InkText(dateText, dateStyle)
        InkText(doneText, doneStyle)
        // A 50 percent corner gives round pill ends, and sharing one shape keeps the fill and the
        // border outline aligned.
        val bubbleShape = RoundedCornerShape(50)
        if (compText != null) {
            InkText(
                compText, compStyle,
                modifier = Modifier
                    .background(Color(0xFFFFD23F), bubbleShape)
                    .border(2.5.dp, Ink, bubbleShape)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
    }
}

// Width in pixels of the widest word, splitting on spaces and non-breaking spaces
private fun widestWordWidth(measurer: TextMeasurer, text: String, style: TextStyle): Int {
    var widest = 0
    for (word in text.split(' ', '\u00a0')) {
        // Leading, trailing or repeated separators yield empty pieces, which are not measured.
        if (word.isEmpty()) continue
        val w = measurer.measure(word, style).size.width
        if (w > widest) widest = w
    }
    // Text with no words gives 0.
    return widest
}


/*
 * Draws a small decorative jar picture. With no ideas it shows one dashed, tilted outline slip;
 * otherwise it shows one coloured sticker slip per Plan, each carrying its idea's emoji. Each
 * slip's position, tilt and fill come from three parallel tables read at the slip's index, so the
 * slip at index i uses entry i of each table.
 */

// --- Jar slips: tilted sticker slips inside the jar, one per idea. ---

private val SLIP_TILTS = listOf(-7f, 6f, -3f, 9f, -11f)
/**
 * Each pair is dx to dy in dp. The shift is applied from the slip's centred spot in the 100 by 78
 * box, so index 1 lands 46dp right and 18dp down.
 */
private val SLIP_OFFSETS = listOf(14 to 40, 46 to 18, 74 to 44, 30 to 0, 58 to 26)
/**
 * Each entry is turned into a colour through Color(...) as a packed ARGB value.
 */
private val SLIP_FILLS = listOf(
    0xFFFFFBEAL, 0xFFFFE694L, 0xFFE3EFFBL, 0xFFFFFBEAL, 0xFFE9F5E8L,
)

/**
 * The practice flag only matters for the empty jar, where it hides the plus mark.
 */
@Composable
private fun Slips(ideas: List<Plan>, practice: Boolean = false) {
    Box(
        modifier = Modifier
            .size(width = 100.dp, height = 78.dp)
            // decorative, hidden from accessibility services
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        if (ideas.isEmpty()) {
            // Empty jar: a single dashed slip, with a "+" unless in practice mode.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .rotate(-6f)
                    .drawBehind {
                        val line = 2.5.dp
                        // The stroke straddles the path, so the rectangle is inset by half the
                        // line width to keep it from being clipped. At 2.5dp that is a 1.25dp
                        // inset and a 45.5dp square inside the 48dp box, dashed 5dp on and 4dp
                        // off.
                        drawRoundRect(
                            color = Ink.copy(alpha = 0.45f),
                            topLeft = Offset(line.toPx() / 2, line.toPx() / 2),
                            size = Size(
                                size.width - line.toPx(),
                                size.height - line.toPx(),
                            ),
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style = Stroke(
                                width = line.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                                ),
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (!practice) {
                    Canvas(modifier = Modifier.size(20.dp)) {
                        val cx = size.width / 2
                        val cy = size.height / 2
                        val t = 3.dp.toPx()
                        val color = Ink.copy(alpha = 0.5f)
                        // Horizontal arm, 6dp to each side of the centre of the 20dp canvas. Round
                        // caps extend each end by half of the 3dp thickness.
                        drawLine(color, androidx.compose.ui.geometry.Offset(cx - 6.dp.toPx(), cy), androidx.compose.ui.geometry.Offset(cx + 6.dp.toPx(), cy), t, cap = androidx.compose.ui.graphics.StrokeCap.Round)
                        // Vertical arm, the same length, crossing the first at the centre.
                        drawLine(color, androidx.compose.ui.geometry.Offset(cx, cy - 6.dp.toPx()), androidx.compose.ui.geometry.Offset(cx, cy + 6.dp.toPx()), t, cap = androidx.compose.ui.graphics.StrokeCap.Round)
                    }
                }
            }
        } else {
            ideas.forEachIndexed { index, plan ->
                val (dx, dy) = SLIP_OFFSETS[index]
                // The offset comes before the rotate, so each slip is first moved and then turned
                // about its own centre, and the sticker styling is drawn already tilted.
                Box(
                    modifier = Modifier
                        .offset(dx.dp, dy.dp)
                        .rotate(SLIP_TILTS[index])
                        .size(48.dp)
                        .sticker(
                            fill = Color(SLIP_FILLS[index]),
                            radius = 10.dp,
                            lift = 3.dp,
                            line = 2.5.dp,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Falls back to the bulb when the plan has no idea or the idea has no emoji.
                    InkText(plan.idea?.emoji ?: "💡", SelmelioType.body(24f))
                }
            }
        }
    }
}


/*
 * Shows the Jar as a PaperSheet and, outside practice mode, an idea editor on top of it. The
 * sheet's overlay, header action and body are built by jarSheetPullOverlay, jarSheetAddAction
 * and jarSheetBody. They receive the same state holders, so a write in one is seen by the others
 * and by the editor check below. An empty id in a holder means nothing is selected.
 */

/**
 * The Jar: a paper sheet over the plans. Outside practice mode it offers an
 * "add" action that opens an idea editor, where an idea can be added, edited,
 * set back to not done, or deleted.
 */
@Composable
fun JarSheet(
    ui: PlanUi,
    onAdd: (PlanIdea) -> Unit,
    onUpdate: (Plan, PlanIdea) -> Unit,
    onSetDone: (Plan, Boolean) -> Unit,
    onDelete: (Plan) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = androidx.compose.ui.Modifier,
    random: Random = Random.Default,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
    banner: String? = null,
    onDismissBanner: () -> Unit = {},
    practice: Boolean = false,
    bannerSpoken: String? = null,
) {
    val animationsOff = rememberAnimationsOff()
    val view = androidx.compose.ui.platform.LocalView.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // The last pulled id (so a pull does not deal it again) and the id of the plan being
    // consulted are saved so they survive recreation.
    val lastIdState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    val planIdState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable, so the busy flag starts false again after recreation.
    val busyState = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Whether the idea editor is open, and the id of the idea it edits.
    val editorOpenState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }
    val ideaPlanIdState = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf("") }
    // Two animation values, both starting at 0f.
    val angle = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
    val shift = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
    val addTitle = stringResource(com.selmelio.app.R.string.plans_add)
    val idea = ui.todo.firstOrNull { it.id == planIdState.value }
    // With ideaPlanIdState empty this is null, and the editor below opens as a blank form for a
    // new idea.
    val editIdea = ui.ideas.firstOrNull { it.id == ideaPlanIdState.value }
    // In practice mode the aside is null, so the sheet shows no add action.
    PaperSheet(
        title = stringResource(com.selmelio.app.R.string.jar_title),
        onClose = onClose,
        banner = banner,
        onDismissBanner = onDismissBanner,
        { jarSheetPullOverlay(idea, practice, onSetDone, planIdState) },
        bannerSpoken,
        headerAction = if (practice) null else {
            { jarSheetAddAction(addTitle, ideaPlanIdState, editorOpenState) }
        },
    ) {
        // The body gets the state holders themselves, not their values, so it can change the
        // selection and open the editor.
        jarSheetBody(modifier, ui, angle, shift, random, lastIdState, animationsOff, view,
            planIdState, scope, practice, zone, locale, ideaPlanIdState, editorOpenState,
            busyState)
    }
    if (editorOpenState.value && !practice) {
        // The idea being edited is no longer in the list: close the editor
        // rather than showing a blank form.
        if (ideaPlanIdState.value.isNotEmpty() && editIdea == null) {
            // The write runs in an effect after composition rather than during it; keyed on Unit,
            // it runs once while this branch stays composed.
            LaunchedEffect(Unit) { editorOpenState.value = false }
        } else {
            IdeaEditor(
                plan = editIdea,
                onSave = remember(editIdea, onAdd, onUpdate) { { input ->
                    when (val e = editIdea) {
                        null -> onAdd(input)
                        else -> onUpdate(e, input)
                    } } },
                onPutBack = remember(editIdea, onSetDone) {
                    {
                        // With no idea being edited, done and delete do nothing.
                        val e = editIdea
                        if (e != null) onSetDone(e, false)
                    }
                },
                onDelete = remember(editIdea, onDelete) {
                    {
                        val e = editIdea
                        if (e != null) onDelete(e)
                    }
                },
                onClose = remember(editorOpenState) { { editorOpenState.value = false } },
                banner = banner,
                onDismissBanner = onDismissBanner,
            )
        }
    }
}


/** The pulled idea's card over the sheet, while one is pulled. Doing it marks the idea done,
 *  except in practice, where nothing is sent; either choice takes the card away. */
@Composable
private fun jarSheetPullOverlay(
    idea: Plan?,
    practice: Boolean,
    onSetDone: (Plan, Boolean) -> Unit,
    planIdState: MutableState<String>,
) {
    if (idea == null) return
    PullCard(idea) { done ->
        if (done && !practice) onSetDone(idea, true)
        planIdState.value = ""
    }
}

/** The sheet's header action: opens the editor as a blank form for a new idea. */
@Composable
private fun jarSheetAddAction(
    addTitle: String,
    ideaPlanIdState: MutableState<String>,
    editorOpenState: MutableState<Boolean>,
) {
    SoftButton(addTitle) {
        ideaPlanIdState.value = ""
        editorOpenState.value = true
    }
}

/** The sheet's body: the jar content, with the pull wired to the shake and the pull card. */
@Composable
private fun jarSheetBody(
    modifier: Modifier,
    ui: PlanUi,
    rotation: Animatable<Float, AnimationVector1D>,
    offset: Animatable<Float, AnimationVector1D>,
    random: Random,
    lastIdState: MutableState<String>,
    off: Boolean,
    view: View,
    planIdState: MutableState<String>,
    scope: CoroutineScope,
    practice: Boolean,
    zone: ZoneId,
    locale: Locale,
    ideaPlanIdState: MutableState<String>,
    editorOpenState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    JarSheetContent(
        modifier, ui, rotation, offset, busyState, practice, zone, locale, ideaPlanIdState, editorOpenState,
        jarSheetPullAction(ui, random, off, view, scope, lastIdState, planIdState, busyState, offset, rotation),
    )
}

/*
 * Renders the jar sheet body from a PlanUi state: a jar drawing moved by animation values the
 * caller owns and drives, a pull button, an empty-state spinner or note, and separate lists of
 * pending and done plans. This code only reads the rotation, offset and pulling state. Tapping any
 * row writes its plan id into editedId and then raises showEdit, both held by the caller.
 */

// Scrollable content of the jar sheet: the swaying jar, the pull button and both idea lists.
@Composable
internal fun JarSheetContent(
    modifier: Modifier, ui: PlanUi, rotation: Animatable<Float, AnimationVector1D>,
    offsetDp: Animatable<Float, AnimationVector1D>, pulling: MutableState<Boolean>,
    practice: Boolean, zone: ZoneId, locale: Locale,
    editedId: MutableState<String>, showEdit: MutableState<Boolean>, onPull: () -> Unit,
) {
    val jarSize = 150.dp
    // Pulling needs at least one pending plan, and the button also stays disabled while pulling is
    // true, so a second pull cannot start mid-animation.
    val canPull = ui.todo.isNotEmpty()
    // The spinner or note shows only when both lists are empty; with only done plans, the "did"
    // list renders and the button is just disabled.
    val empty = ui.todo.isEmpty() && ui.done.isEmpty()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Animatable values are read inside the graphicsLayer block, so each animation frame
        // updates only the layer and does not recompose the column.
        JarArt(ui.todo.size, jarSize, Modifier.padding(top = 6.dp).graphicsLayer {
            transformOrigin = TransformOrigin(0.5f, 1f) // sway from the jar's base
            rotationZ = rotation.value
            // offsetDp holds dp units, converted with the layer's density; for example, 10 becomes
            // 20 px at density 2.
            translationX = offsetDp.value.dp.toPx()
        })
        PillButton(stringResource(com.selmelio.app.R.string.jar_pull), onPull, Modifier.testTag("jar_pull"),
            Color(0xFFFFD23F), enabled = canPull && !pulling.value)
        // nothing in the jar yet: a spinner while loading, otherwise a note
        if (empty) {
            // The spinner has no visible text, so the loading string is attached as its content
            // description for accessibility services.
            if (!ui.loaded) {
                val loading = stringResource(com.selmelio.app.R.string.loading)
                InkSpinner(28.dp, modifier = Modifier.semantics { contentDescription = loading })
            } else {
                InkText(stringResource(if (practice) com.selmelio.app.R.string.practice_for_your_person else com.selmelio.app.R.string.jar_empty_note),
                    SelmelioType.hand(24f).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
            }
        }
        if (ui.todo.isNotEmpty()) IdeaList(title = stringResource(com.selmelio.app.R.string.jar_in), plans = ui.todo, zone = zone, locale = locale, practice = practice) {
            // The id is set before showEdit so the edit view already has its target when it opens;
            // both lists share this handler.
            editedId.value = it.id; showEdit.value = true
        }
        if (ui.done.isNotEmpty()) IdeaList(title = stringResource(com.selmelio.app.R.string.jar_did), plans = ui.done, zone = zone, locale = locale, practice = practice) {
            editedId.value = it.id; showEdit.value = true
        }
    }
}

/**
 * Shows a bold title, then one IdeaRow per plan in list order, forwarding zone, locale, practice
 * and the edit callback to each row.
 */
@Composable
private fun IdeaList(
    title: String, plans: List<Plan>, zone: ZoneId, locale: Locale,
    practice: Boolean, onEdit: (Plan) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        InkText(title, SelmelioType.body(16f, FontWeight.Black))
        plans.forEach { IdeaRow(it, zone, locale, onEdit, practice) }
    }
}


/*
 * Draws one plan's idea as a sticker row in the jar list, or nothing when the plan has no idea. A
 * plan counts as done when it has a done time, and that choice drives the row colour, the spoken
 * text and the trailing date. One interaction source feeds both the press scale and the click
 * handler. Practice mode keeps the look but drops tapping and the button role.
 */

// One idea row in the jar: press animation, optional done date, and a tap to edit
// unless shown in practice mode.
@Composable
private fun IdeaRow(
    plan: Plan,
    zone: ZoneId,
    locale: Locale,
    onEdit: (Plan) -> Unit,
    practice: Boolean = false
) {
    val idea = plan.idea ?: return
    val animationsOff = rememberAnimationsOff()
    val interaction = remember { MutableInteractionSource() }
    // Reads the same interaction source passed to clickable below, so a press shrinks the row to
    // 97% unless animations are off.
    val pressScale = pressScale(interaction, 0.97f, animationsOff)
    // The done instant is turned into a local day in the given zone, so the shown day depends on
    // that zone.
    val date = plan.doneAt?.atZone(zone)?.toLocalDate()
    // The whole row is read as one node: the idea text, plus the full done date when done.
    val rowA11y =
        if (date == null) {
            idea.text
        } else {
            stringResource(R.string.jar_done_a11y, idea.text, dayText(date, locale, "dMMMM"))
        }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val editA11y = stringResource(R.string.plans_edit)
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("jar_row_" + plan.id)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .clearAndSetSemantics {
                contentDescription = rowA11y
                if (!practice) {
                    role = Role.Button
                    // Returning true reports the accessibility click as handled.
                    onClick(editA11y) { onEdit(plan); true }
                }
            }
            .sticker(
                if (date == null) Color.White else Color(0xFFC9F5DF),
                16.dp,
                if (date == null) 2.dp else 0.dp)
            .then(if (practice) Modifier else Modifier.clickable(interaction, null) { onEdit(plan) })
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InkText(idea.emoji, SelmelioType.body(24f))
        InkText(idea.text, SelmelioType.body(15f, FontWeight.ExtraBold), Modifier.weight(1f))
        // The short "dMMM" pattern is used on screen, while the spoken text uses "dMMMM"; the
        // style is faded to 0.65.
        date?.let { InkText(dayText(it, locale, "dMMM"), SelmelioType.body(12f, FontWeight.ExtraBold).fade(0.65f)) }
    }
}


/*
 * Shows a pulled plan as a modal card over a dimmed scrim and reports the user's choice through
 * one callback. On first composition a flag turns true, which drives a spring scale and a short
 * fade for both scrim and card. When animations are off, the flag starts true and both animations
 * snap, so the card appears at full size at once. Tapping the scrim or the put-back button calls
 * onDone(false), and the do-it button plays a haptic and then calls onDone(true). Nothing here
 * removes the card, so it stays until the caller stops composing it.
 */

/** Lifted slip of paper that appears when a note is pulled. */
@Composable
fun PullCard(plan: Plan, onDone: (Boolean) -> Unit) {
    val animationsOff = rememberAnimationsOff()
    // Captured here so the do-it click handler can trigger haptic feedback through the host view.
    val view = LocalView.current
    // The same string is both the visible header and the card's pane title.
    val pulled = stringResource(R.string.jar_tonight)
    // Starting at animationsOff means that with animations disabled the first frame already
    // targets 1f. Otherwise the flag starts false, so the animations begin at 0.6f scale and 0f
    // alpha.
    var shown by remember { mutableStateOf(animationsOff) }
    // Keyed on Unit, this runs once each time the card enters composition, so recompositions never
    // replay the entrance.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio of 0.6 lets the scale overshoot past 1f briefly on its way up from 0.6f,
    // giving a pop. Snap jumps straight to the target.
    val scale by animateFloatAsState(
        targetValue = if (shown) 1f else 0.6f,
        animationSpec = if (animationsOff) snap() else spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "pull",
    )
    // This one value sets the alpha of both the scrim and the card, so they fade in together over
    // 200 ms.
    val fade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = if (animationsOff) snap() else tween(200),
        label = "pullFade",
    )
    // Paired with indication = null below, this dedicated source means a tap on the scrim shows no
    // ripple.
    val outsideClick = remember { MutableInteractionSource() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Declared before the card container, so it draws underneath it.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .testTag("jar_pull_scrim")
                    .graphicsLayer { alpha = fade }
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clearAndSetSemantics { } // scrim is hidden from accessibility
                    .clickable(interactionSource = outsideClick, indication = null) { onDone(false) },
        )
        Box(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Scale and alpha are applied in a graphics layer, so they change only drawing and
            // never the measured size or the 340dp width cap.
            Box(
                modifier =
                    Modifier
                        .widthIn(max = 340.dp)
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            alpha = fade
                        }
                        .semantics {
                            // Marks the card as a pane so accessibility services can announce its
                            // appearance using this title.
                            paneTitle = pulled
                        },
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .sticker(Color(0xFFFFFBEA), radius = 28.dp, lift = 6.dp)
                        .padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    InkText(pulled, SelmelioType.body(14f, FontWeight.Black).fade(0.65f))
                    // Falls back to an empty string when the plan has no idea, so the row still
                    // composes with no content.
                    InkText(plan.idea?.emoji ?: "", SelmelioType.body(64f))
                    InkText(
                        plan.idea?.text ?: "",
                        SelmelioType.hand(32f).copy(textAlign = TextAlign.Center),
                    )
                    Column(
                        Modifier.padding(top = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        PillButton(
                            stringResource(R.string.jar_do_it),
                            {
                                // The haptic fires before onDone, so it plays even if the caller
                                // drops the card right away.
                                view.confirmHaptic()
                                onDone(true)
                            },
                            Modifier.testTag("jar_do_it"),
                            Color(0xFF3DDC97),
                            minHeight = 52.dp,
                        )
                        // Putting the note back reports false, exactly as tapping outside does.
                        SoftButton(stringResource(R.string.jar_put_back), { onDone(false) })
                    }
                }
                // Tape strip over the card's top edge.
                WashiTape(
                    70.dp,
                    Modifier.offset(y = (-9).dp),
                    tint = Color(0xFFFFD23F).copy(alpha = 0.9f),
                    rotation = -3f,
                )
            }
        }
    }
}


/*
 * Shows a sheet for adding a new jar idea or editing the idea attached to an existing plan, with a
 * free-text field, a row of emoji choices and action buttons. The text and the chosen emoji live
 * in local state seeded from the plan. Only non-blank trimmed text is handed to onSave as a
 * PlanIdea. In edit mode the sheet also offers putting the idea back and deleting it. Deletion
 * goes through a separate confirmation dialog emitted after the sheet, and both of those paths end
 * by calling onClose.
 */

// ── Idea editor ───────────────────────────────────────────────────────────────

@Composable
fun IdeaEditor(
    plan: Plan?,
    onSave: (PlanIdea) -> Unit,
    onPutBack: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    banner: String? = null,
    onDismissBanner: () -> Unit = {},
) {
    // A null plan means add mode: the fields start empty with the first emoji selected, and only
    // the Save button is shown.
    val startIdea = plan?.idea
    // remember has no key, so these values are seeded once when the editor enters composition; a
    // different plan passed in later does not reset what the user has typed or picked.
    var text by remember { mutableStateOf(startIdea?.text ?: "") }
    // IDEA_EMOJI must hold at least one entry, since reading index 0 of an empty one throws
    // whenever no idea is being edited.
    var emoji by remember { mutableStateOf(startIdea?.emoji ?: IDEA_EMOJI[0]) }
    // Drives the confirmation dialog below; the Delete button only sets this flag, so one tap
    // never removes the idea.
    var confirmDelete by remember { mutableStateOf(false) }
    val view = LocalView.current
    // The view and this string are read during composition because LocalView.current and
    // stringResource are composable lookups and cannot be called inside the onClick lambda that
    // shows the toast.
    val putBackMessage = stringResource(R.string.jar_what)

    PaperSheet(
        title = stringResource(
            if (plan == null) R.string.jar_add_title else R.string.jar_edit_title,
        ),
        onClose = onClose,
        banner = banner,
        onDismissBanner = onDismissBanner,
    ) {
        // The caller's modifier applies to this inner column only, not to the sheet around it.
        Column(modifier = modifier) {
            // Idea text.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(stringResource(R.string.date_idea_hint)) },
                singleLine = false,
                minLines = 2,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 80.dp),
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Paper,
                    unfocusedContainerColor = Paper,
                    focusedBorderColor = Rule,
                    unfocusedBorderColor = Rule,
                ),
            )
            // Emoji picker row.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                items(IDEA_EMOJI) { e ->
                    val on = e == emoji
                    Text(
                        e,
                        fontSize = 19.sp,
                        modifier = Modifier
                            .border(
                                if (on) 1.5.dp else 1.dp,
                                if (on) CordovanLine else Rule,
                                RoundedCornerShape(8.dp),
                            )
                            .background(
                                if (on) CordovanFill else Paper,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { emoji = e }
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    )
                }
            }
            // Actions.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Save trims first: input like "  picnic " sends PlanIdea("picnic", emoji), while
                // blank or whitespace-only text does nothing at all. Save does not call onClose
                // itself.
                SheetButton(
                    stringResource(R.string.sheet_save),
                    primary = true,
                    onClick = {
                        val cleaned = text.trim()
                        if (cleaned.isNotEmpty()) onSave(PlanIdea(cleaned, emoji))
                    },
                    modifier = Modifier.weight(1f),
                )
                // Calls onPutBack, shows the short toast, then closes. With every button weighted
                // 1f, edit mode splits the row into equal thirds, while add mode gives Save the
                // full width.
                if (plan != null) {
                    SheetButton(
                        stringResource(R.string.jar_back_to_jar),
                        primary = false,
                        onClick = {
                            onPutBack()
                            Toast.makeText(view.context, putBackMessage, Toast.LENGTH_SHORT).show()
                            onClose()
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (plan != null) {
                    SheetButton(
                        stringResource(R.string.jar_delete),
                        primary = false,
                        onClick = { confirmDelete = true },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }

    // The dialog is emitted after PaperSheet, outside its content, and is shown only while
    // confirmDelete is true.
    if (confirmDelete) {
        // Back press or a tap outside clears the flag just as Cancel does, leaving the idea
        // untouched.
        Dialog(onDismissRequest = { confirmDelete = false }) {
            PullCard {
                Text(
                    stringResource(R.string.jar_delete_confirm),
                    color = Ink,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    SheetButton(
                        stringResource(R.string.pull_cancel),
                        primary = false,
                        onClick = { confirmDelete = false },
                        modifier = Modifier.weight(1f),
                    )
                    // Confirming calls onDelete and then onClose, in that order, so the deletion
                    // is requested before the editor is asked to close.
                    SheetButton(
                        stringResource(R.string.jar_delete),
                        primary = true,
                        onClick = {
                            onDelete()
                            onClose()
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}


/*
 * Builds the jar's idea editor: a white sticker box holding a placeholder and a capped text field
 * over a live character counter, plus the confirm step that stores the idea. The column and the
 * confirm step reach the text only through ideaEditorText and setIdeaEditorText. Because of that,
 * the field, placeholder and counter all reflect the same state.
 */

@Composable
private fun ideaEditorColumnContent(
    maxLength: Int,
    description: String,
    state: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Box stacks its children, so the placeholder is drawn under the field and shows through
        // only while the text is empty.
        Box(
            Modifier
                .fillMaxWidth()
                .sticker(Color.White, 16.dp)
                .padding(12.dp),
        ) {
            // Placeholder is hidden from accessibility; the field carries its own description.
            if (ideaEditorText(state).isEmpty()) {
                InkText(
                    stringResource(R.string.jar_placeholder),
                    SelmelioType.hand(24f).fade(0.4f),
                    Modifier.clearAndSetSemantics { },
                )
            }
            BasicTextField(
                value = ideaEditorText(state),
                // Input is cut to at most maxLength characters.
                onValueChange = { setIdeaEditorText(state, it.take(maxLength)) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("jar_text_field")
                    .semantics { contentDescription = description },
                textStyle = SelmelioType.hand(24f),
                maxLines = 3,
                cursorBrush = SolidColor(Ink),
            )
        }
        // The counter reads the same capped text, so the first number never exceeds maxLength; for
        // example, "pizza night" with maxLength 40 passes 11 and 40 to plans_title_count.
        InkText(
            stringResource(R.string.plans_title_count, ideaEditorText(state).length, maxLength),
            SelmelioType.body(11f, FontWeight.ExtraBold).fade(0.5f).copy(textAlign = TextAlign.End),
            Modifier.fillMaxWidth(),
        )
    }
}

private fun ideaEditorConfirm(
    view: View,
    onSave: (PlanIdea) -> Unit,
    onDone: () -> Unit,
    text: MutableState<String>,
    detail: MutableState<String>
) {
    // The haptic fires first, then the idea is saved, then onDone runs, always in that order.
    view.confirmHaptic()
    // Only the title is trimmed, so "  tacos " saves as "tacos", while the counter above counted
    // the untrimmed eight characters.
    onSave(PlanIdea(ideaEditorText(text).trim(), ideaEditorDetail(detail)))
    onDone()
}


// Builds the content of the delete confirmation sheet: a warning text,
// a cancel button and a delete button. Both buttons close the sheet.
@Composable
private fun DeleteConfirmContent(
    onDelete: () -> Unit,
    onDeleted: () -> Unit,
    state: MutableState<Boolean>,
) {
    // Padding comes after sticker in the modifier chain, so the 18dp inset sits inside the area
    // sticker decorates, and the 10dp spacing separates the warning from the button row.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .sticker(Color(0xFFFFFBEA), 22.dp, 4.dp)
                .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        InkText(stringResource(R.string.jar_delete_confirm), SelmelioType.shout(20f))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            SoftButton(stringResource(R.string.plans_cancel)) {
                // The caller owns this visibility flag, so cancelling only writes false to it and
                // never calls onDelete or onDeleted.
                state.value = false
            }
            // Delete is clickable text, not a SoftButton: heightIn keeps at least a 44dp tall
            // touch target, indication null removes the press ripple, and Role.Button still
            // reports it as a button to accessibility services.
            InkText(
                stringResource(R.string.plans_delete_button),
                SelmelioType.body(15f, FontWeight.Black).copy(color = Color(0xFFFF4D3D)),
                Modifier
                    .heightIn(min = 44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) {
                        // The flag is cleared first, so the sheet is already closing even if the
                        // callbacks below throw.
                        state.value = false
                        onDelete()
                        // This runs right after onDelete returns, in the same click, so if
                        // onDelete throws, onDeleted is skipped.
                        onDeleted()
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}


/*
 * The small pieces the jar card and the idea editor draw with: the card's scene of the jar with
 * the cat on its lid and the words beside it, the cat face, the editor's colours and emoji
 * choices, and its sheet buttons.
 */

/** Spacing steps of the jar card. */
private object Sp {
    /** The medium gap above the jar's lid. */
    val md: Dp = 12.dp
}

/** How far the lid peeks out above the jar's body. */
private val JAR_LID_PEEK: Dp = 8.dp

/** The height the jar is fitted to in the card. */
private val JAR_FIT_HEIGHT: Dp = 72.dp

/** The jar's width as a share of the card's width. */
private const val JAR_WIDTH_FRAC = 0.24f

/** The jar drawn in the card. */
private const val JAR_ASSET = "🫙"

/** Height, in dp, of the card's scene under the cat's lift. */
private const val CARD_SCENE_HEIGHT = 96

/** The emoji an idea can carry; the first is the one a new idea starts with. */
private val IDEA_EMOJI = listOf("💡", "🍿", "🍝", "🌮", "🎬", "🎳", "🧺", "🏖️", "🎨", "🎮", "🎤", "🚲", "🌙", "☕")

/** The editor's field and unpicked-emoji fill. */
private val Paper: Color = com.selmelio.app.ui.SelmelioColors.Paper

/** The editor's hairlines. */
private val Rule: Color = Ink.copy(alpha = 0.25f)

/** Outline of the picked emoji. */
private val CordovanLine: Color = Color(0xFF893F45)

/** Fill of the picked emoji. */
private val CordovanFill: Color = CordovanLine.copy(alpha = 0.12f)

/** How the cat holds itself: a tilt in degrees and a lift off its seat. */
private data class CatPose(val tiltDeg: Float, val lift: Dp)

/** Where the jar stands in the card's scene, in pixels. */
private class JarPlanes(
    /** The jar's left edge. */
    val jarLeftX: Float,
    /** The lane kept for the jar: twice the jar and its gap, so its middle falls just past the jar. */
    val jarTrackWidth: Float,
)

/**
 * The jar's place in a card [jarWidth] wide: the jar is [JAR_WIDTH_FRAC] of the width, no wider
 * than [jarBodyHeight], and moves in from the start edge when the cat on its lid is wider than it.
 */
@Composable
private fun juggleJarPlanes(jarWidth: Dp, jarTopY: Dp, jarBodyHeight: Dp, catfaceSize: Dp): JarPlanes {
    val jar = minOf(jarWidth * JAR_WIDTH_FRAC, jarBodyHeight)
    val left = ((catfaceSize - jar) / 2).coerceAtLeast(0.dp)
    return with(LocalDensity.current) {
        JarPlanes(jarLeftX = left.toPx(), jarTrackWidth = 2f * (jar + Sp.md).toPx())
    }
}

/**
 * The jar card's scene: the jar [jarAsset] fitted to [jarFitHeight] at the start edge, [juggle]
 * sitting on its lid and [text] over the rest. A new [juggleBurstKey] makes the cat hop once
 * unless [reduceAnimations].
 */
@Composable
private fun JarFitScene(
    jarAsset: String,
    jarFitHeight: Dp,
    jarWidthFrac: Float,
    juggleBurstKey: Int,
    reduceAnimations: Boolean,
    juggle: @Composable () -> Unit,
    textModifier: Modifier,
    jarModifier: Modifier,
    modifier: Modifier,
    text: @Composable () -> Unit,
) {
    val hop = remember { Animatable(0f) }
    LaunchedEffect(juggleBurstKey) {
        if (juggleBurstKey != 0 && !reduceAnimations) {
            hop.animateTo(1f, tween(160))
            hop.animateTo(0f, spring(dampingRatio = 0.5f))
        }
    }
    BoxWithConstraints(modifier) {
        val jar = minOf(maxWidth * jarWidthFrac, jarFitHeight)
        Box(textModifier) { text() }
        // The cat and the jar share one column, so the narrower of the two is centred on the other.
        androidx.compose.ui.layout.Layout(
            content = {
                Box(Modifier.graphicsLayer { translationY = -hop.value * 12.dp.toPx() }) { juggle() }
                Box(jarModifier.size(jar, jarFitHeight), contentAlignment = Alignment.BottomCenter) {
                    InkText(jarAsset, SelmelioType.body(jar.value * 0.8f).copy(textAlign = TextAlign.Center))
                }
            },
        ) { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            val cat = measurables[0].measure(loose)
            val body = measurables[1].measure(loose)
            val width = maxOf(cat.width, body.width)
            // The jar's top sits at the same height the card's planes use; the cat sits on it.
            val top = (Sp.md + JAR_LID_PEEK).roundToPx()
            layout(width, top + body.height) {
                body.placeRelative((width - body.width) / 2, top)
                cat.placeRelative((width - cat.width) / 2, top - cat.height)
            }
        }
    }
}

/**
 * A cat's face: ears, a round head, eyes open or shut and a little nose, tilted and lifted by
 * [pose]. When [idle] it breathes slowly.
 */
@Composable
private fun Catface(pose: CatPose, size: Dp, eyesOpen: Boolean, idle: Boolean, modifier: Modifier = Modifier) {
    val breath = if (idle) {
        androidx.compose.animation.core.rememberInfiniteTransition(label = "cat").animateFloat(
            1f, 1.04f,
            androidx.compose.animation.core.infiniteRepeatable(
                tween(1400), androidx.compose.animation.core.RepeatMode.Reverse,
            ),
            label = "breath",
        ).value
    } else 1f
    Canvas(
        modifier
            .size(size)
            .clearAndSetSemantics { }
            .graphicsLayer {
                rotationZ = pose.tiltDeg
                translationY = -pose.lift.toPx()
                scaleX = breath
                scaleY = breath
            },
    ) {
        val w = this.size.width
        val h = this.size.height
        val sw = 2.5f * density
        val fur = Color(0xFFFFE4CF)
        val head = Offset(w / 2f, h * 0.58f)
        val r = w * 0.36f
        for (side in listOf(-1f, 1f)) {
            val ear = Path().apply {
                moveTo(w / 2f + side * w * 0.34f, h * 0.46f)
                lineTo(w / 2f + side * w * 0.36f, h * 0.08f)
                lineTo(w / 2f + side * w * 0.08f, h * 0.26f)
                close()
            }
            drawPath(ear, fur)
            drawPath(ear, Ink, style = Stroke(sw))
        }
        drawCircle(fur, r, head)
        drawCircle(Ink, r, head, style = Stroke(sw))
        for (side in listOf(-1f, 1f)) {
            val eye = Offset(w / 2f + side * w * 0.14f, h * 0.54f)
            if (eyesOpen) {
                drawCircle(Ink, w * 0.04f, eye)
            } else {
                drawLine(Ink, eye.copy(x = eye.x - w * 0.05f), eye.copy(x = eye.x + w * 0.05f), sw, StrokeCap.Round)
            }
        }
        val nose = Path().apply {
            moveTo(w / 2f - w * 0.04f, h * 0.64f)
            lineTo(w / 2f + w * 0.04f, h * 0.64f)
            lineTo(w / 2f, h * 0.69f)
            close()
        }
        drawPath(nose, Color(0xFFFF5FA2))
    }
}

/** A sticker button of the idea editor; the [primary] one is yellow. */
@Composable
private fun SheetButton(text: String, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    SoftButton(
        text,
        if (primary) Color(0xFFFFD23F) else Color.White,
        onClick,
        modifier,
        textAlign = TextAlign.Center,
    )
}

/** The pulled-slip card with any content, e.g. the delete question. */
@Composable
private fun PullCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .sticker(Color(0xFFFFFBEA), radius = 28.dp, lift = 6.dp)
            .padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** The idea editor's text. */
private fun ideaEditorText(state: MutableState<String>): String = state.value

/** Sets the idea editor's text. */
private fun setIdeaEditorText(state: MutableState<String>, text: String) {
    state.value = text
}

/** The idea editor's picked emoji. */
private fun ideaEditorDetail(state: MutableState<String>): String = state.value
