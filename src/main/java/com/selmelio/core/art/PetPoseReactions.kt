/*
 * Turns a gesture, its intensity tier, the elapsed time and the reaction length into a pose by
 * writing onto the PetPose receiver. It writes body offsets such as tilt, stretch, wide, lift and
 * shiftX, face choices, prop placement, and particle emitters and orbits. play sends each
 * GestureKind to one private reaction. recover, tickle, proud, hold, boing, hugRelease and dizzy
 * are further public entry points that work the same way. Timings are fixed seconds on the elapsed
 * value, built from Motion helpers multiplied together. Fields written with += build on whatever
 * the pose already holds, fields assigned with = replace it, and within a function later eyes and
 * mouth assignments win over earlier ones.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Reaction blends: every gesture plays its own pose, scaled by its [Intensity] tier from MILD,
 * the gentle reference version, up to FINALE.
 */
fun PetPose.play(kind: GestureKind, level: Intensity, e: Double, d: Double, spot: Spot?) {
    // Only POKE and SMOOCH receive the touch spot, and PAT gets neither the length nor the spot.
    // WAVE passes its arguments to hiii in a different order, with the level last.
    when (kind) {
        GestureKind.POKE -> poke(level, e, d, spot)
        GestureKind.SMOOCH -> smooch(level, e, d, spot)
        GestureKind.FLOWERS -> flowers(level, e, d)
        GestureKind.PAT -> pat(level, e)
        GestureKind.SQUEEZE -> squeeze(level, e, d)
        GestureKind.MORNING -> morning(level, e, d)
        GestureKind.NOTE -> note(level, e, d)
        GestureKind.BALLOON -> balloon(level, e, d)
        GestureKind.WAVE -> hiii(e, d, level)
        GestureKind.NIGHT -> night(level, e, d)
        GestureKind.HIGHFIVE -> highfive(level, e, d)
    }
}

/**
 * Works in two layers: first the kicks and prop motion shared by every tier, then one
 * tier-specific branch that sets the face, extra motion and emitters.
 */
private fun PetPose.poke(level: Intensity, t: Double, d: Double, spot: Spot?) {
    // Orient the hit where the finger lands: the spot's side flips the kick, its height sets the lean.
    val face = spot?.side ?: 1.0
    val faceX = spot?.designX ?: 196.0
    val faceY = spot?.designY ?: 154.0
    // lean is 1.0 at the reference height 154 and grows by one for every 70 units higher. A spot
    // at y=84 gives 2.0, clamped to 1.8; y=224 gives 0.0; very low spots stop at -0.8.
    val lean = spot?.let { (1.0 + (154.0 - faceY) / 70.0).coerceIn(-0.8, 1.8) } ?: 1.0
    // Hit counts per tier are 1, 2, 3, 3, each taking 0.20 s, so a three-hit poke spans 0.6 s and
    // the prop stays until 0.9 s. This array and the other four-entry arrays in these reactions
    // are indexed by ordinal, so they rely on exactly the tiers MILD, RISING, WILD, FINALE in that
    // order.
    val hits = intArrayOf(1, 2, 3, 3)[level.ordinal]
    val span = hits * 0.20
    prop = Motion.window(t, 0.0, span + 0.30, 0.10)
    // The prop's x offset is 40 at t=0 and reaches 0 whenever pi*t/0.20 is an odd multiple of
    // pi/2, i.e. at 0.10, 0.30 and 0.50 s, which are exactly the kick times below. It returns to
    // 40 once t passes span, because the sine of a whole multiple of pi is zero.
    propShiftX = 40.0 * (1.0 - kotlin.math.abs(sin(PI * minOf(t, span) / 0.20)))
    repeat(hits) { i ->
        val off = 0.10 + i * 0.20
        // Depth only varies by tier: a single MILD hit kicks hardest (-34), while repeated hits
        // kick shallower. Multiplying by face mirrors the kick for left-side spots.
        val depth = doubleArrayOf(-34.0, -18.0, -12.0, -12.0)[level.ordinal]
        kick(t, off, depth * face, lean)
    }
    when (level) {
        // Tap: one flinch + rubber recovery.
        Intensity.MILD -> {
            // The flinch value is only used as a gate: anything above 0.01 switches to a squint
            // and a small open mouth.
            val flinch = Motion.window(t, 0.10, 0.8)
            eyes = if (flinch > 0.01) Eyes.SQUINT else Eyes.NORMAL
            mouth = if (flinch > 0.01) Mouth.Open(0.35) else Mouth.NORMAL
            earJiggle = Motion.ring(t, 0.10, 14.0, 6.0, 4.0, true)
            // One alarm "!" — spot-anchored at the struck ear.
            val bx = if (spot == null) 160.0 else (faceX - 36.0 * face).coerceIn(20.0, 220.0)
            val by = if (spot == null) 50.0 else (faceY - 100.0).coerceAtLeast(30.0)
            // The sweat bead starts at x = 120 - 50*face, which is 70 for a right-side hit and 170
            // for a left one. Its angle range is picked by the sign of face.
            emitters = listOf(
                Emitter(ParticleShape.BANG, 1, bx, by, 0.10, life = 0.9, size = 1.1, colors = Inks.alarm),
                // A bead of sweat at the flinched cheek.
                Emitter(ParticleShape.SWEAT, 3, 120.0 - 50.0 * face, 100.0, 0.12, life = 0.7,
                    speed = 70.0..110.0, angle = if (face > 0.0) -165.0..-115.0 else -65.0..-15.0,
                    gravity = 300.0, colors = Inks.water),
            )
        }
        // Crescendo: cheek puffs up, anger marks grow — it's becoming a whole thing.
        Intensity.RISING -> {
            // grow drives the angry face, the cheek puff and, above 0.30, the vein. Eyes and mouth
            // change only once grow passes 0.01, so the very start and end keep whatever face was
            // already set.
            val grow = Motion.window(t, 0.20, d - 0.25, 0.15)
            if (grow > 0.01) { eyes = Eyes.ANGRY; mouth = Mouth.GRITTED }
            puff = grow; vein = grow > 0.30
            shake(t, 1.6, 30.0, grow)
            // Two small hops at 0.75 s and 1.15 s punctuate the rising anger.
            hop(t, 0.75, 0.22, 9.0, 0.12)
            hop(t, 1.15, 0.22, 9.0, 0.12)
            emitters = listOf(
                Emitter(ParticleShape.PUFF, 4, 62.0, 92.0, 0.35, 0.28, 0.8, 40.0..70.0, -150.0..-110.0,
                    -30.0, 1.4, colors = Inks.white),
                Emitter(ParticleShape.PUFF, 4, 178.0, 92.0, 0.35, 0.28, 0.8, 40.0..70.0, -70.0..-30.0,
                    -30.0, 1.4, colors = Inks.white),
            )
        }
        // Chain hits: spinning, seeing stars.
        Intensity.WILD -> dizzy(t, d, 16.0)
        // Pummeled: a double spin off a big hop, knocked flat with flailing feet, then back up.
        Intensity.FINALE -> {
            // Two full turns, 720 degrees, over 0.20–1.0 s, while the 50-unit hop starting at 0.20
            // carries the body.
            spin = 2.0 * 360 * Motion.ramp(t, 0.20, 1.0)
            hop(t, 0.20, 0.75, 50.0)
            // offstage multiplies a rise across 1.0–1.2 s by a fall across 2.85–3.15 s. It scales
            // lying flat, the tilt wobble, the flailing feet at six cycles per second and the
            // jitter lift, so all of them come and go together.
            val offstage = Motion.ramp(t, 1.0, 1.2) * (1.0 - Motion.ramp(t, 2.85, 3.15))
            lie(offstage); tilt += Motion.ring(t, 1.2, -10.0, 2.5, 6.0) * offstage
            feetSwing = 38.0 * sin(12.0 * PI * t) * offstage
            lift += 3.0 * abs(sin(10.0 * PI * t)) * offstage
            val rubber = Motion.window(t, 0.15, d - 0.20, 0.15)
            eyes = if (rubber > 0.01) Eyes.SQUINT else Eyes.NORMAL
            // The wide-open mouth wins while the pet is mostly flat (offstage above 0.5);
            // otherwise the mouth is gritted while the rubber window is active.
            mouth = if (offstage > 0.5) Mouth.Open(1.0) else if (rubber > 0.01) Mouth.GRITTED else Mouth.NORMAL
            puff = rubber
            // The bubble window of 1.15–2.90 s sits inside the lying-flat period.
            bubble = Motion.window(t, 1.15, 2.90, 0.20)
            emitters = listOf(
                Emitter(ParticleShape.BANG, 3, 168.0, 40.0, 1.10, 0.25, 1.0, size = 1.1, colors = Inks.alarm),
                Emitter(ParticleShape.PUFF, 6, 70.0, 100.0, 0.50, 0.35, 0.8, 40.0..70.0, -150.0..-110.0, -30.0, colors = Inks.white),
                Emitter(ParticleShape.PUFF, 6, 170.0, 100.0, 0.50, 0.35, 0.8, 40.0..70.0, -70.0..-30.0, -30.0, colors = Inks.white),
            )
        }
    }
}

