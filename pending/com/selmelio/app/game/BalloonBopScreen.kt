/*
 * Computes per-frame animation values for a balloon passed between two players. balloonFrame
 * starts from GameState's flight progress and uses the time since the last bop and drop to produce
 * position, tilt, squash and fade. popScale and hopDp produce short sine pulses, and bopLit
 * reports whether the local player may bop now. When `off` is set, motion is replaced by instant
 * or fade effects. Nothing is stored, so callers pass the current time and elapsed values every
 * frame.
 */
package com.selmelio.app.game

import androidx.compose.ui.graphics.Color
import com.selmelio.core.model.GameState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ── Test tags ──
const val GAME_BALLOON_TAG = "game_balloon"
const val GAME_BOP_TAG = "game_bop"
const val GAME_COURT_TAG = "game_court"
const val GAME_QUIT_TAG = "game_quit"
const val GAME_QUIT_CONFIRM_TAG = "game_quit_confirm"

// ── Palette ──
fun ink(): Color = Color(0xFF2B1236)

/**
 * Position, squash and fade of the balloon for one frame: an arc from the sender to the receiver,
 * a squash on a bop, and a fall (or a quick fade when motion is off) after a drop.
 */
fun balloonFrame(
    game: GameState,
    balloon: GameState.Balloon,
    me: String,
    nowMs: Double,
    leftX: Float,
    rightX: Float,
    headY: Float,
    floor: Float,
    bopAgo: Double?,
    dropAgo: Double?,
    off: Boolean,
): BalloonFrame {
    // The local player is always drawn at leftX, so whichever end matches me maps there and the
    // other player to rightX.
    val from = if (balloon.from == me) leftX else rightX
    val to = if (balloon.toId == me) leftX else rightX
    val p = game.balloonProgress(nowMs).toFloat()
    val flightX = from + (to - from) * p
    val dir = if (to > from) 1f else -1f
    // Arc height is headY minus 43, clamped to 0..90: headY 100 gives 57, and headY 200 caps at
    // 90.
    val apex = min(90f, max(0f, headY - 43f))
    var dy = if (off) 0f else -apex * sin(p * PI).toFloat()
    // Lean follows cos, starting at 8 toward the travel direction, 0 at the apex and -8 on
    // arrival.
    val vtilt = if (off) 0f else 8f * cos(p * PI).toFloat() * dir
    // Fade in over the 300 ms before the send time.
    val sk = ((nowMs - (balloon.sentAt - 300.0)) / 300.0).coerceIn(0.0, 1.0).toFloat()
    var stretchX = 1f
    var stretchY = 1f
    var shrink = 1f
    var alpha = 1f
    var dead = false
    // A fresh bop squashes the balloon wide and short, but with motion off the frame is only
    // flagged dead.
    if (bopAgo != null && bopAgo >= 0.0 && bopAgo < 0.15) {
        if (off) {
            dead = true
        } else {
            stretchX = 1.18f
            stretchY = 0.82f
        }
    }
    if (dropAgo != null && dropAgo >= 0.0 && dropAgo < 0.50) {
        if (off) {
            // Linear fade that reaches 0 at 0.2: a dropAgo of 0.1 gives alpha 0.5.
            alpha = (1.0 - dropAgo / 0.20).coerceAtLeast(0.0).toFloat()
        } else {
            // Gravity fall down past the floor line.
            val drop = min(1.0, dropAgo / 0.45).toFloat()
            // Quadratic ease, so by 0.45 the full floor - headY - 86 offset is added.
            dy += (floor - headY - 86f) * drop * drop
            shrink = 1f - 0.6f * min(1.0, dropAgo / 0.30).toFloat()
        }
    }
    // The fade-in multiplies last, so it also dims bop and drop frames.
    alpha = sk * alpha
    return BalloonFrame(
        transform = GameTransform(
            x = flightX - leftX,
            y = dy,
            rotation = vtilt,
            scaleX = stretchX * shrink,
            scaleY = stretchY * shrink,
        ),
        alpha = alpha,
        dead = dead,
        tilt = vtilt * -1.5,
    )
}

fun popScale(ago: Double?, off: Boolean): Float {
    if (off || ago == null || ago < 0.0 || ago >= 0.4) return 1f
    // Peaks at 1.25 when ago is 0.2 and returns to 1 at 0.4.
    return 1f + 0.25f * sin(ago * PI / 0.4).toFloat()
}

fun hopDp(ago: Double?, off: Boolean): Float {
    if (off || ago == null || ago < 0.0 || ago >= 0.30) return 0f
    return 12f * sin(ago * PI / 0.30).toFloat()
}

fun bopLit(game: GameState, me: String, nowMs: Double): Boolean =
    game.phase == GameState.Phase.PLAYING && game.balloon?.toId == me && game.isBopWindow(nowMs)
