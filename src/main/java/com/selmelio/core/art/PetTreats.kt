/*
 * Holds per-treat timing constants: bite and sip moments as ascending offsets in seconds, and a
 * still time per treat id with 1.6 s for unknown ids. Each list's last time falls before that
 * treat's PetReaction.treatDuration.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Shared art constants for the treats. */
object PetTreats {
    // Pizza bite times in seconds.
    val pizzaBites: List<Double> = listOf(0.95, 1.65, 2.35)

    // Milk sip times in seconds.
    val milkSips: List<Double> = listOf(1.0, 1.7, 2.35)

    // Cocoa sip times in seconds.
    val cocoaSips: List<Double> = listOf(1.0, 1.75, 2.5)

    // Seconds the pet stays still after a treat.
    fun treatStillTime(id: String): Double =
        when (id) {
            "cake" -> 1.2
            "pizza" -> 1.2
            "milk" -> 1.6
            "cocoa" -> 1.4
            "bath" -> 2.0
            "blanket" -> 2.4
            else -> 1.6
        }

    const val CAKE_BLOW = 2.0
}

/*
 * Poses the pet and draws a prop for each treat it is given. `PetPose.treat` takes a treat id, the
 * time `e` into the treat and its length `d`. It sets `prop`, then sends the id to a per-treat
 * function that writes face, body and particle fields onto the pose. `drawTreat` later reads
 * `treatNear`, `treatCount`, `prop`, `flame` and `clock` from that pose to place and animate the
 * matching prop. So a frame's pose must be built before that frame's prop is drawn. Both
 * dispatchers send unknown ids to the gift, so their id lists must stay in step.
 */

/** Treats the pet is given: the pose each one drives and how each one is drawn. */

private val crust = hex(0xE9A97A)
/**
 * Used only for the surface of the drink in `drawCocoa`; `crust` is used only by the pizza.
 */
private val cocoaBrown = hex(0x8A5A3B)

fun PetPose.treat(id: String, e: Double, d: Double) {
    // `prop` is set before dispatch and no branch overwrites it. It closes 0.3 before `d`, so
    // every prop fades out while the treat is still running.
    prop = Motion.window(e, 0.0, d - 0.3, 0.35)
    // Any id not listed here, including an empty one, gets the gift pose.
    when (id) {
        "pizza" -> pizza(e, d)
        "milk" -> milk(e, d)
        "cocoa" -> cocoa(e, d)
        "bath" -> bath(e, d)
        "blanket" -> blanket(e, d)
        "cake" -> cake(e, d)
        else -> gift(e, d)
    }
}

private fun PetPose.pizza(e: Double, d: Double) {
    treatNear = Motion.window(e, 0.4, 2.8, 0.35)
    // Counts the bite times already reached, whatever their order. `drawPizza` cuts one notch per
    // counted bite.
    treatCount = PetTreats.pizzaBites.count { e >= it }
    // Later assignments in this function override earlier ones. The final celebration therefore
    // wins over the chewing faces.
    if (e > 0.35) eyes = Eyes.HAPPY
    for (b in PetTreats.pizzaBites) {
        // Before each bite the mouth opens by 0.4 + 0.6·chew. For example, chew 0.5 gives
        // Open(0.7), and a full chew gives Open(1.0).
        val chew = Motion.window(e, b - 0.32, b + 0.04, 0.1)
        if (chew > 0.01) mouth = Mouth.Open(0.4 + chew * 0.6)
        if (Motion.window(e, b + 0.05, b + 0.55, 0.05) > 0.01)
            // After the bite the mouth chomps, its opening swinging between 0.12 and 0.30 as
            // |sin(18e)| varies.
            mouth = Mouth.Open(0.12 + abs(sin(18.0 * e)) * 0.18)
        // `stretch` is added to rather than set, so the squash from every bite sums with whatever
        // the pose already held. The ramp holds each bite's term at zero until that bite's time.
        stretch += Motion.ring(e, b, -0.07, 5.0, 6.0) * Motion.ramp(e, b, b + 0.03)
    }
    // Blush rises to 0.5 between e = 1.0 and 1.6 and falls to zero between d − 0.6 and d − 0.2.
    // This fall ends before `prop` finishes closing.
    blush = 0.5 * Motion.ramp(e, 1.0, 1.6) * (1 - Motion.ramp(e, d - 0.6, d - 0.2))
    if (Motion.window(e, 3.0, d - 0.2, 0.15) > 0.01) {
        eyes = Eyes.SPARKLE
        mouth = Mouth.GRIN
    }
    // The whole emitter list is replaced on each call, not appended to.
    emitters = listOf(
        Emitter(ParticleShape.HEART, 5, 120.0, 110.0, 3.0, 0.07, 1.2, 30.0..70.0, -140.0..-40.0, -20.0, 0.8),
        Emitter(ParticleShape.SPARKLE, 4, 150.0, 150.0, 1.0, 0.7, 0.7, 30.0..60.0, -170.0..-90.0, size = 0.9, colors = Inks.gold),
    )
}