/** Dizzy: twin pendulum sway, spiral eyes, orbiting stars. */
fun PetPose.dizzy(e: Double, d: Double, sway: Double) {
    // a is the single envelope for the sway, the spiral face and the orbit strength, starting at
    // 0.15 s and ending 0.30 s before d.
    val a = Motion.window(e, 0.15, d - 0.30, 0.30)
    // Tilt swings at 0.8 cycles per second with sway as its peak in degrees. shiftX follows at 0.8
    // times that amplitude, 0.6 rad behind, and stretch pulses at twice the frequency.
    tilt += sin(1.6 * PI * e) * sway * a
    shiftX += 0.8 * sway * sin(1.6 * PI * e - 0.6) * a
    stretch += sin(3.2 * PI * e) * 0.04 * a
    if (a > 0.02) { eyes = Eyes.SPIRAL; mouth = Mouth.WAVY }
    // The orbit receives a as an argument, so the stars scale with the same envelope as the sway.
    orbits = listOf(Orbit(ParticleShape.STAR, 5, 120.0, 74.0, 62.0, 14.0, 1.1, a, 1.3, Inks.gold))
    emitters = listOf(Emitter(ParticleShape.SWEAT, 2, 180.0, 96.0, 0.50, 0.70, 0.7, 40.0..70.0,
        -50.0..-20.0, 300.0, colors = Inks.water))
}

// Smooch: wobble on contact, blush, heart eyes, then a tier-scaled squish and heart bursts.
private fun PetPose.smooch(level: Intensity, t: Double, d: Double, spot: Spot?) {
    // The kiss point defaults to 150,140 when there is no spot.
    val faceX = spot?.designX ?: 150.0
    val faceY = spot?.designY ?: 140.0
    val tier = level.ordinal
    prop = Motion.window(t, 0.0, d - 0.30, 0.30)
    // The contact wobble is gated by a ramp over 0.25–0.32 s, so it starts at the kiss rather than
    // at t=0.
    tilt += Motion.ring(t, 0.25, 8.0, 2.0, 4.0) * Motion.ramp(t, 0.25, 0.32)
    jelly(t, 0.25, 0.2)
    blush = Motion.window(t, 0.25, d - 0.20, 0.45)
    if (Motion.window(t, 0.40, d - 0.35, 0.15) > 0.01) eyes = Eyes.HEARTS
    mouth = Mouth.GRIN
    // Kiss wobble.
    val smoochWave = Motion.window(t, 0.80, d - 0.30, 0.40)
    // Sway amplitude is 6 degrees for MILD and 10 for RISING, but drops to 3 for WILD and FINALE,
    // where the compression below carries the motion.
    tilt += (if (level >= Intensity.WILD) 3.0 else 6.0 + 4.0 * tier) * sin(4.4 * PI * t) * smoochWave
    wide += sin(6.0 * PI * t) * 0.06 * smoochWave
    // Escalating compression: WILD dents, FINALE folds like a concertina.
    stretch -= doubleArrayOf(0.05, 0.08, 0.25, 0.42)[tier] * smoochWave
    wide += doubleArrayOf(0.0, 0.0, 0.25, 0.50)[tier] * smoochWave
    // Circling heart halo from RISING up.
    if (level >= Intensity.RISING) {
        // Four orbiting hearts for RISING and six for WILD and FINALE, with smoochWave passed as
        // an argument.
        orbits = listOf(Orbit(ParticleShape.HEART, if (level == Intensity.RISING) 4 else 6,
            120.0, 80.0, 78.0, 18.0, 1.6, smoochWave, 0.8))
    }
    // The third emitter has count 0 for MILD and RISING, so it adds nothing there; WILD fires 10
    // and FINALE 16 hearts from 0.90 s. The face hearts sit 6 left of and 18 above the spot, or at
    // 130,120 without one.
    emitters = listOf(
        // Puckered lips popping off at the kissed spot.
        Emitter(ParticleShape.LIPS, 5, faceX, faceY, 0.25, life = 1.1, speed = 50.0..120.0, angle = -140.0..-30.0,
            gravity = -20.0, size = 0.8, spin = 120.0, colors = Inks.alarm),
        // Hearts hovering at the face.
        Emitter(ParticleShape.HEART, 8, if (spot == null) 130.0 else faceX - 6.0, if (spot == null) 120.0 else faceY - 18.0,
            0.28, life = 1.3, speed = 60.0..130.0, angle = -150.0..-30.0, gravity = -25.0, size = 0.8, spin = 60.0),
        // From WILD up, a long burst of hearts raining up and around.
        Emitter(ParticleShape.HEART, intArrayOf(0, 0, 10, 16)[tier], 120.0, 120.0, 0.90, 0.09,
            1.3, 50.0..110.0, -160.0..-20.0, -20.0, 0.9, 50.0),
    )
}

