/*
 * Supports the daily turn card: it checks a typed word and names its problem, decides whether the
 * card appears, maps notices and prompts to localized strings, and draws a notice line and a
 * format chip. Word checks run through graphemeCount, so length counts visible characters, not
 * UTF-16 units. Notice text goes from text(notice) through handLine into InkText, and the
 * unaltered string becomes the accessibility description. The composables read resources and
 * density, so they must be called from composition.
 */
package com.selmelio.app.daily

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.Palette
import com.selmelio.core.TurnNotice
import com.selmelio.core.TurnUi
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Doodle
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnEntry
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.rules.DoodlePad
import com.selmelio.core.rules.TurnWord
import java.text.BreakIterator
import kotlin.math.min
import kotlinx.coroutines.delay

const val TURN_CARD_TAG = "turn-card"
const val TURN_REVEAL_THEIRS_TAG = "turn-reveal-theirs"
const val TURN_WAIT_LOCK_TAG = "turn-wait-lock"

/**
 * Compared against graphemeCount, not String.length, so a word of 24 multi-codepoint emoji is
 * still within the cap.
 */
private const val MAX_GRAPHEMES = 24

private val Ink: Color get() = Color(0xFF2B1236)

private fun c(v: Long): Color = Color(v)

/** Semantics key carrying a fill color as an ARGB long. */
val TurnFillKey = SemanticsPropertyKey<Long>("TurnFill")

/**
 * Delegated accessor that writes TurnFillKey inside a semantics block, so a fill color can be set
 * there as an ARGB long.
 */
private var SemanticsPropertyReceiver.turnFill: Long by TurnFillKey

/**
 * Counts user-perceived characters, so an emoji built from several codepoints
 * joined by zero-width joiners counts once instead of [String.length] times.
 */
internal fun graphemeCount(text: String): Int {
    val breaks = BreakIterator.getCharacterInstance()
    breaks.setText(text)
    // first() starts at boundary 0, and each next() moves to the following boundary, so the loop
    // counts clusters; empty text gives 0 because the first next() is already DONE.
    breaks.first()
    var count = 0
    while (breaks.next() != BreakIterator.DONE) count++
    return count
}

internal fun turnWordProblem(text: String): TurnWordProblem? {
    val trimmed = text.trim()
    // Blank input and accepted words give no problem. A refused word is then checked for spaces,
    // then length, with Letters as the catch-all, so "ab c" gives Space even if it is also too
    // long.
    if (trimmed.isEmpty() || TurnWord.isValid(trimmed)) return null
    // Spaces get their own problem so the user is told why the word is refused.
    if (trimmed.any { it.isWhitespace() }) return TurnWordProblem.Space
    if (graphemeCount(trimmed) > MAX_GRAPHEMES) return TurnWordProblem.Long
    return TurnWordProblem.Letters
}

/** The card shows only for a real (non-practice) couple with a partner bond while turns are available. */
internal fun turnCardShown(couple: CoupleState?, partnerBond: Boolean, ui: TurnUi): Boolean =
    couple != null && !couple.practice && partnerBond && !ui.unavailable

/** CONFIRM exists from Android 11; older versions fall back to a context click. */
internal fun View.confirmHaptic() {
    // CONFIRM needs API level 30 (R), and both branches feed the same call.
    val kind = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        HapticFeedbackConstants.CONFIRM
    } else {
        HapticFeedbackConstants.CONTEXT_CLICK
    }
    performHapticFeedback(kind)
}

/**
 * True at a font scale of 1.3 or more, so the default scale of 1.0 gives false.
 */
@Composable
internal fun isBigText(): Boolean = LocalDensity.current.fontScale >= 1.3f

@Composable
internal fun text(notice: TurnNotice?): String? = when (notice) {
    // A null notice maps to null, so TurnNoticeLine draws nothing; NoKey and Failed share one
    // message.
    null -> null
    TurnNotice.Locked -> stringResource(R.string.turn_err_locked)
    TurnNotice.Closed -> stringResource(R.string.turn_err_closed)
    TurnNotice.NoKey, TurnNotice.Failed -> stringResource(R.string.turn_err_failed)
}

/** Swaps the typographic apostrophe for a plain ' in hand-drawn lines. */
internal fun handLine(text: String): String = text.replace('’', '\'')

@Composable
internal fun turnPrompt(day: TurnDay?): String? {
    if (day == null) return null
    val format = day.turnFormat ?: return null
    // A null day or a missing format gives null, while a known format always yields some text.
    return TurnPromptTexts.text(format, day.promptId)
        // Unknown prompt ids fall back to an update notice.
        ?: stringResource(R.string.turn_update)
}

@Composable
internal fun TurnNoticeLine(
    notice: TurnNotice?,
    modifier: Modifier = Modifier,
    size: Float = 20f,
    align: TextAlign = TextAlign.Start,
) {
    // Nothing is composed when there is no notice. The drawn text goes through handLine, but the
    // semantics description keeps the original string, and the polite live region announces a new
    // notice without interrupting.
    val text = text(notice) ?: return
    val drawnText = handLine(text)
    InkText(
        text = drawnText,
        style = SelmelioType.hand(size).copy(
            color = c(0xFFFF4D3D),
            textAlign = align,
        ),
        modifier = modifier
            .semantics { liveRegion = LiveRegionMode.Polite; contentDescription = text }
            .testTag("turn-notice"),
    )
}

@Composable
internal fun TurnFormatChip(format: TurnFormat, modifier: Modifier = Modifier) {
    // Each format pairs its label with an ARGB fill that c converts, and the exhaustive when
    // forces a branch for any new TurnFormat.
    val (label, fill) = when (format) {
        TurnFormat.WORD -> stringResource(R.string.turn_chip_word) to 0xFFC8D2FFL
        TurnFormat.DARE -> stringResource(R.string.turn_chip_dare) to 0xFFFFE4CFL
        TurnFormat.DOODLE -> stringResource(R.string.turn_chip_doodle) to 0xFFC9F5DFL
    }
    TurnCapsule(label, c(fill), 13f, modifier, -4f)
}