private fun PetPose.milk(e: Double, d: Double) {
    treatNear = Motion.window(e, 0.45, 2.75, 0.35)
    treatCount = PetTreats.milkSips.count { e >= it }
    if (e > 0.4) eyes = Eyes.HAPPY
    // Pouts whenever the carton is more than 0.3 of the way to the mouth. The closing beat after
    // 2.9 replaces this with a grin.
    if (treatNear > 0.3) mouth = Mouth.POUT
    for (s in PetTreats.milkSips)
        // Each sip adds its own widening term, gated by a ramp so it starts at that sip's time.
        wide += Motion.ring(e, s, 0.05, 4.0, 8.0) * Motion.ramp(e, s, s + 0.03)
    blush = 0.95 * Motion.ramp(e, 0.9, 1.9) * (1 - Motion.ramp(e, d - 0.6, d - 0.2))
    if (Motion.window(e, 2.9, d - 0.2, 0.15) > 0.01) {
        eyes = Eyes.HEARTS
        mouth = Mouth.GRIN
    }
    emitters = listOf(
        Emitter(ParticleShape.HEART, 6, 120.0, 110.0, 2.9, 0.08, 1.2, 30.0..70.0, -140.0..-40.0, -20.0, 0.8),
    )
}

private fun PetPose.cocoa(e: Double, d: Double) {
    treatCount = PetTreats.cocoaSips.count { e >= it }
    // The resting approach is capped at 0.4. Each sip's window can then raise it to a full lift
    // through the `max` below.
    treatNear = Motion.window(e, 0.5, 2.9, 0.35) * 0.4
    if (e > 0.4) eyes = Eyes.HAPPY
    for (s in PetTreats.cocoaSips) {
        val sip = Motion.window(e, s - 0.35, s + 0.3, 0.2)
        treatNear = max(treatNear, sip)
        if (sip > 0.3) mouth = Mouth.POUT
        // Tilt and lift build up over all sips, leaning the pet back by up to 3 and raising it by
        // up to 2 per sip.
        tilt -= 3.0 * sip
        lift += 2.0 * sip
    }
    // One warmth curve drives both blush and glow, so the two rise and fade together.
    val warm = Motion.ramp(e, 1.1, 2.9) * (1 - Motion.ramp(e, d - 0.6, d - 0.2))
    blush = 0.9 * warm
    glow = 0.55 * warm
    if (Motion.window(e, 2.9, d - 0.2, 0.15) > 0.01) {
        mouth = Mouth.SMILE
        stretch += Motion.window(e, 2.9, 3.4, 0.2) * 0.04
    }
    emitters = listOf(
        Emitter(ParticleShape.HEART, 4, 120.0, 104.0, 3.0, 0.1, 1.2, 25.0..55.0, -140.0..-40.0, -18.0, 0.7),
    )
}

