/*
 * Lays out the balloon game court inside a constraints box and places every element by absolute dp
 * offsets worked out from the box's width and height. Phase and balloon data decide what appears.
 * The shared nowMs clock is read inside layer and derived-state lambdas, so those values are
 * recomputed whenever the clock changes. The balloon's alpha, transform and ring come from one
 * frame lambda that calls courtBalloonFrame, while the GO chip's visibility lives in remembered
 * flags updated by a launched effect.
 */
package com.selmelio.app.game

import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.PetLook
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState

// Draws the court for the balloon game: both pets, their name chips, the balloon,
// the countdown, the GO chip and the reconnecting notice.
@Composable
private fun BoxWithConstraintsScope.courtContent(
        state: GameState,
        meId: String,
        partnerId: String,
        meLook: PetLook,
        partnerLook: PetLook,
        nowMs: State<Long>,
        gameScreenState: GameScreenState,
        startMs: Long,
        off: Boolean,
        sway: State<Float>,
        coupleState: CoupleState,
        balloonSinceMs: Long,
        countdownSecs: () -> Double,
        showCountdown: Boolean,
        view: View,
        env: GameEnv,
) {
    // Width and height become plain dp floats, so all the geometry below is in dp and is converted
    // to pixels only inside the Canvas.
    val maxW = maxWidth.value
    val maxH = maxHeight.value
    // For a 400 by 600 box: bandBottom is 420, balloonSize is min(152, 420) = 152, petTop is 268
    // and balloonTop is 238. Pets stand on the ground band and the balloon sits 30 above their
    // tops.
    val bandBottom = maxH * 0.7f
    val balloonSize = minOf(maxW * 0.38f, bandBottom)
    val petTop = bandBottom - balloonSize
    val balloonTop = petTop - 30f
    // Pets are centred at a quarter and three quarters of the width, 100 and 300 for a 400 wide
    // box.
    val meX = maxW * 0.25f
    val partnerX = maxW * 0.75f
    val bal = state.balloon
    // meId is non-null, so a missing balloon makes this false rather than matching.
    val balToMe = bal?.toId == meId
    val playing = state.phase == GameState.Phase.PLAYING

    // ground line, and a dashed ring under the pet the balloon is heading to
    Canvas(Modifier.fillMaxSize()) {
        // Every dp value is multiplied by density here, because Canvas drawing works in pixels.
        val s = density
        drawLine(
                ink(),
                Offset(0f, bandBottom * s),
                Offset(maxW * s, bandBottom * s),
                strokeWidth = 3f * s
        )
        if (playing && state.balloon != null) {
            // If the balloon is heading to neither player, only the ground line is drawn and the
            // ring is skipped.
            if (!balToMe && state.balloon?.toId != partnerId) return@Canvas
            val bcx = (if (balToMe) meX else partnerX) * s
            // The ring's centre sits a little above the ground. With balloonSize 152 its half
            // width is 60.8 and its half height is 12.16, before scaling by density.
            val cy = (bandBottom - balloonSize * 0.04f) * s
            val halfW = balloonSize * 0.4f * s
            val halfH = balloonSize * 0.08f * s
            drawOval(
                    color = Color(0xFFFFD23F),
                    topLeft = Offset(bcx - halfW, cy - halfH),
                    size = Size(halfW * 2f, halfH * 2f),
                    style = Stroke(width = 4f * s, pathEffect =
                            androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(7f * s, 6f * s)))
            )
        }
    }

    // the two pets, hopping when they bop the balloon
    for ((x, look, id) in listOf(
            Triple(meX, meLook, meId),
            Triple(partnerX, partnerLook, partnerId),
    )) {
        Canvas(
                Modifier
                    .offset(
                            x = (x - balloonSize / 2f).dp,
                            y = petTop.dp,
                    )
                    .size(balloonSize.dp)
                    .gameLayer {
                        // Reading the clock here makes the layer block depend on nowMs, so the hop
                        // is worked out again on every tick.
                        nowMs.value
                        GameTransform(
                                dy = -hopDp(
                                        ago = if (gameScreenState.bopBy == id && startMs >= 0)
                                            (nowMs.value - startMs) / 1000.0 else null,
                                        off = off,
                                ),
                        )
                    }
                    .testTag(if (id == meId) "game_pet_me" else "game_pet_partner")
        ) {
            courtPetDraw(look, off, sway, this)
        }
    }

    // name chips under the pets
    NameChip(stringResource(R.string.game_you), Color(0xFFFFD9E6), meX, bandBottom + 24f)
    // The partner's chip sits in the same row as the player's, 24 below the ground line.
    NameChip(coupleState.partner.name, Color(0xFFC9F5DF), partnerX, bandBottom + 24f)

    // the balloon
    if (playing && bal != null) {
        // frame is a lambda rather than a value, so each caller gets a result computed when it
        // runs. The alpha, transform and ring lookups all call it separately.
        val frame = {
            courtBalloonFrame(
                    startMs,
                    nowMs,
                    balloonSinceMs,
                    state,
                    bal,
                    meId,
                    countdownSecs,
                    meX,
                    partnerX,
                    balloonTop,
                    bandBottom,
                    off,
            )
        }
        // swing rounded down to half steps, so the art is rebuilt only when that step changes
        val swing by remember { derivedStateOf { nowMs.value; (frame().swing * 2.0).toInt() / 2.0 } }
        val img = remember(swing) { GameArt.balloon(swing = swing) }
        Box(
                Modifier
                    .offset(
                            x = (meX - 36f).dp,
                            y = (balloonTop - 43f).dp,
                    )
                    .size(72.dp, 86.dp)
                    .gameLayer(
                            TransformOrigin(0.5f, 1f),
                            { nowMs.value; frame().alpha },
                            { nowMs.value; frame().transform },
                    )
                    .testTag("game_balloon")
        ) {
            GameArtCanvas(img, Modifier.fillMaxSize())
            // ring around the balloon
            if (frame().ring) {
                Box(
                        Modifier.size(96.dp).align(androidx.compose.ui.Alignment.Center).border(3.dp, ink(), CircleShape)
                )
            }
        }
    }

    // 3‑2‑1
    if (showCountdown) {
        // A translucent ink layer dims the court while the countdown shows.
        Box(Modifier.fillMaxSize().background(ink().copy(alpha = 0.35f)))
        // When countdownNumber returns null, only the dim layer is drawn.
        val n = state.countdownNumber(countdownSecs())
        if (n != null) Numeral(n, maxW, maxH, off) { courtNumeralDone(view, n) }
    }

    // GO! chip after the countdown
    val goShown = remember { mutableStateOf(false) }
    val lastCountdown = remember { mutableStateOf(showCountdown) }
    LaunchedEffect(showCountdown, playing) { balloonCountdownEffect(showCountdown, playing, lastCountdown, goShown) }
    if (goShown.value) {
        Box(
                Modifier.align(Alignment.TopStart)
                    .offset(
                            x = (maxW / 2f - 30f).dp,
                            y = (maxH * 0.4f - 16f).dp,
                    )
                    .graphicsLayer {
                        // When off is set the chip keeps its normal size; otherwise it is drawn at
                        // 1.4 times its size.
                        scaleX = if (off) 1f else 1.4f
                        scaleY = if (off) 1f else 1.4f
                    }
        ) {
            Chip(
                    label = stringResource(R.string.game_go),
                    color = Color(0xFFFFD23F),
            )
        }
    }

    // reconnecting badge
    if (!env.socketLive && playing) {
        Box(Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 4.dp)) {
            Chip(label = stringResource(R.string.game_reconnecting))
        }
    }
}