// A tight little bouquet: offer → guarded sniffs → one bloomburst per flower → delight.
private fun PetPose.flowers(level: Intensity, t: Double, d: Double) {
    prop = Motion.window(t, 0.0, d - 0.25, 0.30)              // presented the whole time
    // Bloom times per tier. Each entry gets its own wind-up, recoil and petal burst, and later
    // blooms overwrite earlier eye and mouth choices because the loop runs in order.
    val blooms = when (level) {
        Intensity.MILD -> listOf(1.45)
        Intensity.RISING -> listOf(1.20, 1.95)
        Intensity.WILD -> listOf(1.10, 1.60, 2.10, 2.60)
        Intensity.FINALE -> listOf(1.00, 1.40, 1.80, 2.20, 2.60, 3.00)
    }
    var presented = Motion.window(t, 0.30, blooms[0] - 0.40)
    // Guarded sniffs before the first bloom.
    for (sniff in if (level == Intensity.MILD) listOf(0.40, 0.65, 0.90) else listOf(0.40, 0.65)) {
        stretch += Motion.ring(t, sniff, 0.07, 5.0, 14.0, true)
        lift += Motion.window(t, sniff, sniff + 0.20, 0.08) * 3.0
    }
    val bursts = ArrayList<Emitter>()
    for (a in blooms) {
        val near = a - 0.05
        // windUp rises from a-0.40 to a-0.05 and then drops to zero within the last 0.05 s. For
        // a=1.45 the body stretches and leans back over 1.05–1.40 and snaps at 1.45.
        val windUp = Motion.ramp(t, a - 0.40, near) * (1.0 - Motion.ramp(t, near, a))
        stretch += 0.22 * windUp
        tilt -= 9.0 * windUp
        val bloom = Motion.window(t, a, a + 0.45, 0.08)
        // The anticipation face shows only while the bloom has not yet taken over; the bloom face
        // on the next line replaces it.
        if (windUp > 0.2 && bloom < 0.1) { eyes = Eyes.SQUINT; mouth = Mouth.Open(0.5) }
        if (bloom > 0.01) { eyes = Eyes.SQUINT; mouth = Mouth.Open(0.9) }
        // The recoil ring is gated by a 0.03 s ramp after a, so the negative stretch starts at the
        // bloom rather than before it.
        stretch += Motion.ring(t, a, -0.30, 3.0, 7.0) * Motion.ramp(t, a, a + 0.03)
        tilt += Motion.ring(t, a, 13.0, 2.5, 6.0)
        shiftX += Motion.ring(t, a, -14.0, 2.0, 6.0) * Motion.ramp(t, a, a + 0.05)
        // One bloomburst of petals per flower, sized to the count so the pile stays tidy.
        val burstsPer = if (level == Intensity.MILD) 18 else 36 / blooms.size
        bursts += Emitter(ParticleShape.PETAL, burstsPer, 186.0, 160.0, a, life = 1.4, speed = 80.0..240.0,
            gravity = 140.0, size = 1.0, spin = 300.0, colors = Inks.petals)
        if (t >= a) presented = 0.0  // the flower vanishes in the burst
    }
    val last = blooms.lastOrNull()
    if (last != null) {
        // The cheer starts 0.5 s after the last bloom, e.g. 2.10 s for MILD... wait, 1.95+0.50 =
        // 2.45 s for RISING and 3.50 s for FINALE, with five gold sparkles at the same moment.
        val cheer = last + 0.50
        if (Motion.window(t, cheer, d - 0.15, 0.15) > 0.01) { eyes = Eyes.SPARKLE; mouth = Mouth.GRIN }
        bursts += Emitter(ParticleShape.SPARKLE, 5, 120.0, 100.0, cheer, 0.08, 0.8, 60.0..110.0, -170.0..-10.0,
            size = 1.0, colors = Inks.gold)
    }
    if (presented > 0.01 && eyes == Eyes.NORMAL) eyes = Eyes.HAPPY
    emitters = bursts
}

// Head pats: squished under each stroke, ears flat, blush; WILD and up hop off with a star burst.
private fun PetPose.pat(level: Intensity, t: Double) {
    val tier = level.ordinal
    val strokes = intArrayOf(3, 4, 5, 6)[tier]
    val pace = doubleArrayOf(0.40, 0.34, 0.30, 0.28)[tier]
    // head is when the last stroke ends. 0.25 + strokes × pace gives 1.45, 1.61, 1.75 and 1.93 s
    // for the four tiers.
    val head = 0.25 + strokes * pace
    val touch = Motion.ramp(t, 0.25, 0.45) * (1.0 - Motion.ramp(t, head, head + 0.15))
    // Elapsed time since 0.25 is capped at strokes × pace, and sin² of (that / pace × pi) makes
    // one press per pace interval. At the cap the argument is a whole multiple of pi, so down
    // settles to zero after the last stroke.
    val down = sin(minOf(maxOf(t - 0.25, 0.0), strokes * pace) / pace * PI).pow(2.0) * touch
    // Each tier has a base flattening, and the bottom of each press adds up to 0.20 more.
    stretch -= doubleArrayOf(0.22, 0.34, 0.42, 0.48)[tier] * touch + down * 0.20
    wide += doubleArrayOf(0.10, 0.20, 0.35, 0.45)[tier] * touch
    earsFlat = touch
    blush = 0.60 * touch
    shake(t, 1.5, 14.0, touch)
    if (Motion.window(t, 0.25, head + 0.40, 0.15) > 0.01) { eyes = Eyes.HAPPY; mouth = Mouth.GRIN }
    // The prop drops in from above, rides the squished head, then lifts away after the last stroke.
    prop = Motion.window(t, 0.0, head + 0.20, 0.15)
    // propShiftY reads the full accumulated stretch, so it has to come after every stretch change
    // above. The prop moves 140 units per unit of stretch, starts 110 up and eases in over 0.20 s,
    // then leaves another 110 up over head..head+0.25.
    propShiftY = -140.0 * stretch -
        (1.0 - Motion.ramp(t, 0.0, 0.20)) * 110.0 - 110.0 * Motion.ramp(t, head, head + 0.25)
    val eupho = mutableListOf<Emitter>()
    if (level >= Intensity.WILD) {
        // Hop off the hand + a star burst.
        hop(t, head + 0.10, 0.55, 70.0, 0.30)
        if (level == Intensity.FINALE) hop(t, head + 0.85, 0.40, 40.0)
        eupho += Emitter(ParticleShape.STAR, 6, 120.0, 190.0, head + 0.10, life = 0.9, speed = 80.0..150.0,
            angle = -170.0..-10.0, gravity = 200.0, size = 0.9, spin = 200.0, colors = Inks.gold)
    }
    // Two heart streams, one on each side of the head. Each has as many hearts as strokes and
    // starts half a pace into the first stroke (0.45 s for MILD), and pace is also passed as the
    // following argument.
    eupho += Emitter(ParticleShape.HEART, strokes, 140.0, 90.0, 0.25 + pace * 0.5, pace, 1.0, 25.0..50.0, -120.0..-60.0, -10.0, 0.70)
    eupho += Emitter(ParticleShape.HEART, strokes, 100.0, 96.0, 0.25 + pace * 0.5, pace, 1.0, 25.0..50.0, -120.0..-60.0, -10.0, 0.55)
    emitters = eupho
}