private fun PetPose.bath(e: Double, d: Double) {
    // The scrubbing runs from 0.5 until 0.4 before the end. It scales every motion below, so the
    // pet is still before and after it.
    val scrub = Motion.window(e, 0.5, d - 0.4, 0.4)
    // Tilt and lift sway at 0.7 and 1.1 cycles per unit of `e`, so the two motions drift against
    // each other.
    tilt += 4.0 * sin(1.4 * PI * e) * scrub
    lift += 2.0 * sin(2.2 * PI * e) * scrub
    // Unlike the other treats, the eyes are always set here, falling back to NORMAL outside the
    // scrub.
    eyes = if (scrub > 0.05) Eyes.HAPPY else Eyes.NORMAL
    if (scrub > 0.05) mouth = Mouth.GRIN
    blush = 0.4 * scrub
    emitters = listOf(
        Emitter(ParticleShape.BUBBLE, 14, 120.0, 170.0, 0.6, 0.22, 1.6, 24.0..55.0, -125.0..-55.0, -14.0, 1.1, colors = listOf(pal(0xFFDFF0FF), Color.White)),
        Emitter(ParticleShape.SPARKLE, 5, 120.0, 120.0, d - 1.2, 0.12, 0.8, 30.0..70.0, -170.0..-10.0, size = 0.9, colors = Inks.gold),
    )
}

private fun PetPose.blanket(e: Double, d: Double) {
    // `drawBlanket` reads this as how far the blanket has slid up, complete by e = 0.9.
    treatNear = Motion.ramp(e, 0.15, 0.9)
    val wrap = Motion.window(e, 0.6, d - 0.3, 0.4)
    tilt += 2.5 * sin(PI * e) * wrap
    stretch += 0.015 * sin(1.6 * PI * e) * wrap
    // The eyes pass from normal to happy after 0.3, then close in sleep after 1.4.
    eyes = if (e > 1.4) Eyes.SLEEP else if (e > 0.3) Eyes.HAPPY else Eyes.NORMAL
    if (wrap > 0.05) mouth = Mouth.SMILE
    blush = 0.4 * wrap
    emitters = listOf(
        Emitter(ParticleShape.ZED, 4, 170.0, 84.0, 1.5, 0.55, 1.6, 14.0..26.0, -75.0..-45.0, -4.0, 0.9),
        Emitter(ParticleShape.HEART, 3, 120.0, 100.0, 1.0, 0.6, 1.3, 20.0..40.0, -120.0..-60.0, -10.0, 0.6),
    )
}

private fun PetPose.cake(e: Double, d: Double) {
    treatNear = Motion.ramp(e, 0.1, 0.7)
    // The flame is at full size until e = 2.0 and reaches zero by 2.15, which is inside the blow
    // window. `drawCake` skips it below 0.02.
    flame = 1.0 - Motion.ramp(e, 2.0, 2.15)
    eyes = if (e > 0.5) Eyes.SPARKLE else Eyes.NORMAL
    mouth = if (e > 0.7) Mouth.Open(0.2) else Mouth.NORMAL
    val inhale = Motion.window(e, 1.35, 2.0, 0.15)
    // The cheeks puff from 1.4 to 1.95 and deflate from 2.4 to 2.7, overlapping the blow.
    puff = Motion.ramp(e, 1.4, 1.95) * (1 - Motion.ramp(e, 2.4, 2.7))
    stretch += 0.08 * inhale
    val blow = Motion.window(e, 2.0, 2.55, 0.08)
    // The blow's squint and open mouth replace the faces set above. The celebration after 2.6
    // replaces them in turn.
    if (blow > 0.01) {
        eyes = Eyes.SQUINT
        mouth = Mouth.Open(0.55)
    }
    tilt += 5.0 * blow
    if (Motion.window(e, 2.6, d - 0.2, 0.15) > 0.01) {
        eyes = Eyes.HAPPY
        mouth = Mouth.GRIN
    }
    hop(e, 2.55, 0.45, 24.0, 0.15)
    emitters = listOf(
        // smoke after the blow
        Emitter(ParticleShape.PUFF, 3, 164.0, 146.0, 2.05, 0.12, 0.9, 10.0..22.0, -100.0..-80.0, -20.0, 0.5, colors = Inks.white),
        // confetti celebration
        Emitter(ParticleShape.CONFETTI, 26, 120.0, 50.0, delay = 2.1, life = 1.7, speed = 90.0..200.0, angle = -165.0..-15.0, gravity = 260.0, size = 1.0, spin = 300.0, colors = Inks.confetti),
        Emitter(ParticleShape.SPARKLE, 6, 120.0, 110.0, 2.3, 0.08, 0.8, 40.0..90.0, -170.0..-10.0, size = 1.0, colors = Inks.gold),
    )
}