/*
 * Draws the small decorative pieces of the turn screen: a private rotated text capsule, a circular
 * lock badge that can wobble, Canvas-drawn quote, clock and link glyphs, an emoji monogram and a
 * background-fill modifier. Each piece is one composable or modifier, and none of them keeps state
 * apart from the badge's animation. Modifier order matters throughout, because a rotation applied
 * in graphicsLayer before background and border turns the fill, outline and content together.
 * Almost every piece clears its semantics, so screen readers skip these visuals unless a capsule
 * is given a label.
 */

/* ── Turn capsule ─────────────────────────────────────────────────────────── */

@Composable
private fun TurnCapsule(
    text: String,
    fill: Color,
    size: Float,
    modifier: Modifier = Modifier,
    rotation: Float = 0f,
    horizontal: Dp = 10.dp,
    hidden: Boolean = true,
    label: String? = null,
) {
    // With big text the capsule keeps fixed 18dp corners; otherwise 50 percent corners turn it
    // into a pill.
    val shape = if (isBigText()) RoundedCornerShape(18.dp) else RoundedCornerShape(percent = 50)
    // Padding comes after border, so the text sits inside the 2.5dp outline, with 3dp above and
    // below it.
    var m = modifier
        .graphicsLayer { rotationZ = rotation }
        .background(fill, shape)
        .border(2.5.dp, Ink, shape)
        .padding(horizontal = horizontal, vertical = 3.dp)
    // hidden defaults to true, so callers must pass false to keep the text's own semantics.
    if (hidden) {
        // A label replaces the capsule's semantics; without one it is hidden from accessibility
        m = if (label != null) m.clearAndSetSemantics { contentDescription = label }
            else m.semantics { this.hideFromAccessibility() }
    }
    // The whole modifier chain goes to the text element, so the text itself carries the fill,
    // outline and rotation.
    InkText(text, SelmelioType.body(size, FontWeight.Black), m)
}

/* ── Lock badge ───────────────────────────────────────────────────────────── */

@Composable
fun TurnLockBadge(size: Dp = 44.dp, wobble: Boolean = false, modifier: Modifier = Modifier, tag: String? = null) {
    // The transition is always created, because composable calls cannot be made conditional. The
    // wobble flag is only checked inside graphicsLayer.
    val reduceMotion = rememberAnimationsOff()
    val transition = rememberInfiniteTransition(label = "wobble")
    // The angle swings from -6 to 6 degrees over 1400ms, then back again, so one full rock takes
    // 2800ms.
    val angle by transition.animateFloat(
        initialValue = -6f, targetValue = 6f,
        animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "angle",
    )
    // The test tag is attached only when one is given. Rotation stays at 0 unless wobble is on and
    // animations are not off. The empty clearAndSetSemantics hides the badge from accessibility.
    Box(
        modifier = modifier
            .size(size)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .graphicsLayer { rotationZ = if (wobble && !reduceMotion) angle else 0f }
            .background(c(0xFFFFD23F), CircleShape)
            .border(3.dp, Ink, CircleShape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The lock takes half the badge's size, so a 44dp badge holds a 22dp lock.
        LockGlyph(size * 0.5f, c(0xFFFFD23F))
    }
}

/* ── Icon glyphs ──────────────────────────────────────────────────────────── */

/** Sizes shared by the glyphs below; STORY_SIZE is the percent of a glyph's 0–100 grid drawn per unit. */
private object Const {
    const val STORY_SIZE: Double = 100.0
}

/**
 * A padlock: a [fill]ed body with an ink outline and keyhole under an ink shackle, centred in a
 * [size] square and hidden from accessibility like the other glyphs.
 */
@Composable
fun LockGlyph(size: Dp, fill: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size).clearAndSetSemantics { }) {
        val s = this.size.minDimension
        val lw = s * 0.12f
        // The shackle is the upper half of a ring over the body's middle; the body fills the
        // lower 55% of the square.
        val bodyTop = s * 0.42f
        drawArc(
            Ink, 180f, 180f, false,
            topLeft = Offset(s * 0.27f, s * 0.12f),
            size = androidx.compose.ui.geometry.Size(s * 0.46f, s * 0.6f),
            style = Stroke(lw, cap = StrokeCap.Round),
        )
        drawLine(Ink, Offset(s * 0.27f, s * 0.42f), Offset(s * 0.27f, bodyTop), lw)
        drawLine(Ink, Offset(s * 0.73f, s * 0.42f), Offset(s * 0.73f, bodyTop), lw)
        val bodySize = androidx.compose.ui.geometry.Size(s * 0.76f, s * 0.5f)
        val bodyAt = Offset(s * 0.12f, bodyTop)
        drawRoundRect(fill, bodyAt, bodySize, CornerRadius(s * 0.1f))
        drawRoundRect(Ink, bodyAt, bodySize, CornerRadius(s * 0.1f), style = Stroke(lw))
        drawCircle(Ink, s * 0.07f, Offset(s * 0.5f, bodyTop + s * 0.24f))
    }
}

@Composable
fun QuoteGlyph(size: Dp, fill: Color, stroke: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size).clearAndSetSemantics { }) {
        // Glyph points are written on a 0–100 design grid and scaled by Const.STORY_SIZE / 100;
        // stroke width and circle radius use the same factor.
        val qs = Const.STORY_SIZE / 100.0
        val wPx = 3.8f * qs.toFloat(); val rPx = 7f * qs.toFloat()
        // Mapped points are not shifted, so the drawing stays at its grid position on both axes.
        fun scaled(x: Double, y: Double) = Offset((x * qs).toFloat(), (y * qs).toFloat())
        // Two marks are drawn, at x 34 and 61. Each has a circle at y 36 above a downward
        // triangle, e.g. (24,48), (44,48) and (34,60) for the first mark.
        listOf(34.0, 61.0).forEach { cx ->
            val p = Path().apply {
                moveTo(scaled(cx - 10, 48.0).x, scaled(cx - 10, 48.0).y)
                lineTo(scaled(cx + 10, 48.0).x, scaled(cx + 10, 48.0).y)
                lineTo(scaled(cx, 60.0).x, scaled(cx, 60.0).y)
                close()
            }
            // Fill is drawn before stroke, so the outline stays on top, and round joins soften the
            // triangle's corners.
            drawPath(p, fill); drawPath(p, stroke, style = Stroke(wPx, join = StrokeJoin.Round))
            drawCircle(fill, rPx, scaled(cx, 36.0)); drawCircle(stroke, rPx, scaled(cx, 36.0), style = Stroke(wPx))
        }
    }
}

