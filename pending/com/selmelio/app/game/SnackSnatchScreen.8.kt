/*
 * Draws one lane of the snack-catching game as layers stacked inside one box: a track line, a slot
 * badge, an optional dashed claim frame, the catcher art, then either the lane's claimed snack or
 * its falling snacks, and last a fading marker for each claim. All sizes and positions are plain
 * floats in dp units, taken from the lane's measured size, so every layer shares the same track
 * height and snack size. Motion comes from lambdas that read the shared tick state and the
 * progressFn clock. Claim ages come from the landedAt map, so moving parts update without new
 * parameters being passed in.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

import com.selmelio.app.design.Chip
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.SnackSchedule

/** One lane: track, slot number, catcher art, snacks and claim markers. */
@Composable
private fun Lane(
    index: Int,
    canClaim: Boolean,
    claimed: Boolean,
    accent: Color,
    progressFn: () -> Double,
    tick: State<*>,
    startAt: Double,
    script: GameScreenState,
    landedAt: SnapshotStateMap<Int, Float>,
    tooSoon: TooSoon?,
    /** Current schedule index, shown at the catch line once claimed. */
    effIndex: Int?,
    myLastIndex: Int?,
    retracts: List<Int>,
    claims: List<SnackClaim>,
) {
    // BoxWithConstraints supplies the lane's maxWidth and maxHeight, and every offset below is
    // derived from them.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width is kept as a plain float of dp units; positions are built from it and turned
        // back into dp with .dp.
        val laneWidth = maxWidth.value
        // The catcher leaves 8 on each side, which matches its x offset of 8. A lane narrower than
        // 16 gives zero rather than a negative width. The catcher's top sits 0.2 of this width
        // above the track.
        val ropeWidth = max(0f, laneWidth - 16f)
        // A snack takes 62 percent of the lane width, capped at 72: a 100-wide lane gives 62, and
        // a 200-wide lane gives 72.
        val snackSide = min(laneWidth * 0.62f, 72f)

        // Track — 0.84 down the lane.
        val trackY = maxHeight.value * 0.84f
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
            // Reading tick.value in the draw block makes the canvas redraw whenever tick changes,
            // so the track color follows tooSoon even though the value is unused.
            tick.value
            // The track height becomes pixels here; in a lane 500 high, trackY is 420.
            val y = trackY.dp.toPx()
            // The track turns red only when the tooSoon warning names this lane's index.
            val lineColor = if (tooSoon?.lane == index) Color(0xFFFF6B6B) else Color.White.copy(alpha = 0.4f)
            drawLine(lineColor, Offset(0f, y), Offset(laneWidth.dp.toPx(), y), strokeWidth = 3.dp.toPx())
        }

        // Slot number badge (top-center).
        Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp).clearAndSetSemantics {}) {
            // The badge shows a one-based slot number, so index 0 is labeled 1.
            Chip("${index + 1}", tint = Color.White)
        }

        // Dashed frame while this lane can be claimed.
        if (canClaim) {
            androidx.compose.foundation.Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // Insetting the rectangle by this amount on every side, and shrinking its size by
                // twice the amount, keeps the 4-wide dashed stroke fully inside the lane.
                val sw = 7.dp.toPx()
                drawRoundRect(
                    Color(0xFFFFD23F),
                    topLeft = Offset(sw, sw),
                    size = Size(size.width - sw * 2, size.height - sw * 2),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(
                        4.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(7.dp.toPx(), 6.dp.toPx()), 0f,
                        ),
                    ),
                )
            }
        }

        // Catcher art resting on the track.
        GameArtCanvas(
            remember(canClaim) { GameArt.laneCatcher(canClaim) },
            Modifier.align(Alignment.TopStart)
                .offset(x = 8.dp, y = (trackY - ropeWidth * 0.4f / 2f).dp)
                .width(ropeWidth.dp),
        )

        // A claimed lane draws no falling snacks, only the snack at effIndex resting on the catch
        // line; when effIndex is null, nothing is drawn there.
        if (claimed) {
            val snackIdx = effIndex
            if (snackIdx != null) {
                // Full alpha when this is my last claimed snack, dimmed otherwise.
                val flash by animateFloatAsState(
                    targetValue = if (myLastIndex == snackIdx) 1f else 0.45f,
                    animationSpec = tween(150),
                    label = "snackAlpha",
                )
                // The snack is centered across the lane, and its center sits 0.35 of the snack
                // size above the track: with trackY 420 and a side of 62, its top is at about 367.
                Box(
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(
                            x = ((maxWidth.value - snackSide) / 2f).dp,
                            y = (trackY - snackSide * 0.35f - snackSide / 2f).dp,
                        )
                        .size(snackSide.dp)
                        .gameLayer(
                            alpha = { flash },
                            transform = { GameTransform() },
                        )
                        .testTag("game_snack_$snackIdx"),
                ) {
                    // A rounded backing in the accent color, inset by 8 percent of the snack size,
                    // sits behind the snack art.
                    Box(
                        modifier = Modifier.fillMaxSize().padding((snackSide * 0.08f).dp)
                            .background(accent, RoundedCornerShape((snackSide * 0.3f).dp)),
                    )
                    // The art is remembered per snack index, so it is rebuilt only when the index
                    // changes.
                    GameArtCanvas(remember(snackIdx) { GameArt.snack(snackIdx) }, Modifier.fillMaxSize())
                }
            }
        } else {
            // Snacks falling in this lane.
            for (idx in retracts) {
                // The landing time for each retract index comes from startAt and is passed to
                // snackFrame, which derives both alpha and transform from the current progress.
                val landsAt = SnackSchedule.landsAt(startAt, idx)
                // Only x is fixed here; the vertical fall comes from the transform returned by
                // snackFrame, whose lambda reads tick.
                Box(
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(x = ((maxWidth.value - snackSide) / 2f).dp)
                        .size(snackSide.dp)
                        .gameLayer(
                            alpha = { snackFrame(progressFn(), landsAt, snackSide, trackY).alpha },
                            transform = {
                                tick.value
                                snackFrame(progressFn(), landsAt, snackSide, trackY).transform
                            },
                        )
                        .testTag("game_snack_$idx"),
                ) {
                    GameArtCanvas(remember(idx) { GameArt.snack(idx) }, Modifier.fillMaxSize())
                }
            }
        }

        // Claim markers: a "+1" chip that floats up and fades out.
        for (claim in claims) {
            // The marker's tint depends on whether this claim's id matches this player's id.
            val mine = claim.by == script.myId
            // Age is looked up in landedAt by claim index, and the lambda reads tick so it is
            // evaluated again on every tick. A claim not yet in the map counts as age 1, where
            // both the pop and the chip are fully faded.
            val age = {
                tick.value
                landedAt[claim.index] ?: 1f
            }
            // The popping snack appears only in unclaimed lanes and fades while it grows over an
            // age of 0.25. At age 0.125 its alpha is 0.5 and its scale 1.15; at 0.25 its alpha is
            // 0 and its scale 1.3.
            if (!claimed) {
                // The claimed snack pops bigger while fading out at the catch line.
                Box(
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(
                            x = ((maxWidth.value - snackSide) / 2f).dp,
                            y = (trackY - snackSide * 0.35f - snackSide / 2f).dp,
                        )
                        .size(snackSide.dp)
                        .gameLayer(
                            alpha = { (1f - age() / 0.25f).coerceIn(0f, 1f) },
                            transform = {
                                tick.value
                                val s = 1f + (age() / 0.25f).coerceIn(0f, 1f) * 0.3f
                                GameTransform(scaleX = s, scaleY = s)
                            },
                        ),
                ) {
                    GameArtCanvas(remember(claim.index) { GameArt.snack(claim.index) }, Modifier.fillMaxSize())
                }
            }
            // The +1 chip sits 55 above the track and fades out over an age of 0.6. In an
            // unclaimed lane it also rises by up to 28, so at age 0.3 it is at half alpha and 14
            // higher. In a claimed lane it fades in place.
            Box(
                modifier = Modifier.align(Alignment.TopCenter)
                    .offset(y = (trackY - 40f - 15f).dp)
                    .clearAndSetSemantics {}
                    .gameLayer(
                        alpha = { (1f - age() / 0.6f).coerceIn(0f, 1f) },
                        transform = {
                            tick.value
                            GameTransform(translationY = if (!claimed) (age() / 0.6f).coerceIn(0f, 1f) * -28f else 0f)
                        },
                    ),
            ) {
                Chip("+1", tint = Color(if (mine) 0xFFFFD9E6 else 0xFFC9F5DF))
            }
        }
    }
}