private fun PetPose.gift(e: Double, d: Double) {
    // Drives the lid in `drawGift`, opening between 0.9 and 1.2. The face switches from surprise
    // to delight at 1.0.
    treatNear = Motion.ramp(e, 0.9, 1.2)
    eyes = if (e < 1.0) Eyes.WIDE else Eyes.SPARKLE
    mouth = if (e < 1.0) Mouth.Open(0.25) else Mouth.GRIN
    hop(e, 1.0, 0.4, 16.0, 0.12)
    emitters = listOf(
        Emitter(ParticleShape.SPARKLE, 8, 164.0, 168.0, 1.0, 0.05, 0.9, 50.0..120.0, -170.0..-10.0, size = 1.0, colors = Inks.gold),
        Emitter(ParticleShape.HEART, 5, 140.0, 120.0, 1.2, 0.08, 1.2, 30.0..70.0, -140.0..-40.0, -20.0, 0.8),
    )
}

/** Formats a coordinate for an SVG path string, independent of the default locale. */
private fun n(v: Double): String = String.format(Locale.ROOT, "%.4f", v)

/** Draws the treat for [id]; the bath draws on the pet layer, every other treat on the body layer. */
fun drawTreat(id: String, pose: PetPose, t: Double, pet: Ctx, body: Ctx) {
    // This list must mirror the one in `treat`. Only the bath and the timed props also take `t`.
    when (id) {
        "pizza" -> drawPizza(pose, body)
        "milk" -> drawMilk(pose, body)
        "cocoa" -> drawCocoa(pose, t, body)
        "bath" -> drawBath(pose, t, pet)
        "blanket" -> drawBlanket(pose, body)
        "cake" -> drawCake(pose, t, body)
        else -> drawGift(pose, body)
    }
}

/** Moves to (x, y) and rotates, fading in and growing from 0.6 to full size as [pop] rises. */
private fun placed(c: Ctx, x: Double, y: Double, rot: Double = 0.0, pop: Double): Ctx {
    // Size grows linearly and caps at pop 1. For example, pop 0 gives 0.6, pop 0.5 gives 0.8, and
    // pop 1 or more gives 1.0. Opacity is full once pop reaches 2/3.
    val size = 0.6 + 0.4 * min(1.0, pop)
    // Rotation and scale are applied after the move, so both act about the point (x, y).
    return c.opacity(min(1.0, pop * 1.5)).translate(x, y).rotate(rot).scale(size, size)
}

/** A treat with the would-be-bitten disks already gone. */
private fun Ctx.notched(bites: List<Path>): Ctx = bites.fold(this) { c, b -> c.clipOut(b) }

/** Inks the rim of each bite, clipped to the treat and cut by the bites taken after it. */
private fun Ctx.biteEdges(base: Path, bites: List<Path>, line: Double) {
    // The rim of bite i is clipped by every later bite, so a later bite erases an earlier rim
    // where they overlap. For three bites, bite 0's rim is cut by bites 1 and 2, and bite 2's rim
    // is drawn whole.
    bites.forEachIndexed { i, b ->
        notched(bites.drop(i + 1)).clip(base).stroke(b, ink(), line, StrokeCap.Round, StrokeJoin.Round)
    }
}

