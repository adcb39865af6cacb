/*
 * Draws a still frame of two pets hugging, plus the paws a hug uses. drawHugStill fits a 470 by
 * 312 design area into the canvas and draws each pet in its own square cell, placed from the
 * HugStill frame. It then passes the same frame to drawHugHearts, which draws through a Ctx scaled
 * into that area. drawHugPaws poses two mittens from open and wrap, and adds a shoulder mitten
 * when the figure is behind.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Draws two pets mid-hug side by side, with hearts rising between them. */
fun DrawScope.drawHugStill(
    left: PetLook,
    right: PetLook,
    now: Double,
) {
    val frame = HugStill.embraced(now)
    val margin = 14.0
    // The scale is uniform so the design area fits both ways: a 940 by 312 canvas gives min(2, 1)
    // = 1, and the offsets below centre it with offX = 235 and offY = 0.
    val scale = min(
        size.width / 470.0,
        size.height / 312.0,
    )
    val offX = (size.width - scale * 470.0) / 2

    val offY = (size.height - scale * 312.0) / 2

    val cell = (scale * 268).toFloat()
    listOf(
        Triple(left.copy(flipped = false), frame.xLeft to frame.left, 0.0),
        Triple(right.copy(flipped = true), frame.xRight to frame.right, HEARTS_OFFSET),
    ).forEach { (look, place, phase) ->
        translate(
            left = (offX + (place.first - 120 - margin) * scale).toFloat(),
            top = (offY + 46 * scale).toFloat(),
        ) {
            // Inside translate, size is still the whole canvas, so insetting the right and bottom
            // edges by size minus cell leaves a cell by cell square at the pet's origin.
            inset(0f, 0f, size.width - cell, size.height - cell) {
                drawPetWithHug(look, now + phase, place.second)
            }
        }
    }

    val root = Ctx(this).translate(offX, offY).scale(scale)
    val midX = (frame.xLeft + frame.xRight) / 2
    drawHugHearts(frame, now, midX, root)
}

private fun drawHugHearts(
    frame: HugFrame,
    t: Double,
    midX: Double,
    root: Ctx,
) {
    if (frame.hearts <= 0.02) return
    // Heart count and rise speed grow with frame.hearts: 0.5 gives 3 hearts at speed 0.24, and 1.0
    // gives 4 hearts at 0.32.
    val count = 2 + (frame.hearts * 2).toInt()

    val speed = 0.16 + 0.16 * frame.hearts

    repeat(count) { i ->
        val lifeT = ((t * speed + 0.6180339887 * i) % 1).let { v -> if (v < 0) v + 1 else v }
        val side = if (i % 2 == 0) -1.0 else 1.0
        // Even hearts drift left and odd hearts drift right, moving from 8 to 34 units off midX
        // with a 5-unit wobble while y rises from 84 to 46.
        val x = midX + side * (8 + lifeT * 26) + sin(t * 2 + 2.1 * i) * 5
        val y = 84 - lifeT * 38
        val fade = Motion.ramp(lifeT, 0.0, 0.15) * (1 - Motion.ramp(lifeT, 0.6, 1.0))
        val burst = fade * min(1.0, frame.hearts * 3.0)
        shape(
            root.opacity(burst).translate(x, y)
                .scale(0.6 + 0.35 * frame.hearts)
                .rotate(sin(t * 2 + i) * 8 + side * 10)
                .translate(-9.0, -10.0),
            HEART,
            pal(if (i % 3 == 0) 0xFFFF4D3D else 0xFFFF5FA2),
            3.0,
        )
    }
}

fun drawHugPaws(
    hug: HugFigure,
    bodyColor: Color,
    body: Ctx,
) {
    fun mitten(
        base: Ctx,
        x: Double,
        y: Double,
        degrees: Double,
        size: Double,
        mirror: Boolean,
    ) {
        val frame = (if (mirror) base.mirror() else base)
            .translate(x, y).rotate(degrees).scale(size)
        shape(frame, ellipse(0.0, 0.0, 8.5, 12.0), bodyColor, 4.5 / size)
        shape(
            frame,
            "M-3 -6 Q-1 -9 2 -9",
            null,
            2.4 / size,
            Color.White.copy(alpha = 0.8f),
        )
    }

    val paw = hug.open
    val squeeze = hug.wrap
    // paw moves the front mitten from (41, 171) at 0 degrees to (36, 156) at -30 degrees and grows
    // it by up to 20 percent, with wiggle added on top.
    val x = lerp(41.0, 36.0, paw)
    val y = lerp(171.0, 156.0, paw)
    val idleAngle = -30 * paw
    val liveAngle = idleAngle + hug.wiggle * paw
    val shrink = 1 + paw * 0.2

    mitten(body, x, y, liveAngle, shrink, mirror = false)

    // The mirrored mitten starts from the same open pose with the wiggle reversed, then squeeze
    // carries it toward (32, 176) at 78 degrees and enlarges it by up to 0.3 more.
    mitten(
        body,
        lerp(lerp(41.0, 36.0, paw), 32.0, squeeze),
        lerp(lerp(171.0, 156.0, paw), 176.0, squeeze),
        lerp(idleAngle - hug.wiggle * paw, 78.0, squeeze),
        shrink + 0.3 * squeeze,
        mirror = true,
    )

    if (hug.behind && squeeze > 0.01) {
        val m = hug.tilt * PI / 180
        val cross = hug.gap + 66
        // Turns the offset (cross, -46) by tilt about (120, 212); with tilt 0 the shoulder lands
        // at (186 + gap, 166).
        val shoulderX = 120 + cos(m) * cross + sin(m) * -46
        val shoulderY = (212 - cross * sin(m)) + cos(m) * -46
        shape(
            body.translate(shoulderX, shoulderY).rotate(24 + hug.wiggle * 0.5)
                .scale(squeeze * 1.2),
            ellipse(0.0, 0.0, 8.5, 12.0),
            bodyColor,
            3.75,
        )
        shape(body.translate(shoulderX, shoulderY).rotate(24 + hug.wiggle * 0.5)
            .scale(squeeze * 1.2),
            "M-3 -6 Q-1 -9 2 -9", null, 2.0,
            Color.White.copy(alpha = 0.8f),
        )
    }
}

private const val HEART = "M0 5 C0 -2, 9 -2, 9 5 C9 -2, 18 -2, 18 5 C18 11, 9 16, 9 19 C9 16, 0 11, 0 5 Z"

/** Time offset for the right pet so the two don't move in lockstep. */
private const val HEARTS_OFFSET = 1.3

private fun lerp(
    a: Double,
    b: Double,
    t: Double,
) = a + (b - a) * t