@Composable
fun ClockGlyph(size: Dp, fill: Color, stroke: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size).clearAndSetSemantics { }) {
        // The face is centred in the canvas, but its 26px radius and 4.4px line width are raw
        // pixels that do not scale with size.
        val c = Offset(size.toPx() / 2, size.toPx() / 2); val lw = 4.4f
        drawCircle(fill, 26f, c)
        drawCircle(stroke, 26f, c, style = Stroke(lw))
        // One hand runs 46px straight up and the other runs 30px right and 30px down from the
        // centre.
        drawLine(stroke, c, Offset(c.x, c.y - 46), strokeWidth = lw, cap = StrokeCap.Round)
        drawLine(stroke, c, Offset(c.x + 30, c.y + 30), strokeWidth = lw, cap = StrokeCap.Round)
    }
}

@Composable
fun LinkGlyph(size: Dp, fill: Color, stroke: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size).clearAndSetSemantics { }) {
        val h = 16f; val lw = 8.5f; val r = 17f
        // Maps the 0–100 grid onto the canvas, with 50 at the centre. On a 100px canvas, pt(20,50)
        // gives (20,50).
        fun pt(x: Double, y: Double) = Offset(((x - 50) / 50f * (size.toPx() / 2) + size.toPx() / 2).toFloat(), ((y - 50) / 50f * (size.toPx() / 2) + size.toPx() / 2).toFloat())
        // The two bars cover 20–44 and 56–80 on the grid, leaving a gap from 44 to 56 where the
        // rounded link body is drawn.
        drawLine(stroke, pt(20.0, 50.0), pt(44.0, 50.0), strokeWidth = lw, cap = StrokeCap.Round)
        drawLine(stroke, pt(56.0, 50.0), pt(80.0, 50.0), strokeWidth = lw, cap = StrokeCap.Round)
        // The rectangle starts at grid point (26, 34). Its size is 68% by 64% of the canvas, e.g.
        // 68 by 64px on a 100px canvas, and its corners use a raw 17px radius.
        drawRoundRect(fill, pt(26.0, 50.0 - h), androidx.compose.ui.geometry.Size((34 / 50f * size.toPx()), (h * 2 / 50f * size.toPx())), cornerRadius = CornerRadius(r.toFloat()))
        drawRoundRect(stroke, pt(26.0, 50.0 - h), androidx.compose.ui.geometry.Size((34 / 50f * size.toPx()), (h * 2 / 50f * size.toPx())), cornerRadius = CornerRadius(r.toFloat()), style = Stroke(lw))
    }
}

/**
 * Font size is size.value times Const.STORY_SIZE / 100, and the text box is fixed to size on both
 * sides.
 */
@Composable
fun EmojiMonogramGlyph(emoji: String, size: Dp, stroke: Color, fill: Color, modifier: Modifier = Modifier) {
    // Emoji monogram drawn as text with the emoji font family
    Text(
        text = emoji,
        fontSize = (size.value * Const.STORY_SIZE / 100.0).sp,
        fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold,
        modifier = modifier.size(size),
    )
}

/* ── Dot-grid texture ─────────────────────────────────────────────────────── */

fun Modifier.turnGrid(
    fillOpacity: Double,
    dotColor: Color = Color(0xFFF6E8C8),
    dotSpacing: Float = 15f,
    dotRadius: Float = 1.4f,
    offset: Boolean = false,
): Modifier = this.drawBehind {
    // drawBehind runs before the content, so this one rectangle covers the whole area underneath
    // it.
    drawRect(dotColor.copy(alpha = fillOpacity.toFloat()), size = size)
}


/*
 * Renders one turn entry as a tilted sticker tile that shows a lock badge, a doodle drawing, a
 * dare stamp or the entry's word. The lock, format and ownership flags computed first drive the
 * background colour, the spoken description, the label and the body together. The spoken
 * description and the drawn body test their cases in the same order, so the two always agree.
 */

/**
 * One turn entry as a sticker — a word tile, a stamped dare line, or a doodle — tilted
 * per side and coloured by whose entry it is. When locked (or a doodle with no drawing yet)
 * the tile shows a lock badge instead of the content.
 */
