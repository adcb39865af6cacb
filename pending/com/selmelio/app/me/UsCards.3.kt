/*
 * Shows the "next unlock" line on the Us screen: a small icon beside a handwritten message about
 * what the next level unlocks. NextUnlockLine gets the next unlock from LevelUnlocks and sorts it
 * into a kind. That kind chooses both the message string and the icon. drawUnlockIcon draws the
 * room, game and other icons on a 14-unit grid, and uses sparkle for the other kind.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.LevelUnlocks

/** Small house icon for the "next unlock a room" line. */
private val HOUSE =
    "M3 7 Q 7 4 11 7 H 13 V 12 H 8 V 9 H 6 V 12 H 1 V 7 Z"

/**
 * The next level unlock, taken from LevelUnlocks. Picks the message from the
 * *kind* of unlock and pairs an icon with it — a house for a room, a gamepad
 * for a game, an egg for an egg, a sparkle for anything else.
 */
@Composable
internal fun NextUnlockLine(level: Int) {
    val next = LevelUnlocks.next(level)
    // The kind is worked out from the looked-up unlock, not from the current level, so the icon
    // and the message always describe the same unlock.
    val kind = LevelUnlocks.kind(next)
    // Every kind's string is formatted with next.level, so each string resource needs a
    // placeholder for the level number.
    val message = stringResource(
        when (kind) {
            LevelUnlocks.Kind.ROOM  -> R.string.us_unlock_room
            LevelUnlocks.Kind.GAME  -> R.string.us_unlock_game
            LevelUnlocks.Kind.EGG   -> R.string.us_unlock_egg
            LevelUnlocks.Kind.OTHER -> R.string.us_unlock_other
        },
        next.level,
    )

    Row(
        // The message wraps inside the weighted Box beside the icon.
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The egg line shows an egg drawn in butter; the other kinds get a line icon.
        if (kind == LevelUnlocks.Kind.EGG) {
            // The egg canvas is larger than the 14 dp line icons. Clearing its semantics hides the
            // decorative drawing from accessibility services, so only the message text is
            // announced.
            Canvas(Modifier.size(18.dp, 20.dp).clearAndSetSemantics { }) { drawEgg(Hue.BUTTER, shadow = false) }
        } else {
            Canvas(Modifier.size(14.dp).clearAndSetSemantics { }) {
                drawUnlockIcon(kind)
            }
        }
        // With fill = false the Box can take up to the width left over but may be narrower, so
        // short messages stay next to the icon.
        Box(Modifier.weight(1f, fill = false)) {
            InkText(
                text = message,
                style = SelmelioType.hand(19f),
                modifier = Modifier.graphicsLayer { rotationZ = -1f },
            )
        }
    }
}

/** A four-pointed sparkle of radius [r] centred on ([cx], [cy]). */
fun sparkle(r: Float, cx: Float, cy: Float): Path = Path().apply {
    moveTo(cx, cy - r)
    quadraticTo(cx, cy, cx + r, cy)
    quadraticTo(cx, cy, cx, cy + r)
    quadraticTo(cx, cy, cx - r, cy)
    quadraticTo(cx, cy, cx, cy - r)
    close()
}

/** Draws the unlock icon on a 14-unit grid, scaled by the canvas width. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawUnlockIcon(kind: LevelUnlocks.Kind) {
    val ink = Color(0xFF2B1236)
    val scaleX = size.width / 14f
    val scaleY = size.width / 14f
    // Scaling about the top-left corner maps grid coordinates straight onto the canvas. On a 14 dp
    // canvas, grid (14, 14) lands on the far corner at any density.
    withTransform({ scale(scaleX, scaleY, pivot = androidx.compose.ui.geometry.Offset.Zero) }) {
        when (kind) {
            // "a room" -> a small house.
            LevelUnlocks.Kind.ROOM -> drawPath(
                androidx.compose.ui.graphics.vector.PathParser().parsePathString(HOUSE).toPath(), ink,
            )
            // "a game" -> a little gamepad.
            LevelUnlocks.Kind.GAME -> {
                // A corner radius of 3.5 is half the height of 7, so the body is a pill with fully
                // rounded ends.
                drawRoundRect(ink, Offset(1f, 4f), Size(12f, 7f),
                    cornerRadius = CornerRadius(3.5f, 3.5f))
                // The two white bars both centre on (4.6, 7.5) and cross to form the d-pad.
                drawRect(Color.White, Offset(2.9f, 6.9f), Size(3.4f, 1.2f))
                drawRect(Color.White, Offset(4f, 5.8f), Size(1.2f, 3.4f))
                drawCircle(Color.White, 0.9f, Offset(9.4f, 6.9f))
                drawCircle(Color.White, 0.9f, Offset(11f, 8.3f))
            }
            // anything else -> two soft sparkles.
            else -> {
                // The large sparkle fills most of the grid, and the small one sits in the upper
                // right.
                drawPath(sparkle(5.5f, 6f, 8.5f), ink)
                drawPath(sparkle(2.8f, 11.4f, 3.2f), ink)
            }
        }
    }
}
