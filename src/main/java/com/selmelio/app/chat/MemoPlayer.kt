/*
 * Shows one voice memo in Compose: it requests the memo's media from the loader under
 * SealContext.MEMO, measures the decoded length off the main thread, and draws a play/pause/retry
 * button beside a seeded waveform whose played bars follow playback time. The loader's state flow
 * for the key drives everything else. Loading disables the button, failure swaps in retry, and
 * Ready bytes enable playback and real bar heights. This composable reads playback.playingKey and
 * elapsed(), calls toggle on click, and calls finish once the length is reached. With animations
 * off, the frame loop, progress fill and press scale are all dropped.
 */
package com.selmelio.app.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.crypto.SealContext

import java.util.Random

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Voice-memo player: a play/pause button next to 40 waveform bars and a time readout. */
@Composable
fun MemoPlayer(
    key: String,
    mine: Boolean,
    partnerName: String, // the partner's display name, used in the accessibility label
    loader: MediaLoader,
    playback: MemoPlayback,
    duration: MemoDuration = MemoDuration.Default,
) {
    val reduce = rememberAnimationsOff()
    // The initial value is null, so before the first emission neither loading nor failed is true
    // and bytes is null.
    val state by loader.state(key).collectAsState(null)

    // Keyed on state as well as key, so request runs on the initial null and again after every new
    // state the loader emits.
    LaunchedEffect(key, state) { loader.request(key, SealContext.MEMO) }
    val bytes = (state as? MediaState.Ready)?.bytes
    // Measured from the decoded memo; decoding is CPU work, so it runs off the main thread.
    var durationMillis by remember(key) { mutableLongStateOf(0L) }
    // Keyed on bytes, so new bytes are measured again, and bytes going back to null reset the
    // length to 0 (unknown).
    LaunchedEffect(bytes) {
        durationMillis = bytes?.let { withContext(Dispatchers.Default) { duration.millis(it) } } ?: 0L
    }

    // Requires bytes as well as a matching playingKey, so a memo without bytes never shows as
    // playing.
    val active = bytes != null && playback.playingKey == key
    var playedMillis by remember(key) { mutableLongStateOf(0L) }

    // While this memo plays, track the elapsed time on the frame clock and finish playback
    // once it reaches the length (60 s when the length is unknown). With animations off
    // there is no per-frame loop: a single delay for the full length, then finish.
    LaunchedEffect(active, durationMillis, reduce) {
        // Runs on every restart, including when the measured length arrives mid-play; the loop
        // below rereads elapsed(), so the readout catches up on the next frame.
        playedMillis = 0L
        if (!active) return@LaunchedEffect
        // A length of 0 means unknown or not yet measured. Once a real length arrives, the effect
        // restarts with it because durationMillis is a key.
        val total = if (durationMillis > 0) durationMillis else 60_000L
        if (reduce) {
            // If active or the length changes first, the effect is cancelled during this delay, so
            // finish is not called for a memo that was already paused.
            delay(total)
            playback.finish(key)
            return@LaunchedEffect
        }
        while (true) {
            // The elapsed time is checked before it is stored, so the readout never shows more
            // than the total.
            if (playback.elapsed() >= total) {
                playback.finish(key)
                break
            }
            playedMillis = playback.elapsed()
            // Suspends until the next frame, so the elapsed time is sampled once per frame.
            withFrameNanos { }
        }
    }
    // Example: 4_500 ms played of 9_000 ms gives 0.5. While the length is unknown, progress stays
    // 0 even though the loop runs toward the 60 s fallback.
    val progress = when {
        !active || reduce || durationMillis <= 0 -> 0f
        else -> (playedMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
    }

    // Recomputed only when the key changes, so recomposition never reshuffles the bars.
    val bars = remember(key) { memoBars(key) }

    val loading = state is MediaState.Loading
    val failed = state is MediaState.Failed
    // roundToInt rounds halves up, so 1_500 ms becomes 2 seconds. That value is both the plural
    // quantity and the format argument below.
    val readableSeconds = (durationMillis / 1000.0).roundToInt()
    // A retry badge is its own affordance: its label says retry, not play/pause.
    val a11y = when {
        failed -> stringResource(R.string.chat_a11y_memo_retry)
        active -> stringResource(R.string.chat_a11y_memo_pause)
        mine -> pluralStringResource(R.plurals.chat_a11y_memo_play_mine, readableSeconds, readableSeconds)
        else -> pluralStringResource(R.plurals.chat_a11y_memo_play_theirs, readableSeconds, partnerName, readableSeconds)
    }
    // Time readout next to the bars: a dash placeholder while loading, the failure text,
    // elapsed / total while playing, otherwise the total length.
    val readout = when {
        loading -> "\u2013:\u2013\u2013"
        failed -> stringResource(R.string.chat_memo_failed)
        // With animations off, playedMillis stays 0, so only the total is shown, even while
        // playing.
        active && !reduce -> clock(playedMillis) + " / " + clock(durationMillis)
        else -> clock(durationMillis)
    }
    // The button scales to 0.92 while pressed over a 120 ms tween; with animations off it stays at 1.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val buttonScale by animateFloatAsState(
        targetValue = if (pressed && !reduce) 0.92f else 1f,
        animationSpec = tween(120),
        label = "press",
    )

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Play/pause button; a failed memo shows a retry arrow instead.
        val ink = Color(0xFF2B1236) // glyphs, border and bars
        // Clicks are ignored while loading, and also while bytes are still null and nothing has
        // failed. durationMillis may still be 0 when toggle is called.
        Canvas(
            modifier = Modifier
                .size(48.dp)
                // The click target is the full 48 dp square, while the drawn button is 44 dp.
                .clickable(
                    interactionSource = interaction,
                    indication = null, // no ripple; the press scale is the feedback
                    enabled = !loading,
                    role = Role.Button,
                    onClick = {
                        if (failed) loader.retry(key, SealContext.MEMO)
                        else bytes?.let { playback.toggle(key, it, durationMillis) }
                    },
                )
                .semantics(mergeDescendants = false) {
                    // The label follows the same failed/active/mine order as a11y, so TalkBack
                    // hears retry, pause or play with the length.
                    contentDescription = a11y
                }
                // The press scale applies to the centered inner button.
                .then(Modifier.wrapContentSize())
                .scale(buttonScale)
                .size(44.dp)
                .clip(CircleShape)
                .background(Color(0xFFFF5FA2))
                .border(3.dp, ink, CircleShape),
        ) {
            if (failed) {
                // retry arrow
                val c = Offset(size.width / 2, size.height / 2)
                // The badge is centred in the 44 dp canvas: a 7 dp radius gives a 14 dp ring with
                // a 3 dp stroke and a 6 dp arrowhead.
                drawRetry(c, 7.dp.toPx(), 3.dp.toPx(), 6.dp.toPx(), ink)
            } else if (active) {
                drawPause(ink)
            } else {
                drawPlay(ink)
            }
        }
        // Waveform bars above the time readout, fixed at 190 dp wide.
        Column(
            modifier = Modifier.width(190.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // MemoFill reads 0 whenever progress is forced to 0: not active, animations off, or
            // length unknown.
            Canvas(
                modifier = Modifier
                    .size(width = 190.dp, height = 30.dp)
                    // Exposes the played fraction in [0, 1] on the bars' node.
                    .clearAndSetSemantics {
                        set(MemoFill, progress)
                    },
            ) {
                // Until the memo's bytes are available the bars are drawn flat.
                val shown = if (bytes == null) List(40) { 0.2f } else bars
                // The flat height of 0.2 × 30 dp = 6 dp is above the 4 dp minimum in drawBars, so
                // placeholder bars keep their proportions.
                drawBars(shown, progress, ink)
            }
            // The readout is hidden from accessibility; the button's label carries the duration.
            InkText(
                readout,
                SelmelioType.body(size = 12f, weight = FontWeight.ExtraBold).copy(
                    color = ink.copy(alpha = 0.6f), // ink at 60% alpha
                    fontFeatureSettings = "tnum",
                ),
                Modifier
                    .heightIn(min = 22.dp)
                    .clearAndSetSemantics { },
            )
        }
    }
}