@Composable
fun TurnEntryTile(
    name: String?,
    entry: TurnEntry,
    format: TurnFormat?,
    mine: Boolean,
    modifier: Modifier = Modifier,
    doodleSize: Dp = 168.dp,
    /** Test hook: a Compose test-tag applied to the tile. */
    tag: String? = null
) {
    // A null name falls back to an empty string so the formatted strings and the partner label
    // never receive null.
    val who = name ?: ""
    val isDoodle = format == TurnFormat.DOODLE
    // A doodle with no drawing counts as locked, which keeps the doodle branch below from ever
    // seeing a null drawing.
    val isLocked = entry.isLocked || (isDoodle && entry.doodle == null)
    // Lock takes priority over ownership: a locked entry gets the neutral colour whichever side it
    // belongs to.
    val bg = when {
        isLocked -> 0xFFD9CDD3L  // neutral while locked
        mine -> 0xFFFFD9E6L
        else -> 0xFFC8D2FFL
    }
    // Order is locked, doodle, dare, then word for either side, matching the body's when so the
    // description names what is drawn.
    val a11yContent = when {
        isLocked -> stringResource(R.string.turn_locked_a11y, who)
        isDoodle -> stringResource(if (mine) R.string.turn_your_doodle else R.string.turn_their_doodle)
        format == TurnFormat.DARE -> {
            if (mine) stringResource(R.string.turn_you_did) else stringResource(R.string.turn_they_did, who)
        }
        mine -> stringResource(R.string.turn_you_word, entry.word ?: "")
        else -> stringResource(R.string.turn_their_word, who, entry.word ?: "")
    }
    // Your own tile shows the resource label, while the partner's tile shows their name.
    val label = if (mine) stringResource(R.string.turn_you) else who
    // Doodle tiles cap their width: the drawing plus the 12.dp padding on each side.
    val sized = if (isDoodle) modifier.widthIn(max = doodleSize + 24.dp) else modifier
    val tagged = tag?.let { sized.testTag(it) } ?: sized
    Column(
        modifier = tagged
            .graphicsLayer { rotationZ = if (mine) -2f else 2f }
            .sticker(Color(bg), 18.dp, 3.dp)
            .padding(12.dp)
            // The sticker is one unit in the traversal tree: always labeled, merged.
            .clearAndSetSemantics { contentDescription = a11yContent },
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        val labelStyle = SelmelioType.body(12f, FontWeight.Black)
        // The label colour keeps the style's hue but is set to 65% opacity.
        InkText(label, labelStyle.copy(color = labelStyle.color.copy(alpha = 0.65f)))
        when {
            // A locked doodle keeps a square placeholder up to doodleSize wide, so the tile has
            // the same footprint before the drawing arrives; the badge is 44.dp here versus 36.dp
            // for words and dares.
            isLocked -> Box(
                modifier = if (isDoodle)
                    Modifier.widthIn(max = doodleSize).fillMaxWidth().aspectRatio(1f)
                        .align(Alignment.CenterHorizontally)
                else Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) { TurnLockBadge(if (isDoodle) 44.dp else 36.dp) }
            // entry.doodle is non-null here because isLocked already took the null-drawing case.
            isDoodle -> DoodleDrawing(
                doodle = entry.doodle!!,
                modifier = Modifier
                    .widthIn(max = doodleSize)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            )
            // Dare entries show a fixed stamp instead of entry.word.
            format == TurnFormat.DARE -> InkText(
                stringResource(R.string.turn_did_it_stamp),
                SelmelioType.shout(22f)
            )
            else -> InkText(entry.word ?: "", SelmelioType.shout(26f))
        }
    }
}


/*
 * Draws stored doodles onto a square sticker canvas and wraps pill buttons in one accessibility
 * node. DoodleDrawing scales each stroke from grid units to pixels, skips unusable strokes, and
 * paints each line in two passes so it has an outline. TurnPill gives screen readers a single
 * spoken label and runs their clicks through the same enabled check.
 */