// One crush: squeeze held a beat, then the release burst — a heart-shaped body from WILD up.
private fun PetPose.squeeze(level: Intensity, t: Double, d: Double) {
    // Release time per tier is (1 + 0.25 × ordinal) × 1.2 = 1.2, 1.5, 1.8 or 2.1 s. The hold,
    // puff, prop, heart body and heart bursts all key off it.
    val burst = (1.0 + level.ordinal * 0.25) * 1.2
    val tier = level.ordinal
    // The squeeze builds over 0.35 s and cuts off within 0.04 s at the release.
    val squeeze = Motion.ramp(t, 0.0, 0.35) * (1.0 - Motion.ramp(t, burst, burst + 0.04))
    // WILD and FINALE scale the squash by 0.55, giving 0.275 and 0.3025 instead of 0.50 and 0.55,
    // because those tiers also switch on the heart-shaped body.
    stretch -= doubleArrayOf(0.38, 0.45, 0.50, 0.55)[tier] * squeeze * (if (level >= Intensity.WILD) 0.55 else 1.0)
    stretch -= 0.04 * squeeze * abs(sin(6.0 * PI * t))
    wide += 0.12 * squeeze
    puff = Motion.window(t, 0.20, burst, 0.15)
    shake(t, 1.6, 22.0, squeeze)
    if (squeeze > 0.3) eyes = Eyes.SQUINT
    // The rebound ring is gated by the same 0.04 s ramp, so it only starts at the release.
    stretch += Motion.ring(t, burst, 0.30, 3.0, 5.0) * Motion.ramp(t, burst, burst + 0.04)
    if (Motion.window(t, burst + 0.10, d - 0.10, 0.10) > 0.01) { eyes = Eyes.HAPPY; mouth = Mouth.GRIN }
    prop = Motion.window(t, 0.0, burst + 0.10, 0.20)
    if (level >= Intensity.WILD) heartBody = Motion.window(t, 0.45, burst + 0.05, 0.20)
    // The two emitters mirror each other at x 52 and 188, with left- and right-facing angle
    // ranges. FINALE raises each one from 6 to 9 hearts.
    emitters = listOf(
        Emitter(ParticleShape.HEART, if (level == Intensity.FINALE) 9 else 6, 52.0, 150.0, burst, life = 1.1, speed = 90.0..180.0,
            angle = 140.0..220.0, gravity = -30.0, size = 1.0, spin = 80.0),
        Emitter(ParticleShape.HEART, if (level == Intensity.FINALE) 9 else 6, 188.0, 150.0, burst, life = 1.1, speed = 90.0..180.0,
            angle = -40.0..40.0, gravity = -30.0, size = 1.0, spin = 80.0),
    )
}

// Waking up: yawn-stretch → bounces → grin, with stars and sparkles.
private fun PetPose.morning(level: Intensity, t: Double, d: Double) {
    val tier = level.ordinal
    prop = Motion.window(t, 0.0, d - 0.25, 0.30)
    // The yawn uses one window, 0.25–1.05 s, for stretch, lean, squint and mouth opening, so the
    // mouth opens as far as the yawn has progressed.
    stretch += 0.28 * Motion.window(t, 0.25, 1.05, 0.30)   // yawn stretch
    tilt -= 6.0 * Motion.window(t, 0.25, 1.05, 0.30)
    // Lids start at 0.6 and have cleared by 1.10 s.
    lids = Motion.window(t, 0.0, 1.10, 0.30) * 0.6
    if (Motion.window(t, 0.25, 1.05, 0.30) > 0.05) { eyes = Eyes.SQUINT; mouth = Mouth.Open(Motion.window(t, 0.25, 1.05, 0.30)) }
    // Bounce count/height scale with the tier.
    val pops = intArrayOf(2, 4, 6, 8)[tier]
    val popGap = doubleArrayOf(0.50, 0.36, 0.30, 0.26)[tier]
    // Bounce k starts at 1.20 + k × gap and lasts 0.85 × gap, so the hops never overlap. The last
    // one starts at 1.70, 2.28, 2.70 or 3.02 s for the four tiers, and hop height falls from 34 to
    // 20 as the count rises.
    repeat(pops) { hop(t, 1.20 + it * popGap, 0.85 * popGap, doubleArrayOf(34.0, 24.0, 22.0, 20.0)[tier], 0.15) }
    // MILD wakes with sparkle eyes, while the higher tiers wake with wide eyes.
    if (Motion.window(t, 1.15, d - 0.20, 0.15) > 0.01) { eyes = if (tier == 0) Eyes.SPARKLE else Eyes.WIDE; mouth = Mouth.GRIN }
    // Squeal-wiggle rides from RISING up.
    val giggle = doubleArrayOf(0.0, 2.5, 3.5, 5.0)[tier] * Motion.ramp(t, 1.10, 1.30)
    shake(t, giggle, 17.0)
    wide += giggle * 0.012 * sin(46.0 * PI * t)
    // A mutable list is used so that WILD and FINALE can append their puff emitter inside also.
    emitters = mutableListOf(
        Emitter(ParticleShape.STAR, 8, 40.0, 44.0, 1.20, life = 1.0, speed = 50.0..120.0, angle = -90.0..90.0,
            gravity = 40.0, colors = Inks.gold),
        Emitter(ParticleShape.SPARKLE, 6, 120.0, 90.0, 1.30, 0.10, 0.8, 30.0..70.0, -180.0..0.0, size = 0.9, colors = Inks.gold),
    ).also { list ->
        // From WILD up: a burst of white puffs at the open mouth.
        if (level >= Intensity.WILD) list += Emitter(ParticleShape.PUFF, 8, 120.0, 80.0, 1.20, 0.18,
            0.7, 30.0..60.0, -160.0..-20.0, -30.0, 0.8, colors = Inks.white)
    }
}

