/*
 * Runs per-layer animations for a purchase landing and a refusal shake, held as Compose state that
 * callers apply to a room layer. Each remember function keeps one RoomLayerMotion across
 * recompositions and plays its steps inside a LaunchedEffect keyed on a flag and a tick counter,
 * so raising tick replays the sequence and any key change cancels the one running. The
 * reduce-motion setting swaps in a fade or no motion at all. A semantics key also exposes a
 * RoomLayerTransform on a node.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.selmelio.app.design.rememberAnimationsOff
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

val RoomLayerTransformKey = SemanticsPropertyKey<RoomLayerTransform>("RoomLayerTransform")
var SemanticsPropertyReceiver.roomLayerTransform by RoomLayerTransformKey

/**
 * Impact on purchase landing: the bought layer snaps larger then eases back
 * (scale) and takes a quick rotational wobble that settles. Returns the motion
 * for the bought layer; all idle (identity) otherwise, and for reduce-motion users it only fades.
 */
@Composable
fun rememberLandingMotion(landed: Boolean, tick: Int): RoomLayerMotion {
    val reduceMotion = rememberAnimationsOff()
    val motion = remember { RoomLayerMotion() }
    LaunchedEffect(landed, tick) {
        // A tick of 0 never animates, so the first composition stays idle until a caller raises
        // tick.
        if (!landed || tick == 0) return@LaunchedEffect
        if (reduceMotion) {
            // Reduce-motion: quick fade-in only (no scale/rotation).
            motion.alpha.snapTo(0f)
            motion.alpha.animateTo(1f, tween(200))
        } else {
            // Thud: snap past full size to 1.1, ease through 0.96 back to 1.0; wobble then settle.
            motion.scale.snapTo(1.1f)
            motion.rotation.snapTo(0f)
            // coroutineScope waits for both children, so the effect ends only after the longer
            // track: rotation takes 120+140+120+70 = 450ms, and scale takes 200+240 = 440ms.
            coroutineScope {
                launch {
                    motion.scale.animateTo(0.96f, tween(200, easing = FastOutSlowInEasing))
                    motion.scale.animateTo(1f, tween(240, easing = FastOutSlowInEasing))
                }
                launch {
                    motion.rotation.animateTo(-8f, tween(120, easing = FastOutSlowInEasing))
                    motion.rotation.animateTo(6f, tween(140, easing = FastOutSlowInEasing))
                    motion.rotation.animateTo(-3f, tween(120, easing = FastOutSlowInEasing))
                    motion.rotation.animateTo(0f, tween(70, easing = FastOutSlowInEasing))
                }
            }
        }
    }
    return motion
}

/**
 * Objection shake: the tapped layer jitters horizontally by
 * [shakeDp] over ~300ms, then stays still. Idle otherwise; freezes
 * (no shake) under reduce-motion.
 */
@Composable
fun rememberShakeMotion(refused: Boolean, tick: Int, shakeDp: Float): RoomLayerMotion {
    val reduceMotion = rememberAnimationsOff()
    val motion = remember { RoomLayerMotion() }
    LaunchedEffect(refused, tick) {
        // A refusal under reduce-motion leaves shake at whatever value it already holds.
        if (!refused || tick == 0 || reduceMotion) return@LaunchedEffect
        // Three quick shakes that decay to 0 — a small horizontal jitter.
        listOf(-shakeDp, shakeDp, -shakeDp / 2f, 0f).forEach {
            motion.shake.animateTo(it, tween(75))
        }
    }
    return motion
}
