/*
 * Draws the small decorative pieces of the turn screen: a private rotated text capsule, a circular
 * lock badge that can wobble, Canvas-drawn quote, clock and link glyphs, an emoji monogram and a
 * background-fill modifier. Each piece is one composable or modifier, and none of them keeps state
 * apart from the badge's animation. Modifier order matters throughout, because a rotation applied
 * in graphicsLayer before background and border turns the fill, outline and content together.
 * Almost every piece clears its semantics, so screen readers skip these visuals unless a capsule
 * is given a label.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff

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
        .border(2.5.dp, ink, shape)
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
            .border(3.dp, ink, CircleShape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // The lock takes half the badge's size, so a 44dp badge holds a 22dp lock.
        LockGlyph(size * 0.5f, c(0xFFFFD23F))
    }
}

/* ── Icon glyphs ──────────────────────────────────────────────────────────── */

@Composable
fun QuoteGlyph(size: Dp, fill: Color, stroke: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size).clearAndSetSemantics { }) {
        // Glyph points are written on a 0–100 design grid and scaled by Const.STORY_SIZE / 100;
        // stroke width and circle radius use the same factor.
        val qs = Const.STORY_SIZE / 100.0
        val wPx = 3.8f * qs.toFloat(); val rPx = 7f * qs.toFloat()
        // Each mapped point also has half the canvas size subtracted, so the whole drawing shifts
        // by that amount on both axes.
        fun scaled(x: Double, y: Double) = Offset((x * qs - size.toPx() / 2).toFloat(), (y * qs - size.toPx() / 2).toFloat())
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
        fontFamily = emojiFontFamily(), fontWeight = FontWeight.Bold,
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
    drawRect(dotColor.copy(alpha = fillOpacity.toFloat()).let { dotColor }, size = size)
}