// Love note: it slides in, gets read with heart eyes and a blush; WILD and up swoon flat.
private fun PetPose.note(level: Intensity, t: Double, d: Double) {
    // tier is a Double so it can scale the reading tilt to 4, 7, 10 or 13 degrees.
    val tier = level.ordinal.toDouble()
    // The note leaves 0.90 s before the end and slides in from a 60-unit offset over the first
    // 0.35 s.
    prop = Motion.window(t, 0.0, d - 0.90, 0.30)
    propShiftY = 60.0 * (1.0 - Motion.ramp(t, 0.0, 0.35))               // slides into place
    if (Motion.window(t, 0.35, 1.05, 0.10) > 0.01) { eyes = Eyes.WIDE; mouth = Mouth.Open(0.2) }
    // The blush comes in over 1.0–1.4 s and leaves over the last half second.
    blush = Motion.ramp(t, 1.0, 1.4) * (1.0 - Motion.ramp(t, d - 0.5, d - 0.1))   // reading blush
    val read = Motion.window(t, 1.10, d - 0.30, 0.20)
    if (read > 0.01) { eyes = Eyes.HEARTS; mouth = Mouth.GRIN }
    // Floats up while reading; WILD and up stay down and swoon instead.
    val bounce = Motion.window(t, 1.20, d - 0.60, 0.40)
    // Below WILD the pet floats 22 units plus a 3-unit wobble. WILD and FINALE keep only the
    // wobble, because they lie down instead.
    lift += (if (level >= Intensity.WILD) 0.0 else 22.0) * bounce + sin(4.0 * t) * 3.0 * bounce
    stretch += bounce * 0.05
    tilt += (4.0 + 3.0 * tier) * sin(2.2 * PI * t) * read
    if (level >= Intensity.WILD) {
        // f rises over 1.40–1.65 s and falls over d-0.70 to d-0.30, so the swoon ends before the
        // reaction does. It drives lying flat, the tilt ring, the spiral face above 0.5, and the
        // heart orbit of 4 or 6.
        val f = Motion.ramp(t, 1.40, 1.65) * (1.0 - Motion.ramp(t, d - 0.70, d - 0.30))
        lie(f, -1.0)
        tilt += Motion.ring(t, 1.65, -8.0, 2.5, 6.0) * f
        if (f > 0.5) { eyes = Eyes.SPIRAL; mouth = Mouth.Open(0.3) }
        orbits = listOf(Orbit(ParticleShape.HEART, if (level == Intensity.FINALE) 6 else 4, 110.0, 90.0, 60.0, 14.0, 1.4, f, 0.7))
    }
    // The second heart wave has count 0 for MILD.
    emitters = listOf(
        // Hearts drifting up off the reading pet.
        Emitter(ParticleShape.HEART, 8, 120.0, 100.0, 1.20, 0.07, 1.4, 30.0..70.0, -130.0..-50.0, -20.0, 0.9),
        // From RISING up, a second wave of hearts.
        Emitter(ParticleShape.HEART, if (level >= Intensity.RISING) 8 else 0, 120.0, 100.0, 1.80,
            0.08, 1.3, 40.0..90.0, -150.0..-30.0, -20.0, 0.8),
    )
}

// Balloons: the pet floats up and bobs, then drops back with a plop; FINALE launches high and parachutes down.
private fun PetPose.balloon(level: Intensity, t: Double, d: Double) {
    // Balloon counts are 1, 2, 3, 3. FINALE shares WILD's rise of 76 but replaces the whole
    // motion.
    balloons = intArrayOf(1, 2, 3, 3)[level.ordinal]
    val finale = level == Intensity.FINALE
    val rise = doubleArrayOf(56.0, 66.0, 76.0, 76.0)[level.ordinal] * Motion.ramp(t, 0.25, 0.90)
    // fade goes from 1 to 0 over d-0.90 to d-0.40, bringing the float down in time for the landing
    // ring at d-0.40.
    val fade = 1.0 - Motion.ramp(t, d - 0.90, d - 0.40)
    prop = 1.0
    if (finale) {
        // Finale: launch to the apex, then the chute opens and the pet glides down.
        val glide = 1.0 - Motion.ramp(t, 2.4, 4.0)
        val deploy = Motion.ramp(t, 2.4, 2.55) * glide
        // lift is assigned, not added, so it replaces anything set earlier. Before 2.4 s it climbs
        // to 76 + 170 = 246. From 2.4 s it is multiplied by glide, which falls from 1 to 0 over
        // 2.4–4.0 s, the moment of the landing ring and the second puff.
        lift = (76.0 * Motion.ramp(t, 0.25, 0.9) + 170.0 * Motion.ramp(t, 1.0, 1.8).pow(2.0)) * (if (t < 2.4) 1.0 else glide)
        tilt += 8.0 * sin(4.0 * t) * deploy
        shiftX += 14.0 * sin(3.0 * t) * deploy
        stretch += Motion.ring(t, 4.0, -0.30, 3.0, 8.0)
        parachute = deploy
        // Once the chute opens, the balloons and the prop are dropped.
        if (deploy > 0.01) balloons = 0
        prop = if (t < 2.4) 1.0 else 0.0                   // prop during the launch only
    } else {
        lift = (rise + 6.0 * sin(3.2 * t) * Motion.ramp(t, 0.25, 0.90)) * fade
        tilt += 5.0 * sin(2.4 * t) * Motion.ramp(t, 0.25, 0.90) * fade
        shiftX += 10.0 * sin(1.9 * t) * Motion.ramp(t, 0.25, 0.90) * fade
        stretch += Motion.ramp(t, 0.25, 0.90) * 0.10 * fade + Motion.ring(t, d - 0.40, -0.30, 3.0, 8.0)  // land plop
    }
    // dangle reaches 1 at 30 units of lift; lift 15, for example, gives 0.5. The feet drop and
    // swing with it, and the sparkle face switches on once lift passes 3 units.
    val dangle = minOf(1.0, lift / 30.0)
    feetDrop = 12.0 * dangle
    feetSwing = 18.0 * sin(3.2 * PI * t) * dangle
    eyes = if (dangle > 0.1) Eyes.SPARKLE else Eyes.NORMAL
    mouth = if (dangle > 0.1) Mouth.GRIN else Mouth.NORMAL
    // The prop copies the final shiftX and the negated lift, so it has to be set after every
    // shiftX and lift change above.
    propShiftX = shiftX; propShiftY = -lift
    // The first puff marks take-off at 0.25 s. The second marks landing, at 4.0 s for FINALE and
    // at d-0.40 otherwise.
    emitters = listOf(
        Emitter(ParticleShape.PUFF, 4, 120.0, 206.0, 0.25, life = 0.6, speed = 40.0..90.0, angle = 30.0..150.0,
            gravity = -20.0, size = 1.2, colors = Inks.white),
        Emitter(ParticleShape.PUFF, 4, 120.0, 206.0, if (finale) 4.0 else d - 0.40, life = 0.6, speed = 40.0..90.0,
            angle = 30.0..150.0, gravity = -20.0, size = 1.2, colors = Inks.white),
    )
}

