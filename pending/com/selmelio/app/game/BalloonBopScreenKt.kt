/*
 * Supplies drawing and layout helpers for the balloon-bop court: pet and balloon frames, name
 * chips placed by their centre, and a pop-in count numeral. A boolean z is passed to the art code
 * as off, and when off is set the numeral only fades in instead of springing and tilting. Both
 * frame helpers read clock values from Compose State when they are called.
 */
package com.selmelio.app.game

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.Chip
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.GameState

private fun DrawScope.drawCourtPet(look: PetLook, z: Boolean, nowMs: State<Double>) = drawPet(look, courtElapsed(nowMs), off = z)

/**
 * A negative bopMs or dropMs means no such event and passes null. Otherwise the elapsed seconds
 * are passed, e.g. clock 2500 with bopMs 1000 gives 1.5.
 */
private fun courtBalloonFrame(game: GameState, balloon: GameState.Balloon, me: String, nowMs: () -> Double, leftX: Float, rightX: Float, headY: Float, floor: Float, bopMs: Long, dropMs: Long, clockMs: State<Long>, z: Boolean) = balloonFrame(game, balloon, me, nowMs(),
        leftX, rightX, headY, floor,
        if (bopMs >= 0) (clockMs.value - bopMs) / 1000.0 else null,
        if (dropMs >= 0) (clockMs.value - dropMs) / 1000.0 else null,
        off = z)

/** Reads the count out to TalkBack. */
private fun announceCount(view: View, n: Int) { view.announceForAccessibility(n.toString()) }

// Read/write helpers for the court's two boolean states.
private fun courtFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setCourtFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
internal fun courtOtherFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setCourtOtherFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }

@Composable
private fun NameChip(text: String, fill: Color, centerX: Float, centerY: Float) {
    // The chip box is 140 wide and shifted left by half that, so its centre sits on centerX. The
    // top sits 14 above centerY.
    Box(Modifier.offset((centerX - 70f).dp, (centerY - 14f).dp).width(140.dp),
        contentAlignment = Alignment.TopCenter) {
        Chip(text, fg = fill)
    }
}

/** Numeral art centered on the court. Each new [n] restarts its pop-in
 *  animation and calls [announce] first. */
@Composable fun Numeral(n: Int, w: Float, h: Float, off: Boolean, announce: () -> Unit) {
    // Both animatables are keyed on n, so each new count starts from fresh values. With off, scale
    // stays at 1 and only alpha animates from 0. Otherwise alpha stays at 1 and scale springs from
    // .3.
    val scale = remember(n) { Animatable(if (off) 1f else .3f) }
    val appear = remember(n) { Animatable(if (off) 0f else 1f) }
    // Announcing before animating keeps TalkBack from waiting on the spring or fade.
    LaunchedEffect(n) {
        announce()
        if (off) appear.animateTo(1f, tween(150)) else scale.animateTo(1f, spring(.5f, 400f))
    }
    // For w = 400, size is 184 and the left offset is 108. The art is treated as 1.2 times size
    // tall, centred at 45% of h.
    val size = .46f * w
    val art = remember(n) { GameArt.numeral(n) }
    Box(Modifier.offset((w / 2f - size / 2f).dp, (.45f * h - size * 1.2f / 2f).dp).width(size.dp)
        .gameLayer(alpha = { appear.value },
            transform = { GameTransform(rot = if (off) 0f else if (n % 2 == 0) 6f else -8f,
                scale = scale.value, scaleY = scale.value) })
        .testTag("game_numeral")) {
        GameArtCanvas(art, Modifier.fillMaxWidth())
    }
}
