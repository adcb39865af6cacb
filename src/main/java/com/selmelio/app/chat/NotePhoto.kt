/*
 * Renders a chat photo bubble whose look follows the MediaState that the loader publishes for one
 * key. Ready bytes are decoded off the main thread into a thumbnail scaled to screen density. The
 * decoded aspect ratio is also stored in the file-level ratios map, so later placeholders for the
 * same key keep that shape. The image, retry box and loading box all share one frame modifier, so
 * each state takes the same width and corner shape for a given aspect.
 */
package com.selmelio.app.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.art.drawGestureIcon
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.GestureKind

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Semantics key exposing the current shimmer phase. */
val ShimmerPhase = SemanticsPropertyKey<Float>("ShimmerPhase")

/**
 * A chat photo bubble: the decoded thumbnail once the media is ready (tapping it
 * hands the bytes to [onOpen]), a tap-to-retry placeholder when loading failed,
 * and otherwise a faded gesture stamp with a shimmer sweep.
 */
@Composable
fun NotePhoto(key: String, loader: MediaLoader, onOpen: (ByteArray) -> Unit) {
    val state by loader.state(key).collectAsState()
    // Keyed on both key and state, this effect restarts after every state emission, so request is
    // called again on each transition and not just once per key.
    LaunchedEffect(key, state) { loader.request(key, SealContext.PHOTO) }

    val ready = state as? MediaState.Ready
    val density = LocalDensity.current.density
    // Keyed on the ready bytes, the decode reruns when they change, and once state leaves Ready
    // the producer sets the value back to null.
    val thumb = produceState<ImageBitmap?>(null, ready?.bytes) {
        value = ready?.bytes?.let {
            // The target size is 320dp in pixels, capped at 1200: density 2.75 gives 880, while
            // density 4 gives 1280, which is cut to 1200.
            withContext(Dispatchers.Default) { decodeThumb(it, (320f * density).toInt().coerceAtMost(1200)) }
        }?.also { img -> ratios[key] = img.width.toFloat() / img.height }
    }.value

    // Until a thumbnail exists, this uses the ratio cached from an earlier decode of the same key,
    // or 4:3 when there is none.
    val aspect = thumb?.let { it.width.toFloat() / it.height } ?: (ratios[key] ?: (4f / 3f))
    val edge = RoundedCornerShape(14.dp)
    // Width is capped at the smaller of 300dp and 340dp times the aspect. A 3:4 portrait (0.75)
    // gets 255dp, and a 4:3 landscape (453dp) is held to 300dp.
    val frame = Modifier
        .fillMaxWidth()
        .widthIn(max = minOf(300.dp, 340.dp * aspect))
        .aspectRatio(aspect)
        .clip(edge)
        .border(3.dp, Color(0xFF2B1236), edge)

    val a11Y = stringResource(R.string.chat_a11y_open_photo)
    when {
        // Ready alone is not enough, because thumb stays null until the decode finishes, and
        // meanwhile the loading branch is shown.
        ready != null && thumb != null -> Image(
            bitmap = thumb,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = frame
                .semantics { contentDescription = a11Y }
                .clickable(role = Role.Button) { onOpen(ready.bytes) },
        )
        // Failed is checked only after the Ready case, and any state that is neither falls through
        // to the loading box.
        state is MediaState.Failed -> {
            // Failed load: a retry arrow and label; tapping retries the download.
            val ink = Color(0xFF2B1236).copy(alpha = 0.6f)
            Box(
                modifier = frame
                    .background(Color(0xFFDFF0FF))
                    .clickable(role = Role.Button) { loader.retry(key, SealContext.PHOTO) },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Canvas(Modifier.size(22.dp)) {
                        val c = Offset(size.width / 2f, size.height / 2f)
                        // drawRetry receives the canvas centre, then 8dp, 2.5dp and 6dp converted
                        // to pixels in that order, all drawn in the faded ink.
                        drawRetry(c, 8.dp.toPx(), 2.5.dp.toPx(), 6.dp.toPx(), ink)
                    }
                    InkText(
                        text = stringResource(R.string.chat_photo_retry),
                        style = SelmelioType.hand(18f).copy(color = ink),
                    )
                }
            }
        }
        else -> Box(frame.background(Color(0xFFDFF0FF)), contentAlignment = Alignment.Center) {
            // Still loading: a faded gesture stamp under a shimmer sweep.
            Canvas(Modifier.size(34.dp).graphicsLayer { alpha = 0.7f }) {
                drawGestureIcon(GestureKind.NOTE)
            }
            // Shimmer fills the whole box and is composed after the stamp, so the band is drawn
            // over it.
            Shimmer()
        }
    }
}

/**
 * Draws a translucent white band that sweeps left to right across the parent every 1600 ms,
 * restarting from the left. With animations off, it stays still at phase 0.5.
 */
@Composable
private fun Shimmer() {
    val off = rememberAnimationsOff()
    // The infinite transition is composed only when animations are on; otherwise phase is the
    // fixed midpoint.
    val phase = if (off) 0.5f else {
        val transition = rememberInfiniteTransition(label = "shimmer")
        val p by transition.animateFloat(
            initialValue = 0f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
            label = "phase",
        )
        p
    }
    // The current phase is published under ShimmerPhase, so semantics readers can observe it
    // without inspecting pixels.
    Canvas(Modifier.fillMaxSize().semantics { set(ShimmerPhase, phase) }) {
        // The band's left edge is the centre minus half its 120dp width, plus (phase − 0.5) ×
        // 520dp. Phase 0 puts it 320dp left of centre and phase 1 puts it 200dp right of centre, a
        // 520dp travel.
        val band = 120.dp.toPx()
        // A white band centred at phase 0.5, swept horizontally as the phase runs.
        val x = size.width / 2f - band / 2f + (phase - 0.5f) * 520.dp.toPx()
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.55f), Color.Transparent),
                startX = x, endX = x + band,
            ),
            topLeft = Offset(x, 0f),
            size = Size(band, size.height),
        )
    }
}

/** Last known aspect ratio per media key. */
private val ratios = ConcurrentHashMap<String, Float>()