/** Hiii: hops in, then waves; WILD and up swoop side to side instead, FINALE adding spins. */
fun PetPose.hiii(e: Double, d: Double, level: Intensity) {
    val tier = level.ordinal
    prop = Motion.window(e, 0.0, d - 0.20, 0.25)
    // Hop counts are 2, 3, 2, 2 with heights 34, 40, 46, 52; each hop takes 0.40 s of a 0.45 s
    // slot.
    val hops = intArrayOf(2, 3, 2, 2)[tier]
    repeat(hops) { hop(e, 0.10 + it * 0.45, 0.40, 34.0 + tier * 6) }
    // The wave begins when the hops end: at 1.00 s for two hops and 1.45 s for three.
    val arch = Motion.window(e, 0.10 + hops * 0.45, d - 0.15, 0.20)
    armWave = 28.0 * arch   // raised arm, waving rides through the arch
    tilt += 6.0 * sin(3.2 * PI * e) * arch   // waggle to both sides
    eyes = Eyes.SPARKLE
    mouth = Mouth.Open(0.55)
    // WILD and up: swoop side to side instead of waving.
    if (level >= Intensity.WILD) {
        val flight = Motion.window(e, 0.20, d - 0.30, 0.30)
        // p completes one side-to-side cycle every 1/0.9 ≈ 1.11 s. Tilt runs a quarter cycle ahead
        // of the shift, and the body flattens most while crossing the centre, where |cos| is
        // largest.
        val p = 1.8 * PI * e
        shiftX += 78.0 * sin(p) * flight
        tilt += 14.0 * cos(p) * flight
        stretch -= 0.10 * abs(cos(p)) * flight
        // Two ramps add up to 720 degrees: one turn over 0.90–1.50 s and another over 1.80–2.40 s.
        if (level == Intensity.FINALE) spin = 1.0 * 360 * (Motion.ramp(e, 0.90, 1.50) + Motion.ramp(e, 1.80, 2.40))
        // Zeroing the arm after it was set above means the swoop tiers never show the wave; the
        // eyes and mouth set above stay.
        armWave = 0.0
    }
    // A sparkle burst, and from WILD up a gold star burst.
    emitters = listOf(
        Emitter(ParticleShape.SPARKLE, 8, 120.0, 110.0, 0.20, 0.10, 0.9, 60.0..130.0, -180.0..0.0, 40.0, colors = Inks.gold),
        Emitter(ParticleShape.STAR, if (level >= Intensity.WILD) 8 else 0, 120.0, 190.0, 0.40, 0.12, 0.8, 40.0..90.0,
            -180.0..0.0, 80.0, 0.9, 200.0, Inks.gold),
    )
}

// High five: a hand slides in, meets the raised arm, a beat of contact flash, then slides back out.
private fun PetPose.highfive(level: Intensity, t: Double, d: Double) {
    prop = Motion.window(t, 0.0, d - 0.20, 0.20)
    val offers = if (level >= Intensity.WILD) listOf(0.60, 1.30) else listOf(0.60)
    // The hand's 40-unit offset slides to 0 over 0.25–0.60 s, arriving exactly at the first
    // contact at 0.60 s.
    val slide = (1.0 - Motion.ramp(t, 0.25, 0.60)) * 40.0
    val sweep = if (level >= Intensity.WILD) {
        // WILD and FINALE pull the hand back 24 units over 0.95–1.10 s and return it over
        // 1.20–1.30 s for the second contact at 1.30. FINALE then backs it off 24 again from 1.35
        // s.
        slide + Motion.ramp(t, 0.95, 1.10) * 24.0 * (1.0 - Motion.ramp(t, 1.20, 1.30)) +
            24.0 * Motion.ramp(t, 1.35, 1.55) * (if (level == Intensity.FINALE) 1.0 else 0.0)
    } else {
        slide
    }
    // Over d-0.60 to d-0.20 the offset blends from its current value to 40, taking the hand back
    // out. y mirrors x, so the hand travels on a diagonal.
    propShiftX = sweep + (40.0 - sweep) * Motion.ramp(t, d - 0.60, d - 0.20)
    propShiftY = -propShiftX
    val wind = Motion.window(t, 0.25, 0.60, 0.15)
    armWave = 28.0 * Motion.ramp(t, 0.00, 0.60)   // arm stays RAISED after the approach wind
    stretch -= 0.12 * wind
    tilt -= 6.0 * wind
    eyes = Eyes.SQUINT
    mouth = Mouth.Open(0.35)
    offers.forEach { at ->
        if (t < at) return@forEach
        armWave += Motion.ring(t, at, 8.0, 5.0, 10.0, true)    // arm KEEPS waving right through contact
        stretch += Motion.ring(t, at, 0.08, 5.0, 12.0, true)
        tilt += 4.0 * Motion.window(t, at, at + 0.4, 0.10)
        eyes = Eyes.SPARKLE
        mouth = Mouth.Open(0.70)
    }
    // A single 20-unit hop at 1.00 s for RISING, moved to 1.60 s for WILD and FINALE so it follows
    // their second contact.
    if (level >= Intensity.RISING) hop(t, if (level >= Intensity.WILD) 1.60 else 1.00, 0.4, 20.0)
    if (level == Intensity.FINALE) {
        spin = 360 * Motion.ramp(t, 1.50, 2.00)
        eyes = Eyes.SPARKLE
    }
}

