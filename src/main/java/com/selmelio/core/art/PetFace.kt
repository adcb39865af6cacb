/*
 * Draws swappable eye and mouth styles and the snot, grawlix and parachute overlays onto a Ctx, in
 * fixed face coordinates: eyes centred at x 96 and 144, mouth around x 120. Animated styles take a
 * time t that drives sine-based pulses, wobbles and spins. Transforms are chained translate,
 * rotate and scale calls, and drawing goes into the result. A pivot is set by translating to a
 * point, transforming, then translating back. Paths used every frame are built lazily once and
 * then reused.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// ---------------- Eye styles ----------------

private val heartEye: Path by lazy {
    SvgPath.path("M0 11 C-17 -1 -13 -13 -6 -13 C-2 -13 0 -9 0 -7 C0 -9 2 -13 6 -13 C13 -13 17 -1 0 11 Z")
}

// Two-turn spiral from the centre out to radius 1.
private val spiral: Path by lazy {
    val p = Path()
    val steps = 48
    for (i in 0..steps) {
        // t sweeps 0 to 4π while r grows linearly with it; for example, i = 24 gives t = 2π, r =
        // 0.5 and the point (0.5, 0).
        val t = i.toDouble() / steps * (4.0 * PI)
        val r = t / (4.0 * PI)
        val x = (r * cos(t)).toFloat()
        val y = (r * sin(t)).toFloat()
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p
}

private val pupilStar: Path by lazy { fourPointStar(8.0) }

/** Draws the given eye style; [Eyes.NORMAL] draws nothing. */
fun drawEyeOverride(kind: Eyes, e: Ctx, t: Double) {
    val ink = pal(0xFF2B1236)
    when (kind) {
        Eyes.SQUINT -> {
            shape(e, "M84 122 L106 134 L84 146", line = 6.0)
            shape(e, "M156 122 L134 134 L156 146", line = 6.0)
        }
        Eyes.HAPPY -> {
            shape(e, "M82 139 Q96 119 110 139", line = 6.0)
            shape(e, "M130 139 Q144 119 158 139", line = 6.0)
        }
        Eyes.SHUT -> {
            shape(e, "M84 134 L108 134", line = 5.0)
            shape(e, "M132 134 L156 134", line = 5.0)
        }
        Eyes.SLEEP -> {
            shape(e, "M84 132 Q96 143 108 132", line = 5.0)
            shape(e, "M132 132 Q144 143 156 132", line = 5.0)
        }
        Eyes.ANGRY -> {
            // Every two-eyed style loops over the same left (96) and right (144) eye centres.
            for (cx in listOf(96.0, 144.0)) {
                e.fill(ellipse(cx, 140.0, 9.5, 10.5), ink)
                e.fill(circle(cx - 3.0, 136.0, 3.0), Color.White)
            }
            shape(e, "M76 114 L110 129", line = 6.0) // slanted brows
            shape(e, "M164 114 L130 129", line = 6.0)
        }
        Eyes.WIDE -> {
            for (cx in listOf(96.0, 144.0)) {
                shape(e, circle(cx, 134.0, 15.0), Color.White, line = 4.0)
                e.fill(circle(cx, 134.0, 4.5), ink)
            }
        }
        Eyes.HEARTS -> {
            // The pulse oscillates between 0.86 and 1.14, so the hearts swell and shrink around
            // their base size.
            val pulse = 1.0 + sin(14.0 * t) * 0.14
            for (cx in listOf(96.0, 144.0)) {
                val p = e.translate(cx, 134.0).scale(pulse)
                p.fill(heartEye, pal(0xFFFF5FA2))
                p.stroke(heartEye, ink, 3.5, join = StrokeJoin.Round)
                p.fill(circle(-6.0, -6.0, 2.6), Color.White)
            }
        }
        Eyes.SPIRAL -> {
            for ((cx, dir) in listOf(96.0 to 1.0, 144.0 to -1.0)) {
                // dir flips the sign of the angle, so the two eyes spin in opposite directions;
                // the unit spiral is scaled up to radius 15.
                e.translate(cx, 134.0)
                    .rotate(dir * t * 420.0)
                    .scale(15.0)
                    .stroke(spiral, ink, width = 0.28, cap = StrokeCap.Round, join = StrokeJoin.Round)
            }
        }
        Eyes.SPARKLE -> {
            for (cx in listOf(96.0, 144.0)) {
                e.fill(ellipse(cx, 134.0, 15.0, 17.0), ink)
                e.fill(circle(cx - 7.0, 126.0, 6.0), Color.White)
                e.fill(circle(cx + 5.0, 142.0, 2.5), Color.White)
                // The star's scale swings between 0.65 and 1.05 with sin(9t).
                e.translate(cx + 6.0, 133.0).scale(0.85 + 0.2 * sin(9.0 * t)).fill(pupilStar, Color(0xFFFFF6B0))
            }
        }
        Eyes.NORMAL -> Unit
    }
}

