/*
 * Supplies small mood-card building blocks: a chip colour and a suggested reply gesture for each
 * mood, the localized reply line picked from that gesture, fixed-size emoji text, a press-driven
 * scale factor, and two canvas icons drawn in one dark ink colour. Vibe.reply feeds replyLine, and
 * both are exhaustive when expressions, so a new mood or gesture must be handled in each. The
 * icons clear their semantics, so callers must supply any accessible label.
 */
package com.selmelio.app.home

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Vibe

/**
 * Shared stroke and fill colour for Chevron and Smiley.
 */
private val ink: Color get() = Color(0xFF2B1236)

// Chip tint for each mood.
val Vibe.tint: Color get() = when (this) {
    Vibe.HAPPY -> Color(0xFFFFF4C8)
    Vibe.LOVING -> Color(0xFFFFE3EE)
    Vibe.PLAYFUL -> Color(0xFFC9F5DF)
    Vibe.HORNY -> Color(0xFFFFE4CF)
    Vibe.MISSING_YOU -> Color(0xFFC8D2FF)
    Vibe.TIRED -> Color(0xFFDFF0FF)
    Vibe.STRESSED -> Color(0xFFFFE98A)
    Vibe.ANGRY -> Color(0xFFFFC9C2)
    Vibe.SICK -> Color(0xFFD9EFC2)
    Vibe.SAD -> Color(0xFFD9CDD3)
}

// Gesture suggested as a reply to each mood.
val Vibe.reply: GestureKind get() = when (this) {
    Vibe.HAPPY -> GestureKind.BALLOON
    Vibe.LOVING, Vibe.HORNY -> GestureKind.SMOOCH
    Vibe.PLAYFUL -> GestureKind.POKE
    Vibe.MISSING_YOU, Vibe.SAD -> GestureKind.SQUEEZE
    Vibe.ANGRY -> GestureKind.FLOWERS
    Vibe.TIRED, Vibe.STRESSED, Vibe.SICK -> GestureKind.PAT
}

@Composable
private fun replyLine(v: Vibe): String = stringResource(
    when (v.reply) {
        GestureKind.PAT -> R.string.mood_card_reply_pat
        GestureKind.SMOOCH -> R.string.mood_card_reply_smooch
        GestureKind.BALLOON -> R.string.mood_card_reply_balloon
        GestureKind.POKE -> R.string.mood_card_reply_poke
        GestureKind.SQUEEZE -> R.string.mood_card_reply_squeeze
        GestureKind.FLOWERS -> R.string.mood_card_reply_flowers
    },
)

// CONFIRM from API 30; long-press feedback before that.
private val confirmHaptic: Int get() = if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS

// Text size that stays [dp] dp regardless of the user's font scale.
@Composable
fun fixedSp(dp: Int): TextUnit = with(LocalDensity.current) { dp.dp.toSp() }

// ── Mood card ─────────────────────────────────────────

@Composable
fun Emoji(text: String, dp: Int, modifier: Modifier = Modifier) =
    // Fixed size that ignores the user's font scale.
    InkText(
        text,
        SelmelioType.body(1f).copy(fontSize = fixedSp(dp)),
        modifier,
    )

/**
 * Pressed state only turns true when something emits press interactions into source, so pass the
 * same source given to the clickable.
 */
@Composable
fun pressScale(source: MutableInteractionSource, amount: Float, off: Boolean): Float {
    // Scales to [amount] while pressed; no scaling and no animation when [off].
    val pressed by source.collectIsPressedAsState()
    // When off, the target stays 1f even while pressed; with amount 0.95 and off false, a press
    // targets 0.95.
    val target = if (pressed && !off) amount else 1f
    // snap jumps straight to the target, so turning off mid-press restores 1f at once instead of
    // easing back over 120 ms.
    val s by androidx.compose.animation.core.animateFloatAsState(
        target,
        if (off) snap() else tween(120),
        label = "press",
    )
    return s
}

// Bare chevron pointing by [dir]; hidden from accessibility.
@Composable
fun Chevron(
    dp: Dp,
    dir: Int,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(dp).clearAndSetSemantics { }) {
        val w = 2.5.dp.toPx()
        // dir sets the direction: with 1, tip sits 2.5dp right of centre and the arms end 2.5dp
        // left of centre, 5dp above and below, pointing right; -1 mirrors it to point left.
        val half = 5.dp.toPx() * dir
        val tip = Offset(center.x + half / 2, center.y)
        val back = Offset(tip.x - half, center.y)
        drawLine(ink, tip, Offset(back.x, center.y - 5.dp.toPx()), w, StrokeCap.Round)
        drawLine(ink, tip, Offset(back.x, center.y + 5.dp.toPx()), w, StrokeCap.Round)
    }
}

@Composable
internal fun Smiley() {
    // Radius 7.5dp plus half the 2.5dp stroke reaches 8.75dp, which fits inside the 9dp half-width
    // of the box.
    Canvas(Modifier.size(18.dp).clearAndSetSemantics { }) {
        val s = 2.5.dp.toPx()
        drawCircle(
            ink,
            radius = 7.5.dp.toPx(),
            center = center,
            style = Stroke(width = s, cap = StrokeCap.Round),
        )
        // Eyes sit 2dp above centre and 2.8dp to either side.
        val eyeY = center.y - 2.dp.toPx()
        drawCircle(ink, 1.3.dp.toPx(), Offset(center.x - 2.8.dp.toPx(), eyeY))
        drawCircle(ink, 1.3.dp.toPx(), Offset(center.x + 2.8.dp.toPx(), eyeY))
        val smile = 4.dp.toPx()
        // The arc's bounding square is 8dp wide, centred 0.5dp below centre; angles run clockwise
        // from three o'clock, so 20° through 160° traces the lower curve of a smile.
        drawArc(
            ink,
            startAngle = 20f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(center.x - smile, center.y + 0.5.dp.toPx() - smile),
            size = androidx.compose.ui.geometry.Size(smile * 2, smile * 2),
            style = Stroke(width = s, cap = StrokeCap.Round),
        )
    }
}