// Good night: yawn, heavy lids and nodding off, then asleep with Zs.
private fun PetPose.night(level: Intensity, t: Double, d: Double) {
    val tier = level.ordinal
    prop = Motion.window(t, 0.0, d - 0.30, 0.40)
    stretch += 0.20 * Motion.window(t, 0.10, 0.90, 0.30)
    tilt -= 5.0 * Motion.window(t, 0.10, 0.90, 0.30)
    // The yawn window 0.10–0.90 s sets both the squint gate and how far the mouth opens.
    if (Motion.window(t, 0.10, 0.90, 0.30) > 0.05) { eyes = Eyes.SQUINT; mouth = Mouth.Open(Motion.window(t, 0.10, 0.90, 0.30)) }
    lids = 0.85 * Motion.ramp(t, 0.90, 1.60)
    // The nod grows with the lids over 0.90–1.60 s at 0.9 cycles per second and is cut off across
    // 1.50–1.70 s as the doze takes over.
    tilt += Motion.ramp(t, 0.90, 1.60) * (9.0 * sin(1.8 * PI * t)) * (1.0 - Motion.ramp(t, 1.50, 1.70))
    val doze = Motion.window(t, 1.50, d - 0.25, 0.20)
    if (doze > 0.01) { eyes = Eyes.SLEEP; mouth = Mouth.Open(0.25) }
    // While asleep, stretch sinks a steady 0.10 and breathes 0.04 at 0.7 cycles per second.
    stretch -= 0.10 * doze                          // deep breaths ride the doze
    stretch += sin(1.4 * PI * t) * 0.04 * doze
    tilt += 5.0 * sin(PI * t) * doze                // slow bob while asleep
    // The Z emitter starts at 1.50 s, along with the doze. It is kept in a mutable list so the
    // wake effects can be appended.
    val zzz = arrayListOf(Emitter(ParticleShape.ZED, 5, 168.0, 84.0, 1.50, 0.55, 1.6, 20.0..34.0, -70.0..-50.0, 0.0, 1.0,
        colors = listOf(Color(0xFF2B1236))))
    emitters = zzz
    // MILD stops here with just the doze and the Zs; emitters was already assigned, so the early
    // return keeps them.
    if (level < Intensity.RISING) return
    // From RISING up a snot bubble swells each sleep cycle; WILD and FINALE jolt awake once or twice,
    // and the bubble stops after the last wake.
    val cycle = (t - 1.50) / 1.50
    val cycleN = floor(cycle)
    val phase = cycle - cycleN
    // Wakes per tier are 0, 0, 1, 2, landing on the cycle boundaries at 3.0 s and 4.5 s.
    val wakes = intArrayOf(0, 0, 1, 2)[tier]
    // RISING blows a bubble every cycle. With wakes the bubble runs only while cycleN is below the
    // wake count, so WILD blows one (1.5–3.0 s) and FINALE two (1.5–4.5 s).
    if (t >= 1.50 && (wakes == 0 || cycleN < wakes) && Motion.window(t, 1.50, d - 0.25, 0.20) > 0.01) {
        // The bubble restarts each cycle as phase wraps from 1 back to 0. RISING scales it to 70%,
        // and a small 0.05 wobble rides on top.
        snot = Motion.smooth(phase) * (if (wakes == 0) 0.7 else 1.0) + sin(5.0 * t) * 0.05
    }
    repeat(wakes) { i ->
        val at = 1.50 + (i + 1) * 1.50
        // Each wake is a 0.25 s, 14-unit hop at a cycle boundary, with a half-second wide-eyed
        // stare and a star and alarm burst starting at the same time.
        hop(t, at, 0.25, 14.0, 0.10)                                 // the jolt
        if (Motion.window(t, at, at + 0.50, 0.08) > 0.01) { eyes = Eyes.WIDE; mouth = Mouth.Open(0.5) }   // wide-eyed stare
        zzz += Emitter(ParticleShape.STAR, 5, 122.0, 160.0, at, life = 0.6, speed = 60.0..100.0, angle = -180.0..0.0,
            size = 0.7, colors = Inks.gold)
        zzz += Emitter(ParticleShape.BANG, 1, 160.0, 56.0, at, life = 0.7, size = 1.0, colors = Inks.alarm)
    }
    // Reassigned so that the pose holds the list including the wake emitters.
    emitters = zzz
}

/**
 * Recovery after a reaction winds down, instead of a dead snap back to the idle set.
 */
fun PetPose.recover(gesture: GestureKind, e: Double, d: Double) {
    when (gesture) {
        GestureKind.POKE -> {
            // Pout: face turned away, then a blush and a grin.
            val flick = Motion.ramp(e, 0.10, 0.35) * (1.0 - Motion.ramp(e, 1.05, 1.30))
            faceTurn = 22.0 * flick
            if (flick > 0.05) { eyes = Eyes.SHUT; mouth = Mouth.POUT }
            tilt += 4.0 * flick
            wide -= flick * 0.06
            // The blush and grin share the window starting at 1.20 s, which overlaps the end of
            // the pout; they win because they are set after it.
            blush = Motion.window(e, 1.20, d - 0.10, 0.10)
            if (Motion.window(e, 1.20, d - 0.10, 0.10) > 0.01) { eyes = Eyes.HAPPY; mouth = Mouth.GRIN }
            // a tiny hop of relief
            hop(e, 1.30, 0.30, 12.0, 0.12)
            emitters = listOf(Emitter(ParticleShape.PUFF, 3, 156.0, 160.0, 0.45, 0.25, 0.7, 40.0..60.0, -30.0..10.0, -10.0, 0.8,
                colors = Inks.white))
        }
        else -> {
            // ease decays as e^-2.5 per second, to 0.37 at 0.4 s and about 0.08 at 1.0 s, so the
            // seven-cycles-per-second sway fades out within about a second.
            val ease = exp(-2.5 * e)
            tilt += 12.0 * sin(14.0 * PI * e) * ease   // decaying sway
            // The side shift is also gated in over 0.08 s so it does not jump at e=0, and it runs
            // 1 rad out of phase with the tilt.
            shiftX += ease * (8.0 * sin(14.0 * PI * e + 1.0)) * Motion.ramp(e, 0.0, 0.08)
            // Squint until 0.6 s and the happy face from about 0.70 s. In between, eyes and mouth
            // keep whatever the pose already held.
            if (e < 0.6) { eyes = Eyes.SQUINT; mouth = Mouth.Open(0.3) }
            if (Motion.window(e, 0.70, d - 0.10, 0.15) > 0.01) { eyes = Eyes.HAPPY; mouth = Mouth.GRIN }
            emitters = listOf(Emitter(ParticleShape.SWEAT, 8, 120.0, 100.0, 0.05, life = 0.8, speed = 100.0..170.0,
                angle = -180.0..0.0, gravity = 300.0, size = 0.8, colors = Inks.water))
        }
    }
}