// ---------------- Mouth styles ----------------

/** Draws the given mouth style; [Mouth.NORMAL] draws nothing. */
fun drawMouthOverride(kind: Mouth, pet: Ctx) {
    val ink = pal(0xFF2B1236)
    val tongue = pal(0xFFFF4D3D)
    when (kind) {
        Mouth.SMILE -> shape(pet, "M107 160 Q120 172 133 160", line = 4.0)
        is Mouth.Open -> {
            // o = 0 gives ellipse(120, 162, 6, 3) and o = 1 gives ellipse(120, 172, 13, 10), so
            // the mouth widens and drops as it opens.
            val o = kind.amount
            val oh = 4.0 + 14.0 * o
            val ow = 6.0 + 7.0 * o
            shape(pet, ellipse(120.0, 160.0 + 3.0 * o + oh * 0.5, ow, oh * 0.5 + 1.0), ink, line = 3.0)
            // The tongue appears only past half-open and sits near the bottom of the opening, for
            // example at y = 178 when o = 1.
            if (o > 0.5) pet.fill(ellipse(120.0, 160.0 + 3.0 * o + oh - 3.0, ow * 0.6, 3.5), tongue)
        }
        Mouth.POUT -> shape(pet, "M108 168 Q120 156 132 168", line = 4.0)
        Mouth.TONGUE -> {
            shape(pet, "M108 158 Q114 166 120 158 Q126 166 132 158", line = 4.0)
            shape(pet, "M116 162 L116 172 Q122 181 128 172 L128 163 Z", fill = tongue, line = 3.0)
        }
        Mouth.WAVY -> {
            // squiggly line
            shape(pet, "M100 164 Q106 156 112 164 T124 164 T136 164", line = 4.0)
        }
        Mouth.GRITTED -> {
            // teeth clenched
            shape(pet, "M102 168 L108 158 L114 168 L120 158 L126 168 L132 158 L138 168", line = 4.0)
        }
        Mouth.GRIN -> {
            val grin = "M103 155 Q120 180 137 155 Z"
            shape(pet, grin, fill = ink, line = 3.0)
            pet.fill(ellipse(120.0, 167.0, 8.0, 4.5), tongue)
        }
        Mouth.NORMAL -> Unit
    }
}

fun drawSnot(amount: Double, face: Ctx) {
    // The radius runs from 3 at amount 0 to 23 at amount 1; the centre shifts right by 0.7 r, to x
    // ≈ 142.1 at full size.
    val r = 3.0 + 20.0 * amount
    val bubble = pal(0xFFDFF0FF)
    val x = 126.0 + 0.7 * r
    val f = face.opacity(0.92)
    shape(f, circle(x, 164.0, r), fill = bubble, line = 3.0)
    // The highlight is offset up-left by 0.35 r with radius 0.18 r, so it keeps its place on the
    // bubble at any size.
    f.fill(circle(x - 0.35 * r, 164.0 - 0.35 * r, r * 0.18), Color.White)
}

fun drawGrawlix(amount: Double, t: Double, pet: Ctx) {
    // Pivoting on (170, 52) makes the bubble wobble within ±4 and grow from that point; amount 0
    // collapses it to nothing.
    val at = pet.translate(170.0, 52.0)
        .rotate(sin(16.0 * t) * 4.0)
        .scale(amount)
        .translate(-170.0, -52.0)
    // speech bubble
    shape(at, "M134 44 C134 26, 160 18, 178 22 C200 24, 206 44, 192 58 C180 68, 160 66, 156 64 L142 80 L146 60 C138 56, 134 50, 134 44 Z", Color.White, line = 4.0)
    // zigzag line
    shape(at, "M148 44 l8 -10 l6 14 l8 -14 l6 14 l8 -12", outline = pal(0xFFFF4D3D), line = 4.0)
    // The offset is applied inside the pivoted transform, so the star moves and scales with the
    // bubble.
    shape(at.translate(184.0, 52.0), fourPointStar(6.0), fill = pal(0xFFFF4D3D), line = 2.0) // star
}

fun drawParachute(pose: PetPose, pet: Ctx) {
    // follows the pet's shift and lift, scaled by the pose's parachute amount around the harness point
    val at = pet.translate(pose.shiftX, -pose.lift).translate(120.0, 80.0).scale(pose.parachute).translate(-120.0, -80.0)
    // lines
    shape(at, "M96 78 L62 10 M144 78 L178 10 M120 78 L120 14", line = 3.0)
    // canopy (dome with scallops)
    shape(at, "M52 12 Q120 -78 188 12 Q171 3 154 12 Q137 3 120 12 Q103 3 86 12 Q69 3 52 12 Z", fill = pal(0xFFFF4D3D), line = 4.0)
    // These white strokes are drawn after the canopy so they sit on top of its red fill.
    shape(at, "M96 -22 Q82 -8 86 12 M144 -22 Q158 -8 154 12", outline = Color.White, line = 3.0)
}