private fun drawPizza(pose: PetPose, body: Ctx) {
    val chew = pose.treatNear
    // As `chew` goes from 0 to 1, the slice moves from (170, 194) to (142, 168) and turns from −16
    // to −40 degrees.
    val ctx = placed(body, 170.0 - 28.0 * chew, 194.0 - 26.0 * chew, -16.0 - 24.0 * chew,
        pose.prop).scale(1.25, 1.25)
    // Bite i is centred at x = −2 + 13i, with y alternating between 6 and −6, at radius 11. Three
    // bites sit at x = −2, 11 and 24.
    val bites = (0 until pose.treatCount).map { i -> circle(-2.0 + i * 13.0, if (i % 2 == 0) 6.0 else -6.0, 11.0) }
    val wedge = SvgPath.path("M0 0 L44 -20 Q58 0 44 20 Z")
    // Fills and the outline are drawn through `c`, so the bites cut them. `biteEdges` runs on
    // `ctx` because it sets up its own clipping.
    val c = ctx.notched(bites)
    c.fill(wedge, pal(0xFFFFD23F))
    c.fill(SvgPath.path("M40 -19 Q58 0 40 19 L48 22 Q74 0 48 -22 Z"), crust) // crust
    for ((x, y, r) in listOf(Triple(20.0, -3.0, 5.5), Triple(32.0, 8.0, 5.0), Triple(30.0, -9.0, 4.0), Triple(16.0, 8.0, 3.5))) {
        c.fill(circle(x, y, r), pal(0xFFFF4D3D))
        c.stroke(circle(x, y, r), ink(), 1.8)
    }
    c.stroke(wedge, ink(), 3.5, StrokeCap.Round, StrokeJoin.Round)
    c.stroke(SvgPath.path("M40 -19 Q58 0 40 19"), ink(), 3.5, StrokeCap.Round)
    ctx.biteEdges(wedge, bites, 3.5)
    // Two small curls are drawn above the slice while it is held near the mouth.
    if (chew > 0.3) ctx.opacity(0.7).shape("M20 -26 q-4 -6 0 -12 M32 -28 q-4 -6 0 -12", width = 2.5)
}

private fun drawMilk(pose: PetPose, body: Ctx) {
    val chew = pose.treatNear
    // The carton leans 4 degrees at rest and straightens as it reaches the mouth.
    val tilt = 4.0 * (1 - chew)
    val ctx = placed(body, 172.0 - 18.0 * chew, 200.0 + 6.0 * chew, tilt, pose.prop)
    val box = SvgPath.path("M-16 -34 L16 -34 L13 22 Q0 28 -13 22 Z")
    // The clip below starts at `level`, so the pink fill shows only beneath it. As `level` moves
    // from −28 to 4 over clock 0.9–2.6, the visible milk shrinks toward the bottom of the carton.
    val level = -28.0 + 32.0 * Motion.ramp(pose.clock, 0.9, 2.6)
    // The bent end of the straw sits at x = −48 at rest and −30 when near. `n` keeps a dot as the
    // decimal mark whatever the default locale.
    val straw = SvgPath.path("M5 14 L5 -42 L${n(-30.0 - 18.0 * (1 - chew))} -38")
    // Three strokes of one path build the straw: a wide ink outline, a white core, then a dashed
    // colour stripe over the core.
    ctx.stroke(straw, ink(), 9.0, StrokeCap.Round, StrokeJoin.Round)
    ctx.stroke(straw, Color.White, 5.0, StrokeCap.Round, StrokeJoin.Round)
    ctx.stroke(straw, pal(0xFFFF4D3D), 5.0, StrokeCap.Butt, StrokeJoin.Round, dash = floatArrayOf(4f, 6f))
    val c = ctx.clip(rect(-30.0, level, 60.0, 60.0))
    c.fill(box, pal(0xFFFF5FA2))
    c.fill(circle(2.0, 6.0, 3.0), Color.White.copy(alpha = 0.6f))
    // The outline and shine use the unclipped `ctx`, so the full carton stays visible as it
    // drains.
    ctx.shape(box, width = 4.0)
    ctx.shape("M-9 -26 L-7 12", width = 3.0, stroke = Color.White) // carton shine
    ctx.shape("M-13 ${n(level)} L13 ${n(level)}", width = 2.0) // milk line
}