/** Tickle: a giggling wiggle with little jumps and hearts. */
fun PetPose.tickle(e: Double) {
    // a turns on over 0.10 s and off across 0.9–1.1 s, scaling every motion and the blush; the
    // happy eyes and the giggling mouth are not scaled by it.
    val a = Motion.ramp(e, 0.0, 0.10) * (1.0 - Motion.ramp(e, 0.9, 1.1))
    tilt += 9.0 * sin(14.0 * PI * e) * a
    wide += sin(18.0 * PI * e) * 0.07 * a
    lift += 4.0 * abs(sin(10.0 * PI * e)) * a       // wiggly little jumps
    // earJiggle is assigned rather than added, so it replaces any earlier value.
    earJiggle = 16 * sin(18.0 * PI * e) * a
    eyes = Eyes.HAPPY
    // The mouth opening swings between 0.35 and 0.75 at eight cycles per second.
    mouth = Mouth.Open(0.55 + sin(16.0 * PI * e) * 0.2)  // giggle mouth
    blush = 0.5 * a
    emitters = listOf(Emitter(ParticleShape.HEART, 3, 120.0, 90.0, 0.10, 0.25, 0.8, 40.0..80.0, -140.0..-40.0, -10.0, 0.6))
}

/** Proud "I earned that": chest-out grow, glow and gold sparkle raining off the pet. */
fun PetPose.proud(e: Double) {
    // a rises over 0–0.35 s and falls over 1.3–1.7 s, scaling the growth, sway, lift and glow.
    val a = Motion.ramp(e, 0.0, 0.35) * (1.0 - Motion.ramp(e, 1.3, 1.7))
    // grow is assigned: 1.0 at rest and 1.20 at full a, plus a small settle ring starting at 0.35
    // s, when the chest-out is complete.
    grow = 1.0 + 0.20 * a + Motion.ring(e, 0.35, 0.05, 3.0, 6.0) * a
    tilt += 4.0 * sin(2.4 * PI * e) * a
    lift += 3.0 * a
    eyes = Eyes.SPARKLE
    mouth = Mouth.GRIN
    glow = a
    emitters = listOf(
        Emitter(ParticleShape.STAR, 7, 120.0, 130.0, 0.30, life = 1.1, speed = 100.0..170.0, angle = -180.0..0.0,
            gravity = 80.0, spin = 180.0, colors = Inks.gold),
        Emitter(ParticleShape.SPARKLE, 10, 120.0, 120.0, 0.50, 0.07, 0.8, 70.0..140.0, -180.0..0.0, size = 0.9,
            colors = Inks.gold),
    )
}

/**
 * The hug hold: squished by [depth]; a partner's hug brings heart eyes, glow and a heart halo,
 * anyone else's a squint.
 */
fun PetPose.hold(e: Double, partner: Boolean, depth: Double) {
    // draw eases in over the first 0.25 s and then stays at full, since the hold has no end time
    // of its own.
    val draw = Motion.ramp(e, 0.0, 0.25)
    stretch -= depth * 0.40 * draw          // thinning under the crush
    wide += depth * 0.10 * draw
    // puff saturates at depth 0.625; depth 0.5 gives 0.8.
    puff = minOf(1.0, depth * 1.6) * draw   // the squeak of held air
    // Shake amplitude runs from 0.5 at depth 0 to 3.5 at depth 1.
    shake(e, (3.0 * depth + 0.5) * draw, 19.0)
    blush = 0.6 * depth * draw
    if (partner) {
        eyes = Eyes.HEARTS
        mouth = Mouth.GRIN
        // Glow pulses between 0.2 and 1.0 at about one cycle per second.
        glow = 0.6 + sin(6.0 * e) * 0.4
        orbits = listOf(Orbit(ParticleShape.HEART, 6, 120.0, 140.0, 96.0, 30.0, 1.8, draw, 0.9))
    } else if (depth > 0.2) {
        eyes = Eyes.SQUINT
        if (depth > 0.7) mouth = Mouth.WAVY
    }
}

/** Boing: snap flat, then a hop whose height grows with [depth]; deep ones spin. */
fun PetPose.boing(e: Double, depth: Double) {
    // The flattening lasts 0.08 s from impact and reaches 0.4 at depth 1.
    stretch -= 0.40 * depth * (1.0 - Motion.ramp(e, 0.0, 0.08))         // snap flat at impact
    // Depth 0.5 gives a 0.50 s hop 80 units high; depth 1.0 gives a 0.65 s hop 120 units high.
    hop(e, 0.0, 0.35 + 0.30 * depth, 40.0 + 80.0 * depth, 0.25)
    // Above depth 0.7 the pet makes one full turn over 0.05–0.60 s.
    if (depth > 0.7) spin = 360 * Motion.ramp(e, 0.05, 0.60)
    if (Motion.window(e, 0.0, 1.10, 0.15) > 0.01) { eyes = Eyes.HAPPY; mouth = Mouth.Open(0.5) }
    // No start time is passed, so this burst uses the Emitter default.
    emitters = listOf(Emitter(ParticleShape.STAR, 8, 120.0, 190.0, life = 1.0, speed = 110.0..200.0, angle = -180.0..0.0,
        gravity = 220.0, size = 1.4, spin = 240.0, colors = Inks.gold))
}

/** Hug release — a spinning hop with confetti, hearts and stars after the embrace breaks. */
fun PetPose.hugRelease(e: Double) {
    // Stretch dips by up to 0.45 over 0–0.18 s and snaps back across 0.20–0.24 s, just as the
    // 120-unit hop starts at 0.22 s.
    stretch -= Motion.ramp(e, 0.0, 0.18) * 0.45 * (1.0 - Motion.ramp(e, 0.20, 0.24))  // exhale + snap back
    hop(e, 0.22, 0.90, 120.0, 0.35)
    spin = 360 * Motion.ramp(e, 0.30, 1.00)
    // Happy face during the hop window up to 1.70 s, then sparkle and grin. Where the window is at
    // or below 0.01 before 1.70 s, the earlier face stays.
    if (Motion.window(e, 0.22, 1.70, 0.15) > 0.01) { eyes = Eyes.HAPPY; mouth = Mouth.Open(0.6) }
    else if (e > 1.70) { eyes = Eyes.SPARKLE; mouth = Mouth.GRIN }
    // Glow covers 0.30–2.20 s, spanning the spin and the confetti and heart launches at 0.66–0.68
    // s and the star burst at 1.12 s.
    glow = Motion.window(e, 0.30, 2.20, 0.40)
    emitters = listOf(
        Emitter(ParticleShape.CONFETTI, 16, 120.0, 80.0, 0.66, life = 1.5, speed = 90.0..200.0, angle = -180.0..0.0,
            gravity = 220.0, spin = 400.0, colors = Inks.confetti),
        Emitter(ParticleShape.HEART, 12, 120.0, 80.0, 0.68, life = 1.5, speed = 60.0..150.0, angle = -180.0..0.0,
            gravity = 120.0, size = 1.0, spin = 90.0),
        Emitter(ParticleShape.STAR, 8, 120.0, 190.0, 1.12, life = 0.9, speed = 80.0..150.0, angle = -180.0..0.0,
            gravity = 200.0, spin = 240.0, colors = Inks.gold),
    )
}