// Doodle points are stored on a 240x240 grid and scaled to the canvas size.
@Composable
fun DoodleDrawing(doodle: Doodle, modifier: Modifier = Modifier, radius: Dp = 14.dp, lift: Dp = 0.dp, line: Dp = 2.5.dp) {
    Canvas(modifier.aspectRatio(1f).sticker(c(0xFFFFFBEA), radius = radius, lift = lift, line = line)) {
        // Scale factor from grid units to pixels; a 480 px canvas gives s = 2, so the point (120,
        // 60) lands at (240, 120).
        val s = min(size.width, size.height) / 240f
        doodle.strokes.forEach { stroke ->
            if (stroke.ink !in Palette.doodleInks.indices) return@forEach
            // Points without exactly two coordinates are dropped; a stroke left with none is
            // skipped.
            val pts = stroke.points
                .filter { it.size == 2 }
                .map { Offset(it[0] * s, it[1] * s) }
            val first = pts.firstOrNull() ?: return@forEach
            val color = c(Palette.doodleInks[stroke.ink])
            // A lone point becomes a dot: a radius-5 Ink disc under a radius-3 colored disc,
            // leaving a 2-unit rim.
            if (pts.size == 1) {
                drawCircle(Ink, 5f * s, first)
                drawCircle(color, 3f * s, first)
                return@forEach
            }
            val path = Path().apply {
                moveTo(first.x, first.y)
                pts.drop(1).forEach { lineTo(it.x, it.y) }
            }
            // The wide Ink pass must come first; the narrower colored pass on top leaves a 2-unit
            // outline on each side.
            drawPath(
                path, Ink,
                style = Stroke(width = 10f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            drawPath(
                path, color,
                style = Stroke(width = 6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

// --- Turn pills: glyph + label, a11y role + state ---

@Composable
private fun TurnPill(
    glyph: String,
    text: String,
    spoken: String,
    fill: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 46.dp
) {
    Box(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = spoken
            role = Role.Button
            if (!enabled) disabled()
            onClick(label = spoken) {
                // Returning false reports the click as unhandled while the pill is disabled.
                if (enabled) {
                    onClick()
                    true
                } else {
                    false
                }
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        PillButton(
            "$glyph $text",
            onClick = onClick,
            fill = fill,
            enabled = enabled,
            minHeight = minHeight
        )
    }
}


/*
 * Renders the word-entry part of a turn: a text field, a send button, a problem-or-hint line with
 * a letter counter, and the turn notice. Every value is derived on each recomposition from the
 * caller's text, busy flag and notice, so the caller owns the text state and receives edits
 * through onText. Validity, the counter and the sent word all use the trimmed text. The field's
 * keyboard Send action and the button share one guarded send lambda. isBigText picks between a
 * side-by-side layout and a stacked one for both the input row and the hint row.
 */

/**
 * The word entry field with its send button and, under it, either the reason a word can't be
 * sent or the plain hint, beside the letter counter (out of 24). From 20 letters on the counter
 * turns the warning colour; the field itself never blocks typing. The turn notice line follows.
 */
@Composable
fun TurnWordField(text: String, onText: (String) -> Unit, busy: Boolean, notice: TurnNotice?, onSend: (String) -> Unit, modifier: Modifier = Modifier) {
    // Trimming here means surrounding spaces are never sent or counted: "  kiss " is validated,
    // counted and sent as "kiss".
    val word = text.trim()
    val valid = TurnWord.isValid(word)
    val problem = turnWordProblem(text)
    val graphemes = graphemeCount(word)
    // Both the keyboard Send action and the button call this, so each obeys the same guard; with
    // an invalid word or while busy, pressing Send does nothing.
    val send = { if (valid && !busy) onSend(word) }
    // Follow the user's text size: at accessibility text sizes the row stops fitting beside the
    // send button, so the button tucks UNDER the field instead (same screen, just reflowed).
    val big = isBigText()
    val yourWord = stringResource(R.string.turn_your_word)
    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource itself.
    val wordHint = stringResource(R.string.turn_word_hint_a11y)
    // One renderer, two shapes: inline beside the field (normal), or under it full-width (big text).
    val field = @Composable { ext: Modifier ->
        TextField(
            value = text, onValueChange = onText, singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                keyboardType = KeyboardType.Text, imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { send() }),
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = c(Palette.paper),
                unfocusedContainerColor = c(Palette.paper),
                focusedTextColor = Ink, unfocusedTextColor = Ink,
                cursorColor = c(Palette.bubblegum), focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            placeholder = { InkText(yourWord, style = TextStyle(color = Ink.copy(alpha = 0.4f))) },
            modifier = ext.semantics { contentDescription = wordHint },
        )
    }
    // The button is enabled under the same condition that send checks, and it keeps a 48dp height
    // in either layout.
    val sendButton = @Composable { ext: Modifier ->
        PillButton(stringResource(R.string.turn_send), send, ext.height(48.dp), c(Palette.bubblegum),
            enabled = valid && !busy, minHeight = 48.dp)
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Field and send button side by side, or stacked full-width under big text.
        if (big) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // In the stacked layout, field and button each span the full width, so neither is
                // squeezed at large text sizes.
                field(Modifier.fillMaxWidth())
                sendButton(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the field whatever width is left after the button takes its
                // intrinsic maximum width, so the button label is never truncated.
                field(Modifier.weight(1f))
                sendButton(Modifier.width(IntrinsicSize.Max))
            }
        }
        // Says why the word can't be sent; with no problem, the plain hint, hidden from accessibility.
        val hint = @Composable { ext: Modifier ->
            val hintStyle = SelmelioType.body(13f, FontWeight.Bold).copy(color = c(0xFFFF4D3D))
            // Each problem value gets its own message in the warning style; only the null case
            // falls back to the neutral hint.
            when (problem) {
                TurnWordProblem.Space -> InkText(stringResource(R.string.turn_problem_space), style = hintStyle, modifier = ext)
                TurnWordProblem.Letters -> InkText(stringResource(R.string.turn_problem_letters), style = hintStyle, modifier = ext)
                TurnWordProblem.Long -> InkText(stringResource(R.string.turn_problem_long), style = hintStyle, modifier = ext)
                // This is the only text hidden from screen readers, while the field already
                // carries wordHint as its content description.
                null -> InkText(stringResource(R.string.turn_hint), style = SelmelioType.body(13f, FontWeight.Bold).copy(color = Ink.copy(alpha = 0.6f)),
                    modifier = ext.semantics { hideFromAccessibility() })
            }
        }
        val counter = @Composable {
            // The spoken description replaces the bare "n/24" text for screen readers.
            val counterDesc = stringResource(R.string.turn_letters_count, graphemes)
            // The colour switches at 20: "19/24" stays faded ink, while "20/24" and above,
            // including counts past 24, turn the warning colour.
            InkText("$graphemes/$MAX_GRAPHEMES", style = SelmelioType.body(13f, FontWeight.Bold).copy(color = if (graphemes >= 20) c(0xFFFF4D3D) else Ink.copy(alpha = 0.5f)),
                modifier = Modifier.semantics { contentDescription = counterDesc }.testTag("turn-counter"))
        }
        // Hint and count side by side, stacked at large text.
        if (big) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { hint(Modifier); counter() }
        else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The weighted hint wraps within the remaining width, so the counter keeps its natural
            // width at the row's end.
            hint(Modifier.weight(1f)); counter()
        }
        // The notice line always comes last, under both layouts.
        TurnNoticeLine(notice)
    }
}


/*
 * Reveals a partner's turn for one day, giving it a scale pop and a spoken cue whenever the reveal
 * tick changes, and a locked-turn cue at most once per day. The two effects run separately: one
 * keyed on revealTick and one on the locked state and day. A caller-owned set, when given, records
 * days already announced as locked, so the cue survives recomposition.
 */

// Plays the reveal animation, announces the turn and keeps the locked-turn
// announcement from repeating.
@Composable
fun TurnReveal(
    day: TurnDay,
    partnerName: String,
    revealTick: Int,
    announce: ((String) -> Unit)? = null,
    announcedLocked: MutableSet<String>? = null,
) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    // Without a caller-supplied announcer, speak through the view's accessibility service.
    val say = announce ?: remember(view) { { s: String -> view.announceForAccessibility(s) } }
    val bothInLabel = stringResource(R.string.turn_both_in)
    val lockedA11y = stringResource(R.string.turn_locked_a11y, partnerName)
    // Starts at the first revealTick, so the initial composition returns early without a pop. Only
    // a later change, such as 3 to 4, animates.
    val shownTick = remember { mutableIntStateOf(revealTick) }
    val pop = remember { Animatable(1f) }

    // Announce and pop once per new tick, with the haptic after a short pause.
    LaunchedEffect(revealTick) {
        if (revealTick == shownTick.intValue) return@LaunchedEffect
        shownTick.intValue = revealTick
        // Drops the scale to zero so the animation below grows it back to full size.
        pop.snapTo(0f)
        say(bothInLabel)
        delay(300)
        view.confirmHaptic()
        // With animations off, a plain 200 ms tween is used. Otherwise an underdamped spring
        // (damping 0.65) overshoots and bounces.
        if (off) pop.animateTo(1f, animationSpec = tween(200))
        else pop.animateTo(1f, animationSpec = spring(dampingRatio = 0.65f, stiffness = 120f))
    }

    val format = day.turnFormat
    // A doodle turn without a doodle counts as locked. Keyed on day.day so the
    // announcement latch follows the day, not the slot.
    val theirs = day.theirs
    val locked = theirs != null && (theirs.isLocked || (format == TurnFormat.DOODLE && theirs.doodle == null))
    LaunchedEffect(locked, day.day) {
        // add returns false for a day already in the set, so the cue is skipped. With no set the
        // result is null, which passes, so the cue repeats whenever the key changes.
        if (locked && (announcedLocked?.add(day.day) != false)) say(lockedA11y)
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Receives the pop scale and this constraints scope.
        turnRevealContent(format, day, pop, off, partnerName)
    }
}


/*
 * Renders a day's turn: the user's own entry tile next to the partner's tile, with the partner's
 * tile faded, scaled and rotated in by an externally driven animation. turnRevealContent picks a
 * side-by-side Row or a stacked Column, and the same tile lambdas fill either one. TurnCard shows
 * nothing unless a couple exists and turnCardShown allows it, and then hands the partner's name to
 * TurnCardView.
 */

@Composable
private fun BoxWithConstraintsScope.turnRevealContent(
    format: TurnFormat?,
    day: TurnDay,
    animatable: Animatable<Float, AnimationVector1D>,
    reduceMotion: Boolean,
    name: String?,
) {
    // Tiles are lambdas taking a Modifier so one definition serves both layouts: weight in the
    // Row, full width in the Column. Each tile emits nothing when its entry is null.
    val mineTile: @Composable (Modifier) -> Unit = { modifier ->
        day.mine?.let {
            TurnEntryTile(
                name = null,
                entry = it,
                format = format,
                mine = true,
                modifier = modifier,
                tag = "turn-tile-mine",
            )
        }
    }
    val theirsTile: @Composable (Modifier) -> Unit = { modifier ->
        day.theirs?.let {
            // Keyed on animatable and reduceMotion, so the layer block is rebuilt only when those
            // change. Reading animatable.value inside the layer block keeps animation frames from
            // recomposing the tile.
            val revealTransformation =
                remember<GraphicsLayerScope.() -> Unit>(
                    animatable,
                    reduceMotion,
                ) {
                    {
                        val reveal = animatable.value
                        // Only alpha is clamped to 0..1, so an overshooting value still gives a
                        // valid opacity while scale and rotation follow it unclamped.
                        alpha = reveal.coerceIn(0f, 1f)
                        if (!reduceMotion) {
                            // At reveal 0 the tile is at scale 0.6 and rotated 10°, at 0.5 it is
                            // at 0.8 and 5°, and at 1 it is at full size and upright.
                            val scale = 0.6f + 0.4f * reveal
                            scaleX = scale
                            scaleY = scale
                            rotationZ = (1f - reveal) * 10f
                        }
                    }
                }
            Box(
                modifier = modifier
                    .testTag("turn-reveal-theirs")
                    .graphicsLayer(revealTransformation),
                contentAlignment = Alignment.TopStart,
            ) {
                TurnEntryTile(
                    name = name,
                    entry = it,
                    format = format,
                    mine = false,
                    modifier = Modifier.fillMaxWidth(),
                    tag = "turn-tile-theirs",
                )
            }
        }
    }

    // Only WORD format counts here; a word of 11 characters from either side forces the stacked
    // layout.
    val wordsTooLong =
        format == TurnFormat.WORD &&
            listOfNotNull(day.mine?.word, day.theirs?.word).any { it.length > 10 }

    // Any one of large text, an overlong word or less than 240dp of width switches to stacking.
    val stack = isBigText() || wordsTooLong || maxWidth < 240.dp
    if (stack) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            mineTile(Modifier.fillMaxWidth())
            theirsTile(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give each tile half the width left after the 10dp gap.
            mineTile(Modifier.weight(1f))
            theirsTile(Modifier.weight(1f))
        }
    }
}

@Composable
fun TurnCard(
    couple: CoupleState?,
    partnerBond: Boolean,
    ui: TurnUi,
    actions: TurnCardActions,
    modifier: Modifier = Modifier,
    announce: ((String) -> Unit)? = null,
) {
    // Emits no UI when there is no couple or the card should not be shown.
    if (couple == null || !turnCardShown(couple, partnerBond, ui)) return
    TurnCardView(
        partnerName = couple.partner.name,
        ui = ui,
        actions = actions,
        modifier = modifier,
        announce = announce,
    )
}


/*
 * Draws the header for a daily turn: a dimmed title, plus a chip for the day's format when there
 * is one. The turn's format picks a label string. That label is used only as the header's
 * accessibility description. Whether the chip sits beside the title in a row or under it in a
 * column depends on isBigText().
 */

@Composable
private fun TurnHeader(day: TurnDay?) {
    // A null day gives a null format, which selects the generic turn_today label and leaves out
    // the chip in both layouts.
    val format = day?.turnFormat
    val title = stringResource(R.string.turn_label)
    val labelRes = when (format) {
        TurnFormat.DARE -> R.string.turn_today_dare
        TurnFormat.DOODLE -> R.string.turn_today_doodle
        TurnFormat.WORD -> R.string.turn_today_word
        null -> R.string.turn_today
    }
    // The label is never drawn. clearAndSetSemantics below replaces the title's and chip's
    // semantics with it, so accessibility tools announce only the label.
    val label = stringResource(labelRes)
    // The base body style at 11 sp Black gets 0.5 sp letter spacing, and its color's alpha is set
    // to 0.6. Everything else is kept.
    val titleStyle = SelmelioType.body(11f, FontWeight.Black).let {
        it.copy(
            letterSpacing = 0.5.sp,
            color = it.color.copy(alpha = 0.6f),
        )
    }

    // At bigger text sizes the format chip drops under the label instead of
    // sharing its row.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clearAndSetSemantics { contentDescription = label }
        .testTag("turn-header")
    val stackChip = isBigText()
    if (stackChip) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // In the column, the title and chip keep their natural widths, 4 dp apart.
            InkText(title, titleStyle, Modifier)
            if (format != null) TurnFormatChip(format)
        }
    } else {
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The label takes the leftover room and shrinks/wraps inside it, so
            // the chip is always fully on screen.
            InkText(
                title,
                titleStyle,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The spacer pushes the chip to the row's end and keeps at least
            // 8 dp between it and the label.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // Without a format, the spacer still takes the end of the row, so the title stays at
            // the start.
            if (format != null) TurnFormatChip(format)
        }
    }
}


/*
 * Renders the body of a daily turn card, picking its content from the turn status and, while the
 * turn is open, from the turn format. An answer turn shows a word field, a doodle turn shows a
 * pill that opens the drawing pad, and any other format is treated as a dare with a completion
 * pill and an honor line. While waiting it shows my own entry and a waiting message laid out to
 * suit the text size. Once revealed it shows a heading and hands off to TurnReveal. A one-off
 * haptic fires when my dare entry arrives while the card is on screen.
 */

@Composable
private fun TurnBody(
  day: TurnDay,
  status: TurnStatus,
  partnerName: String,
  ui: TurnUi,
  actions: TurnCardActions,
  word: String,
  onWord: (String) -> Unit,
  pad: DoodlePad,
  openPad: () -> Unit,
  say: (String) -> Unit,
  padShown: Boolean,
) {
  val view = LocalView.current
  // Buzz once when my answer to a dare lands while this card is showing.
  val hadMine = remember(day.day) { mutableStateOf(day.mine != null) }
  // The effect is keyed on whether an entry exists, so it reruns only when day.mine flips between
  // null and non-null, not on every recomposition.
  val acknowledged = day.mine != null
  LaunchedEffect(acknowledged) {
    // hadMine is remembered per day.day and seeded from the current entry, so an entry already
    // present on first show does not buzz; e.g. null then set on a dare gives false then true and
    // fires once.
    if (day.mine != null && !hadMine.value && day.turnFormat == TurnFormat.DARE) {
      view.confirmHaptic()
    }
    // Updated after the check so the next flip is compared against the latest state.
    hadMine.value = day.mine != null
  }
  when (status) {
    TurnStatus.OPEN, TurnStatus.THEIR_TURN -> {
      // Their turn uses the same input as an open turn, with only a status capsule added above it.
      if (status == TurnStatus.THEIR_TURN) {
        TurnCapsule(
          stringResource(R.string.turn_theyre_in),
          c(0xFFFFD23F),
          13f,
          label = stringResource(R.string.turn_theyre_in_a11y),
        )
      }
      when (day.turnFormat) {
        // Typing also clears any standing notice, so an old error does not stay next to a changed
        // word.
        TurnFormat.WORD ->
          TurnWordField(
            text = word,
            onText = {
              onWord(it)
              if (ui.notice != null) actions.onDismissNotice()
            },
            busy = ui.busy,
            notice = ui.notice,
            onSend = actions.onTakeWord,
          )
        TurnFormat.DOODLE -> Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          // The label switches once the pad holds strokes, which asks the user to keep drawing
          // instead of starting over.
          val label = stringResource(if (pad.isEmpty) R.string.turn_draw else R.string.turn_keep_drawing)
          TurnPill("\u270e", label, label, c(0xFFFFD23F), true, onClick = openPad, modifier = Modifier.fillMaxWidth())
          if (!padShown) TurnNoticeLine(ui.notice, modifier = Modifier.fillMaxWidth())
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          // While a send is in flight the visible label changes but the third argument stays
          // fixed, and the pill gets !ui.busy.
          val label = stringResource(if (ui.busy) R.string.turn_sending else R.string.turn_did_it)
          TurnPill("\u2713", label, stringResource(R.string.turn_i_did_it), c(0xFF3DDC97), !ui.busy, onClick = { actions.onFinishDare() }, modifier = Modifier.fillMaxWidth())
          InkText(
            text = stringResource(R.string.turn_honor),
            style = SelmelioType.hand(18f).copy(textAlign = TextAlign.Center).let { it.copy(color = it.color.copy(alpha = 0.6f)) },
            modifier = Modifier.fillMaxWidth(),
          )
          TurnNoticeLine(ui.notice, modifier = Modifier.fillMaxWidth())
        }
      }
    }
    TurnStatus.WAITING -> {
      // Read into a local so the null check smart-casts for the tile.
      val mine = day.mine
      if (mine != null) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          TurnEntryTile(
            null,
            mine,
            day.turnFormat,
            true,
            doodleSize = 150.dp,
            tag = "turn-tile-mine",
          )
        }
      }
      val copy = stringResource(R.string.turn_waiting)
      val body: @Composable () -> Unit = { turnBodyLine(copy) }
      // The waiting group exposes one description, and its children's own semantics are cleared.
      val mod = Modifier
        .clearAndSetSemantics { contentDescription = copy }
        .testTag("turn-waiting")
      // Large text stacks the waiting content vertically so it does not crowd a single row.
      if (isBigText()) {
        Column(modifier = mod, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { body() }
      } else {
        Row(modifier = mod, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { body() }
      }
    }
    TurnStatus.REVEALED -> {
      TurnCapsule(
        text = stringResource(R.string.turn_tada),
        fill = c(0xFFFFD23F),
        size = 15f,
      )
      TurnReveal(day, partnerName, ui.revealTick, say, actions.announcedLocked)
    }
  }
}