private fun drawCocoa(pose: PetPose, t: Double, body: Ctx) {
    val sip = Motion.smooth(pose.treatNear)
    // The mug tips up to −40 degrees at full sip.
    val tilt = -40.0 * sip
    val ctx = placed(body, 176.0 - 20.0 * sip, 200.0 - 30.0 * sip, tilt, pose.prop).scale(1.1, 1.1)
    val mug = SvgPath.path("M-18 -20 L18 -20 L16 16 Q15 22 9 22 L-9 22 Q-15 22 -16 16 Z")
    ctx.shape("M17 -10 C30 -10 30 12 15 10", width = 9.0)
    ctx.shape("M17 -10 C30 -10 30 12 15 10", width = 3.5, stroke = pal(0xFFFF4D3D)) // handle
    ctx.shape(mug, fill = pal(0xFFFF4D3D), width = 4.0)
    ctx.shape("M-17 -4 L17 -4", width = 5.0, stroke = pal(0xFFFFFBEA)) // rim band
    ctx.shape("M-11 -12 L-10 12", width = 3.0, stroke = Color.White.copy(alpha = 0.7f)) // mug shine
    ctx.shape(ellipse(0.0, -20.0, 18.0, 4.5), fill = cocoaBrown, width = 3.5) // cocoa
    // The whipped top has full size with no sips taken, two-thirds after one, and is gone after
    // three. At whip 1 it is 11 units wide.
    val whip = (3 - min(3, pose.treatCount)) / 3.0 // head shrinks as he drinks
    if (whip > 0) {
        val w = 6.0 + whip * 5.0
        ctx.shape(roundedRect(-2.0 - w / 2, -25.0 - whip * 2.0, w, 4.0 + whip * 4.0, 2.5),
            fill = Color.White, width = 2.5)
    }
    for ((i, x) in listOf(-6.0, 7.0).withIndex()) {
        // Each curl loops once per 1/0.7 units of `t`, the second half a cycle behind. sin(πp)
        // fades a curl in and out as it rises 14 units, and (1 − sip) hides the curls while
        // drinking.
        val p = (0.7 * t + i * 0.5) % 1.0
        ctx.opacity(ctx.alpha * 0.6 * sin(PI * p) * (1 - sip))
            .translate(x, -30.0 - 14.0 * p)
            .shape("M0 6 Q-5 1 0 -4 Q5 -9 0 -14", width = 2.5)
    }
}