/** Deterministic bar heights in [0.2, 1.0), seeded by the memo key. */
fun memoBars(key: String): List<Float> {
    // String.hashCode is defined by the JDK and java.util.Random is fully determined by its seed,
    // so a key gives the same bars on every run.
    val random = Random(key.hashCode().toLong())
    // nextFloat is in [0, 1), which maps to [0.2, 1.0).
    return List(40) { 0.2f + random.nextFloat() * 0.8f }
}

/** Formats milliseconds as m:ss, rounded to whole seconds. */
fun clock(millis: Long): String {
    // Example: 59_600 ms rounds to 60 s and prints "1:00", and 65_000 ms prints "1:05". Times just
    // under a minute therefore show 1:00, not 0:59.
    val seconds = (millis / 1000.0).roundToInt()
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

/** Semantics key for the played fraction of the waveform, in [0, 1]. */
val MemoFill = SemanticsPropertyKey<Float>("MemoFill")

/** Play: a filled triangle (17,13 17,31 32,22 in dp) with a round-joined stroke. */
private fun DrawScope.drawPlay(ink: Color) {
    // u is pixels per dp, so the path coordinates are dp inside the 44 dp canvas. The triangle
    // spans 13 to 31 vertically around the centre line at 22.
    val u = 1.dp.toPx()
    val path = Path().apply {
        moveTo(17f * u, 13f * u)
        lineTo(17f * u, 31f * u)
        lineTo(32f * u, 22f * u)
        close()
    }
    drawPath(path, ink, style = Fill)
    // Stroking over the fill with round joins softens the corners and grows the triangle by 1 dp
    // on each side.
    drawPath(path, ink, style = Stroke(width = 2f * u, join = StrokeJoin.Round))
}

/** Pause: two rects — x 15 and x 24, y 14, 5 wide, 16 tall, rx 2. */
private fun DrawScope.drawPause(ink: Color) {
    val u = 1.dp.toPx()
    // The bars cover 15 to 20 and 24 to 29 dp with a 4 dp gap, centred on 22 both across (15 + 29)
    // / 2 and down (14 + 30) / 2.
    for (left in listOf(15f, 24f)) {
        drawRoundRect(
            color = ink,
            topLeft = Offset(left * u, 14f * u),
            size = Size(5f * u, 16f * u),
            cornerRadius = CornerRadius(2f * u, 2f * u),
        )
    }
}

/**
 * Retry badge: a 300° arc open at the top plus a filled arrowhead at the arc's end.
 */
fun DrawScope.drawRetry(c: Offset, r: Float, stroke: Float, arrow: Float, color: Color) {
    // In DrawScope, 0° points right and angles grow clockwise because y points down. The arc runs
    // from -60° through the bottom to 240°, which leaves a 60° gap centred on the top.
    drawArc(
        color = color,
        startAngle = -60f,
        sweepAngle = 300f,
        useCenter = false,
        topLeft = Offset(c.x - r, c.y - r),
        size = Size(2 * r, 2 * r),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // 240° is where the arc ends: -60 + 300.
    val a = Math.PI / 180 * 240 // the arc's end
    val end = Offset(c.x + r * cos(a).toFloat(), c.y + r * sin(a).toFloat())
    // (-sin a, cos a) is the derivative of (cos a, sin a), pointing the way the angle grows, which
    // is clockwise on screen.
    val dir = Offset(-sin(a).toFloat(), cos(a).toFloat()) // clockwise tangent at `a`
    val out = Offset(cos(a).toFloat(), sin(a).toFloat())  // radially outward
    // 0.866 × arrow is the height of an equilateral triangle with side arrow. Half of it puts the
    // tip ahead of the arc's end and the base behind it, so the head is centred on the end point;
    // for a 6 dp arrow, half ≈ 2.6 dp.
    val half = 0.866f * arrow / 2
    val tip = end + dir * half
    val base1 = end - dir * half + out * (arrow / 2)
    val base2 = end - dir * half - out * (arrow / 2)
    val head = Path().apply {
        moveTo(tip.x, tip.y); lineTo(base1.x, base1.y); lineTo(base2.x, base2.y); close()
    }
    drawPath(head, color)
}

/** 40 rounded bars, width = size.width / 40, min height 4 dp, centered vertically;
 *  played bars get the ink, unplayed alpha .25. */
private fun DrawScope.drawBars(values: List<Float>, progress: Float, ink: Color) {
    // For the 190 dp canvas, each slot is 4.75 dp and each bar ≈ 3.04 dp.
    val slot = size.width / 40f
    val barWidth = slot * 0.64f
    val minHeight = 4.dp.toPx()
    // values must hold at least 40 entries; a shorter list throws IndexOutOfBoundsException.
    for (i in 0 until 40) {
        val height = maxOf(minHeight, values[i] * size.height)
        // A bar counts as played once progress passes its centre. At 0.5, progress × 40 = 20, so
        // bars 0 to 19 are inked.
        val played = (i + 0.5f) <= progress * 40f
        val color = if (played) ink else ink.copy(alpha = 0.25f)
        // The 0.18 inset on each side plus the 0.64 bar fills the slot exactly, so every bar is
        // centred in its slot.
        val x = i * slot + 0.18f * slot
        val y = (size.height - height) / 2
        // A corner radius of half the bar width fully rounds both ends of each bar.
        drawRoundRect(color, Offset(x, y), Size(barWidth, height), CornerRadius(barWidth / 2))
    }
}