/*
 * Emits the badge and then the text with no layout of its own, so the calling Column, Row or Box
 * decides how they are arranged.
 */

// Shown while waiting on the partner: a small lock badge above the given text.
@Composable
private fun turnBodyLine(text: String) {
    TurnLockBadge(36.dp, true, tag = "turn-wait-lock")
    // FontWeight.Black is the heaviest standard weight (W900), so this line reads bolder than
    // ordinary body text.
    InkText(text, SelmelioType.body(16f, FontWeight.Black))
}



/*
 * Renders the daily turn card in Compose. TurnCardView works out loading, failure and status from
 * a TurnUi snapshot, picks the card fill, and holds the local doodle pad, the pad's visibility and
 * the typed word. TurnBody branches on TurnStatus and sends every action back through
 * TurnCardActions. The local pad is cleared when the day changes, when the user's own turn
 * appears, or after a doodle is accepted.
 */

@Composable
fun TurnCardView(
    partnerName: String,
    ui: TurnUi,
    actions: TurnCardActions,
    modifier: Modifier = Modifier,
    announce: ((String) -> Unit)? = null,
    initialPad: DoodlePad = DoodlePad(),
    initialShowPad: Boolean = false,
    initialWord: String = "",
) {
    val today = ui.today
    // A missing day counts as loading unless the load failed. For example, loading=false,
    // failed=false and today=null still shows the spinner.
    val loading = ui.loading || (today == null && !ui.failed)
    // A failure only shows the error when there is no day to show. With failed=true and a cached
    // day, the card still renders the day.
    val failed = ui.failed && today == null
    val status = TurnStatus.of(today)
    val hasFormat = today?.turnFormat != null
    val view = LocalView.current
    // The announce parameter, when given, replaces the system announcer. The fallback is rebuilt
    // only when the host view changes.
    val announcer: (String) -> Unit = announce ?: remember(view) {
        { text: String -> view.announceForAccessibility(text) }
    }
    // This state survives recomposition but not a change of day or of the user's own turn. The
    // effects below reset it.
    var pad by remember { mutableStateOf(initialPad) }
    var showPad by remember { mutableStateOf(initialShowPad) }
    var word by remember { mutableStateOf(initialWord) }
    // The effects below are keyed only on the day or on mineIn. Reading ui and the dismiss
    // callback through updated state gives them the current values without restarting them.
    val latest by rememberUpdatedState(ui)
    val dismiss by rememberUpdatedState(actions.onDismissNotice)
    // This starts at the current day, so the effect's first run sees no change. That keeps
    // initialPad and initialShowPad instead of wiping them at once.
    var lastDay by remember { mutableStateOf(today?.day) }

    // A new day closes the pad and starts a blank doodle.
    LaunchedEffect(today?.day) {
        if (today?.day != lastDay) {
            lastDay = today?.day
            showPad = false
            pad = DoodlePad()
        }
    }

    val mineIn = today?.mine != null
    // This starts equal to mineIn, so the first composition never counts as a fresh arrival or
    // dismisses the notice.
    var lastMineIn by remember { mutableStateOf(mineIn) }

    // Once our own turn arrives (and nothing is in flight), close the pad and clear the notice.
    LaunchedEffect(mineIn) {
        val wasIn = lastMineIn
        lastMineIn = mineIn
        // Only a false-to-true change counts. lastMineIn is already updated, so if ui is busy at
        // that moment the reset is skipped for this change and is not retried.
        if (mineIn && !wasIn && !latest.busy) {
            showPad = false
            pad = DoodlePad()
            dismiss()
        }
    }

    // The fill follows the status only when a formatted day is shown and nothing is loading or
    // failed. While ui.loading is true, even with a day present, the base fill is used.
    val fill = if (hasFormat && !loading && !failed) {
        when (status) {
            TurnStatus.OPEN -> 0xFFFFFBEA
            TurnStatus.THEIR_TURN -> 0xFFFFF4C8
            TurnStatus.WAITING -> 0xFFDFF0FF
            TurnStatus.REVEALED -> 0xFFC9F5DF
        }
    } else {
        0xFFFFFBEA
    }

    // The chosen fill is stored as a semantics property next to the turn-card test tag, so the
    // status colour can be checked without reading pixels.
    Box(
        modifier = modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .testTag("turn-card")
            .semantics { turnFill = fill },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .sticker(c(fill), 20.dp, 4.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TurnHeader(today)
            // A present day wins over the failed and loading branches, which matches how failed
            // was derived above.
            if (today != null) {
                val prompt = turnPrompt(today)
                if (prompt != null) {
                    InkText(
                        prompt,
                        SelmelioType.hand(24f),
                        Modifier.fillMaxWidth().semantics { heading() },
                    )
                }
                // Without a turn format there is nothing to play, so a faded update line stands in
                // for the body.
                if (hasFormat) {
                    TurnBody(
                        today,
                        status,
                        partnerName,
                        ui,
                        actions,
                        word,
                        { word = it },
                        pad,
                        { showPad = true },
                        announcer,
                        showPad,
                    )
                } else {
                    val style = SelmelioType.hand(20f)
                    InkText(
                        stringResource(R.string.turn_update),
                        style.copy(color = style.color.copy(alpha = 0.7f)),
                    )
                }
            } else if (failed) {
                InkText(stringResource(R.string.turn_lost), SelmelioType.hand(22f))
                SoftButton(stringResource(R.string.turn_try_again), actions.onRefresh)
            } else if (loading) {
                val loadingText = stringResource(R.string.turn_loading)
                // Clearing child semantics makes the spinner and the text read as one loading
                // announcement instead of separate nodes.
                Row(
                    modifier = Modifier.clearAndSetSemantics { contentDescription = loadingText },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    InkSpinner(24.dp)
                    InkText(
                        handLine(loadingText),
                        SelmelioType.hand(20f),
                        Modifier.weight(1f),
                    )
                }
            }
        }
        // The tape is drawn after the column in the same Box, so it sits on top of the card's
        // upper edge. The negative offset lifts it over the border.
        WashiTape(
            54.dp,
            Modifier.align(Alignment.TopCenter).offset(y = (-9).dp),
            c(0xFFFFD23F).copy(alpha = 0.75f),
            -2.5f,
        )
    }

    // The sheet also needs a day, so a pad left open while the day turns null simply disappears.
    if (showPad && today != null) {
        DoodlePadSheet(
            pad,
            { pad = it },
            turnPrompt(today),
            ui.busy,
            ui.notice,
            {
                // The pad is closed and cleared only when the action reports success. On failure
                // the doodle stays so it can be sent again.
                actions.onTakeDoodle(pad.doodle) { taken ->
                    if (taken) {
                        showPad = false
                        pad = DoodlePad()
                    }
                }
            },
            { showPad = false },
            actions.onDismissNotice,
            announcer,
        )
    }
}