private fun drawBath(pose: PetPose, t: Double, pet: Ctx) {
    // The whole scene rises from 60 units below as `prop` goes from 0 to 1. It is drawn on the pet
    // layer rather than the body layer.
    val ctx = pet.translate(0.0, (1 - Motion.smooth(pose.prop)) * 60.0)
        .opacity(min(1.0, pose.prop * 1.5))
    // One bob drives the bubble cloud and the small bubble, so they move together.
    val bob = sin(2.0 * t)
    for ((cx, cy, r) in listOf(Triple(104.0, 72.0, 11.0), Triple(122.0, 62.0, 13.0),
        Triple(138.0, 74.0, 10.0), Triple(114.0, 78.0, 8.0))) { // bubble cloud
        ctx.shape(circle(cx, cy + bob * 0.8, r), fill = Color.White, width = 3.0)
    }
    ctx.shape(circle(118.0, 56.0 + bob, 3.0), fill = pal(0xFFDFF0FF), width = 1.5)
    ctx.shape("M26 182 L214 182 L206 204 Q200 220 178 220 L62 220 Q40 220 34 204 Z",
        fill = pal(0xFFDFF0FF), width = 5.0) // tub
    ctx.shape("M22 180 Q120 192 218 180", width = 5.0, stroke = pal(0xFF2F4BFF)) // rim
    ctx.shape("M50 196 Q60 210 78 212", width = 3.0, stroke = Color.White) // tub shine
    for ((cx, cy, r) in listOf(Triple(40.0, 178.0, 10.0), Triple(58.0, 172.0, 13.0),
        Triple(82.0, 176.0, 9.0), Triple(150.0, 174.0, 12.0), Triple(172.0, 170.0, 10.0),
        Triple(196.0, 176.0, 12.0), Triple(214.0, 180.0, 8.0))) {
        // Each sud's phase is offset by its x, so the suds do not rise and fall in unison.
        ctx.shape(circle(cx, cy + sin(1.6 * t + cx) * 1.2, r), fill = Color.White, width = 3.0) // suds
    }
    // The duck bobs 3 units and rocks up to 5 degrees, at unrelated rates.
    val duck = ctx.translate(182.0, 166.0 + sin(2.4 * t) * 3.0).rotate(sin(1.9 * t) * 5.0)
    duck.shape("M-18 4 Q-18 -8 -4 -8 Q8 -8 14 -2 Q22 -6 26 -10 Q24 4 16 10 Q0 16 -14 12 Z",
        fill = pal(0xFFFFD23F), width = 3.0)
    duck.shape(circle(-10.0, -12.0, 9.0), fill = pal(0xFFFFD23F), width = 3.0)
    duck.shape("M-18 -12 L-27 -9 L-18 -6 Z", fill = pal(0xFF3DDC97), width = 2.5) // beak
    duck.fill(circle(-12.0, -14.0, 1.8), ink())
    duck.shape("M-4 0 Q4 -4 10 2", width = 2.5) // duck smile
}

private fun drawBlanket(pose: PetPose, body: Ctx) {
    val slide = pose.treatNear
    // The blanket rises from 70 units below as it slides in, and is fully opaque once `prop`
    // reaches 0.625.
    val ctx = body.opacity(min(1.0, pose.prop * 1.6)).translate(0.0, (1 - slide) * 70.0)
    val blanket = "M32 192 Q34 146 70 142 Q94 142 104 168 Q120 182 136 168 Q146 142 170 142 Q206 146 208 192 L210 220 L30 220 Z"
    ctx.shape(blanket, fill = pal(0xFFC8D2FF), width = 5.0)
    // Stripes and fringe are drawn through a clip to the blanket's outline.
    val c = ctx.clip(SvgPath.path(blanket))
    for (y in listOf(196.0, 208.0)) // stripes
        c.shape("M20 ${n(y)} Q120 ${n(y - 14.0)} 220 ${n(y)}",
            width = 3.0, stroke = pal(0xFFFF5FA2))
    // Ticks are placed at x = 44, 60, …, 188, ten in all, because the next step, 204, passes 196.
    var x = 44.0
    while (x <= 196.0) { // fringe
        c.shape("M${n(x)} 220 l0 6", width = 2.0)
        x += 16.0
    }
    ctx.shape("M120 196 c-6 -6 -14 2 0 12 c14 -10 6 -18 0 -12 Z",
        fill = pal(0xFFFF5FA2), width = 2.5) // heart
    ctx.shape("M70 142 Q82 156 78 168", width = 3.5) // fold shadows
    ctx.shape("M170 142 Q158 156 162 168", width = 3.5)
}

