/*
 * Shared Compose pieces for game screens: GameArt pictures drawn on a Canvas sized by their view
 * box, moved by a graphicsLayer transform that is also published in semantics, plus frame and
 * second clocks and a score sticker. gameLayer reads its lambdas inside the layer block, so
 * animated values such as the WaitingBalloon bob move a sprite without relayout. The semantics
 * keys and delegated properties let a transform, lit flag or note be stored on and read back from
 * a node's semantics.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.GameArtPic
import com.selmelio.core.art.drawGameArt
import kotlinx.coroutines.delay

// Semantics keys that expose a sprite's transform, lit state and note label in the semantics tree.
val GameTransformKey = SemanticsPropertyKey<GameTransform>("GameTransform")
val GameLitKey: SemanticsPropertyKey<Boolean> = SemanticsPropertyKey("GameLit")
val GameNoteKey: SemanticsPropertyKey<String> = SemanticsPropertyKey("GameNote")

/**
 * Delegating to the key lets a semantics block write gameTransform = value, which stores the value
 * under GameTransformKey.
 */
var SemanticsPropertyReceiver.gameTransform: GameTransform by GameTransformKey
var SemanticsPropertyReceiver.gameLit: Boolean by GameLitKey
var SemanticsPropertyReceiver.gameNote: String by GameNoteKey

/**
 * Minutes are not capped at 59, so 125 gives "2:05" and 3600 gives "60:00".
 */
fun gameClock(seconds: Int): String =
    "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

/**
 * Applies [transform] and [alpha] as graphicsLayer properties (composited, never laid out)
 * and exposes the transform in semantics.
 */
fun Modifier.gameLayer(
    origin: TransformOrigin = TransformOrigin.Center,
    alpha: () -> Float = { 1f },
    transform: () -> GameTransform,
): Modifier = graphicsLayer {
    // Calling transform here means state it reads invalidates only this layer, not composition or
    // layout.
    val t = transform()
    // Offsets are in dp and converted with the layer's density, so a bob of 4 at density 2.5 moves
    // 10 px.
    translationX = t.tx.dp.toPx()
    translationY = t.ty.dp.toPx()
    rotationZ = t.rot
    scaleX = t.sx
    scaleY = t.sy
    this.alpha = alpha()
    transformOrigin = origin
}.semantics { gameTransform = transform() }

/** Draws a GameArtPic at the aspect ratio of its view box. */
@Composable
fun GameArtCanvas(pic: GameArtPic, modifier: Modifier = Modifier) {
    // The ratio w / h must be positive, because aspectRatio rejects zero or negative ratios; a 100
    // by 50 box gives 2.
    val (w, h) = pic.size
    Canvas(
        modifier
            .aspectRatio(w / h)
            // The wrapper decides accessibility; art is decoration.
            .clearAndSetSemantics {},
    ) {
        drawGameArt(Size(w, h), pic.layers)
    }
}

/** The latest frame time in milliseconds; frames are only read while [running] is true. */
@Composable
fun rememberFrameMillis(running: Boolean = true): State<Long> {
    val elapsed = remember { mutableLongStateOf(0L) }
    // A change to running relaunches the effect, which cancels the frame loop; when running is
    // false the state keeps its last value.
    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        while (true) {
            // The loop suspends until each frame, so readers get one write per frame. The value is
            // the frame clock's timestamp, not time since the call, and it stays 0 until the first
            // frame.
            withFrameMillis { frameMs ->
                elapsed.longValue = frameMs
            }
        }
    }
    return elapsed
}

/** Seconds counted since first composition, ticking once a second. */
@Composable
fun rememberSecondTick(): Int {
    val second = remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop runs for as long as the caller stays composed. The count starts
    // again from 0 if it leaves and re-enters composition.
    LaunchedEffect(Unit) {
        while (true) {
            // The first increment comes one second after launch, and the delays do not correct for
            // drift.
            delay(1_000)
            second.intValue++
        }
    }
    // The state is read here, not by a lambda, so the caller recomposes every second.
    return second.intValue
}

/** A balloon that bobs up and down, unless animations are off. */
@Composable
fun WaitingBalloon(width: Dp, modifier: Modifier = Modifier) {
    // With animations off no transition is created, bob is null and the offset stays 0. Otherwise
    // the balloon moves between -4 and 4 dp over 600 ms in each direction.
    val bob = if (rememberAnimationsOff()) null else rememberInfiniteTransition(label = "waitingBalloon")
        .animateFloat(
            -4f,
            4f,
            infiniteRepeatable(tween(600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "bob",
        )
    // GameArt.balloon() is built once per composition instance.
    val pic = remember { GameArt.balloon() }
    Box(
        modifier
            .width(width)
            .gameLayer { GameTransform(ty = bob?.value ?: 0f) },
    ) { GameArtCanvas(pic, Modifier.fillMaxSize()) }
}

/**
 * A number on a sticker graphic filled with [fill]. The number scales down to fit the
 * sticker instead of clipping.
 */
@Composable
fun ScoreSticker(
    number: Int,
    fill: Color,
    size: Dp,
    numberSp: Float,
    modifier: Modifier = Modifier,
    padding: Dp = 12.dp,
) {
    // Keyed on fill, so a new colour rebuilds the sticker art.
    val pic = remember(fill) { GameArt.sticker(fill) }
    val density = LocalDensity.current
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        GameArtCanvas(pic, Modifier.fillMaxSize())
        // Font scale is capped: the number sits inside the fixed sticker graphic,
        // so larger text would overflow it.
        CompositionLocalProvider(
            LocalDensity provides
                Density(density.density, minOf(density.fontScale, 1.3f)),
        ) {
            // Auto-size steps down from numberSp to 60 percent of it, for example 40 sp to 24 sp.
            // The number's own semantics are cleared.
            BasicText(
                number.toString(),
                Modifier
                    .padding(horizontal = padding)
                    .clearAndSetSemantics {},
                style = SelmelioType.shout(numberSp).copy(textAlign = TextAlign.Center),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (numberSp * 0.6f).sp,
                    maxFontSize = numberSp.sp,
                ),
            )
        }
    }
}