private fun drawCake(pose: PetPose, t: Double, body: Ctx) {
    val wheel = pose.treatNear
    // The cake rolls in from x = 208 to 168 as `wheel` goes from 0 to 1.
    val x = 168.0 + 40.0 * (1 - wheel)
    // `pop` is kept at 0.01 or more, so `placed` never scales the cake below about 0.604.
    val ctx = placed(body, x, 202.0, pop = max(wheel, 0.01))
        .opacity(min(1.0, pose.prop * 1.5))
        .scale(1.3, 1.3)
    ctx.shape(ellipse(0.0, 12.0, 38.0, 8.0), fill = Color.White, width = 3.5)
    ctx.shape("M-30 12 L-30 -10 Q-30 -14 -26 -14 L26 -14 Q30 -14 30 -10 L30 12 Q0 22 -30 12 Z",
        fill = pal(0xFFFFE4CF), width = 4.0) // bottom tier
    ctx.shape("M-30 -2 Q-15 6 0 -2 Q15 6 30 -2", width = 3.0, stroke = pal(0xFFFF5FA2)) // drip
    ctx.shape("M-22 -14 L-22 -28 Q-22 -32 -18 -32 L18 -32 Q22 -32 22 -28 L22 -14 Z",
        fill = pal(0xFFFFE3EE), width = 4.0) // top tier
    ctx.shape("M-24 -28 Q-14 -20 -8 -28 Q0 -18 8 -28 Q16 -20 24 -28 Q18 -38 0 -38 Q-18 -38 -24 -28 Z",
        fill = Color.White, width = 3.5) // frosting
    for (cx in listOf(-14.0, 0.0, 14.0)) ctx.fill(circle(cx, -34.0, 2.6), pal(0xFFFF4D3D)) // sprinkles
    ctx.shape(roundedRect(-3.0, -58.0, 6.0, 20.0, 2.0), fill = pal(0xFF2F4BFF), width = 3.0) // candle
    ctx.shape("M-3 -52 L3 -48 M-3 -45 L3 -41", width = 2.0, stroke = Color.White) // swirl
    // The flame is scaled by `pose.flame`, so it shrinks to nothing as that falls. Its width and
    // height flicker by 10% and 15% at different rates, and it sways up to 6 degrees.
    if (pose.flame > 0.02) {
        // flame, flickering as it shrinks
        var c = ctx.translate(0.0, -58.0)
            .scale(pose.flame * (1 + 0.1 * sin(20.0 * t)), pose.flame * (1 + 0.15 * sin(14.0 * t)))
            .rotate(sin(9.0 * t) * 6.0)
        c.shape("M0 -16 C8 -8 8 -1 0 0 C-8 -1 -8 -8 0 -16 Z", fill = pal(0xFFFFD23F), width = 3.0)
        c.shape("M0 -8 C3 -5 3 -2 0 -1 C-3 -2 -3 -5 0 -8 Z", fill = pal(0xFFFF4D3D))
    }
}

private fun drawGift(pose: PetPose, body: Ctx) {
    val open = pose.treatNear
    // The box is drawn first so the lid, drawn after it, overlaps its top.
    val ctx = placed(body, 166.0, 196.0, pop = pose.prop)
    ctx.shape("M-24 -10 L24 -10 L21 24 L-21 24 Z", fill = pal(0xFF2F4BFF), width = 4.0)
    ctx.shape("M-4 -10 L4 -10 L3 24 L-3 24 Z", fill = pal(0xFFFFD23F), width = 2.5) // ribbon
    // When fully open, the lid moves 28 right and 22 up and turns 24 degrees. The band and bow are
    // drawn through `lid`, so they move with it.
    val lid = ctx.translate(28.0 * open, -22.0 * open).rotate(24.0 * open)
    lid.shape("M-27 -20 L27 -20 L27 -10 L-27 -10 Z", fill = pal(0xFF2F4BFF), width = 4.0)
    lid.shape("M-4 -20 L4 -20 L4 -10 L-4 -10 Z", fill = pal(0xFFFFD23F), width = 2.5)
    lid.shape("M0 -20 C-18 -40 -26 -24 -4 -20 Z", fill = pal(0xFFFFD23F), width = 3.0) // bow
    lid.shape("M0 -20 C18 -40 26 -24 4 -20 Z", fill = pal(0xFFFFD23F), width = 3.0)
}
