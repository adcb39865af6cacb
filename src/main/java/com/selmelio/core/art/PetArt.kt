/*
 * Draws the pet and everything it wears or does onto a Compose DrawScope, frame by frame, as a
 * function of time `t`. drawPetWithHug fits the design grid to the canvas and picks the colours,
 * mud-tinted by mood. It then settles one mutable PetPose, from an active reaction, a hug or the
 * idle antic for the mood. From that pose it paints back to front: glow, ring, shadow, props,
 * wings, ears, paws, body, face, gear with its finish, effects and particles. Every layer draws
 * through a chain of Ctx transforms, so the call order is the stacking order, and the transforms a
 * layer branches from decide whether it follows the bob, the breathing or the pose. earTop feeds
 * the same ear offset to drawOutfit and sparkleSpots, so gear and its sparkles stay aligned.
 */
package com.selmelio.core.art

import android.os.Build
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearArt
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/*
 * The pet, drawn on a 240-unit design grid inside a 268-unit window (a 14-unit margin on each
 * side) and scaled to the canvas.
 */

const val WINDOW: Double = 268.0
/**
 * The 240-unit grid plus a margin on both sides gives the window: 240 + 2 × 14 = 268.
 */
const val MARGIN: Double = 14.0
/**
 * The default eye scale for a baby, applied about the face centre (120, 140), so its eyes draw 25%
 * larger.
 */
const val BABY_EYES: Double = 1.25

/**
 * Mixes the two base colours a quarter of the way and serves as the last stop of the golden finish
 * gradient.
 */
private val deepGold = Rgb(0xFFD23F).mixed(Rgb(0xFF4D3D), 0.25).color()

/**
 * Each hue gives four shades in a fixed order: body, inner, belly, blush. huePalette reads them by
 * position. The `when` covers every Hue, so adding a hue without shades fails to compile.
 */
private fun hueHex(hue: Hue): LongArray = when (hue) {
    Hue.PINK -> longArrayOf(0xFF9EC4, 0xFF6FA8, 0xFFD6E6, 0xFF4D7A)
    Hue.MINT -> longArrayOf(0x8FE8C0, 0x45CF95, 0xD6F8E8, 0xFF7FA0)
    Hue.BUTTER -> longArrayOf(0xFFE07A, 0xFFBF3A, 0xFFF4C8, 0xFF7F6A)
    Hue.SKY -> longArrayOf(0xA3D2FF, 0x6AADFF, 0xDFF0FF, 0xFF8FB0)
    Hue.TANGERINE -> longArrayOf(0xFFB27A, 0xFF8A4A, 0xFFE4CF, 0xFF5A5A)
    Hue.WHITE -> longArrayOf(0xFFFFFF, 0xFFD9E6, 0xFFE3EE, 0xFF4D7A)
}

/**
 * Builds the palette positionally from hueHex. Index 0 is the body and index 3 is the blush.
 */
fun huePalette(hue: Hue): HuePalette {
    val shades = hueHex(hue)
    return HuePalette(Rgb(shades[0]), Rgb(shades[1]), Rgb(shades[2]), Rgb(shades[3]))
}

/**
 * Body, inner and belly go through the mood's mud tint. The blush comes back both as a Color and
 * as the raw Rgb, so the face can deepen it further during a blushing pose.
 */
private fun colors(p: HuePalette, mood: Mood): BodyColors {
    // muddy moods drag their body hue toward a shared mud colour
    val mud: Pair<Rgb, Double>? = when (mood) {
        // Each muddy mood pairs a mud colour with its mix weight, and the weight rises from MEH to
        // GREMLIN. Any other mood yields null, and colours pass through untouched.
        Mood.MEH -> Rgb(0xB9AEB4) to 0.45
        Mood.SCRUFFY -> Rgb(0x9C8A72) to 0.62
        Mood.GREMLIN -> Rgb(0x7E8C55) to 0.74
        else -> null
    }
    // With no mud the shade is only converted. Otherwise it is mixed toward the mud colour by that
    // mood's weight.
    fun tint(rgb: Rgb) = if (mud == null) rgb.color() else rgb.mixed(mud.first, mud.second).color()
    return BodyColors(
        body = tint(p.body),
        inner = tint(p.inner),
        belly = tint(p.belly),
        // the blush is never muddied
        blush = p.blush.color(),
        blushRgb = p.blush,
    )
}

/**
 * `calm` holds the gear sparkles still. The card editor, which settles the pet once, keeps the
 * resting defaults.
 */
fun DrawScope.drawPet(
    look: PetLook,
    t: Double,
    overscan: Double = 0.30,
    reaction: PetReaction? = null,
    calm: Boolean = false,
) = drawPetWithHug(look, t, null, overscan, reaction, calm = calm)

/**
 * A non-null hug makes three changes: it replaces the idle antic with a default pose it then
 * adjusts, it suppresses the rotating ring, and it swaps the plain paws for its own. Overscan
 * shrinks the pet inside the canvas. A reaction only counts while isActive(t) holds.
 */
fun DrawScope.drawPetWithHug(
    look: PetLook,
    t: Double,
    hug: HugFigure?,
    overscan: Double = 0.0,
    reaction: PetReaction? = null,
    babyEyes: Double = BABY_EYES,
    calm: Boolean = false,
) {
    // The root drawing context. Every later context is derived from it by chained transforms.
    val root = Ctx(this)
    val showing = reaction?.isActive(t) == true
    // The scale factor uses only the shorter canvas side, so the whole window always fits. For
    // example, on a 600×800 canvas with no overscan it is 600 / 268 ≈ 2.24. With overscan 0.30 it
    // is 600 / (1.6 × 268) ≈ 1.40, leaving room around the pet.
    val inset = min(size.width, size.height) / ((1.0 + 2.0 * overscan) * WINDOW)
    // Centres the scaled window on the canvas, then steps in by the margin, so grid point (0, 0)
    // is the top-left of the 240 grid. On 600×800 with no overscan, the horizontal offset is 0 and
    // the vertical offset is (800 − 600) / 2 = 100.
    val fitted = root.translate(
        (size.width - WINDOW * inset) / 2.0,
        (size.height - WINDOW * inset) / 2.0,
    ).scale(inset).translate(MARGIN, MARGIN)
    // Every layer drawn through `flipped`, or a context derived from it, is mirrored when the look
    // is flipped.
    val flipped = if (look.flipped) fitted.mirror() else fitted
    val mood = look.mood
    // Ugly moods droop their ears, add tufts and stains, and raise stink lines.
    val ugly = mood.isUgly
    // Only these moods perk their ears, blush at rest and keep a bright shine.
    val alive = mood == Mood.RADIANT || mood == Mood.HAPPY || mood == Mood.SLEEPY
    // a baby is one body: its shape is the pet's, only the paint is the kid's
    val palette = look.baby?.let { HuePalette(it.body, it.inner, it.belly, it.blush) }
        ?: huePalette(look.hue)
    // The tint uses the chosen palette, so a baby's own paint is also muddied by the mood.
    val body = colors(palette, mood)
    // Resolved once and used both for the moon ring and for drawGear.
    val gear = resolvedGear(look)
    // baby proportions
    val scale = if (look.baby != null) 0.8 else 1.0
    // Props for the current scene: back ones behind the pet, head ones over the face, ground ones
    // in front.
    val scene = sceneProps(look)
    // A reaction that has finished is treated as absent for the whole frame.
    val activeReact = if (showing) reaction else null
    // Precedence is an active reaction first, then a hug with a default pose, then the idle antic
    // for the mood.
    val react = if (activeReact != null) PetPose.reaction(activeReact, t) else if (hug != null) PetPose() else PetPose.antic(t, mood)
    // nothing riding it, so the prop shows in full
    if (activeReact == null) react.prop = 1.0
    // Runs after the prop reset and mutates the pose in place, so the hug's settings win over the
    // defaults.
    if (hug != null) hug.apply(react)
    // While a reaction shows, its gesture replaces the look's own effect, which may be null.
    val fx = if (activeReact == null) look.fx else activeReact.prop
    // Set only for a Treat reaction and null for every other kind.
    val treatId = (activeReact?.kind as? PetReaction.Kind.Treat)?.id
    val clock = react.clock
    // The reaction's start time, converted from seconds to milliseconds for the particle system;
    // it is 0 when no reaction is active. For example, a start of 2.5 gives 2500.
    val particleMs = ((activeReact?.start ?: 0.0) * 1000).toLong().toULong()

    // Vertical bob per mood. The `when` covers every Mood. Happy and radiant swing ±3 units at 2.4
    // rad/s, while scruffy and gremlin barely move.
    val bob = when (mood) {
        Mood.RADIANT, Mood.HAPPY -> sin(t * 2.4) * 3.0
        Mood.SLEEPY -> sin(t * 1.2) * 1.5
        Mood.MEH -> sin(t * 1.1) * 1.2
        Mood.SCRUFFY, Mood.GREMLIN -> sin(t * 0.7) * 1.0
    }
    // Breathing of ±1.8%. It is used as the x scale with its inverse as the y scale, so at 1.018
    // the body widens while its height drops to about 0.982, keeping the area roughly steady.
    val breathe = 1.0 + sin(t * 2.4 + 0.6) * 0.018

    // a soft glow behind the pet, in three rings
    if (react.glow > 0.0) {
        // Three rings, largest to faintest: each ring's alpha is scaled by the pose's glow, and
        // the overlaps stack up toward the centre. The centre follows the pose's sideways shift
        // and lift.
        for ((r, a) in listOf(124.0 to 0.12, 104.0 to 0.16, 86.0 to 0.2)) {
            flipped.opacity(a * react.glow).fill(circle(120.0 + react.shiftX, 150.0 - react.lift, r), pal(0xFFFF5FA2))
        }
    }

    // a radiant pet, or one wearing the moon, turns a dashed ring about itself
    if ((mood == Mood.RADIANT || gear == Gear.MOON) && hug == null) {
        // Rotates about the ring's own centre (120, 140) by translating there and back. The dash
        // pattern is 2 on and 14 off, so the ring reads as dots.
        flipped.translate(120.0, 140.0).rotate(12.0 * t).translate(-120.0, -140.0).opacity(0.9).stroke(
            circle(120.0, 140.0, 104.0),
            pal(0xFFFFD23F),
            7.0,
            StrokeCap.Round,
            StrokeJoin.Miter,
            floatArrayOf(2f, 14f),
        )
    }

    // the shadow shrinks and fades as the pet lifts off the ground
    val shadow = 1.0 - min(1.0, react.lift / 120.0) * 0.4
    // The width includes the bob, so the shadow pulses with it. It widens with the pose's `wide`
    // and shrinks by the baby scale, while the opacity fades with the lift.
    flipped.opacity(shadow * 0.16).fill(
        ellipse(
            120 + react.shiftX,
            216.0,
            ((66 + bob) * shadow) * (1.0 + react.wide) * scale,
            9.0 * shadow * scale,
        ),
        ink(),
    )

    // the day's backing props stand behind the pet
    drawGameArt(flipped, scene.back)
    // The bob, then the breathing squash about the foot point (120, 212), so the base of the body
    // stays on the ground while the top breathes.
    var sitting = flipped
        .translate(0.0, bob)
        .translate(120.0, 212.0).scale(breathe, 1.0 / breathe).translate(-120.0, -212.0)
    // A baby shrinks about the same foot point, so it stands on the same spot.
    if (look.baby != null) sitting = sitting.translate(120.0, 212.0).scale(scale).translate(-120.0, -212.0)
    // from here every accessory draws in the pet's own units, moved by the pose
    val pet = react.apply(sitting)

    // Wings are never drawn on a baby.
    if (look.wings && look.baby == null) {
        // The flap swings ±6 about the wing root (66, 140). The right wing reuses the same paths
        // through the mirrored context.
        val flap = sin(t * 6.0) * 6.0
        for (right in listOf(false, true)) {
            val d = if (right) pet.mirror() else pet
            val w = d.rotate(-flap, 66.0, 140.0)
            shape(w, "M66 128 C26 92, 6 124, 20 144 C6 156, 26 180, 62 164 Z", fill = Color.White, line = 4.0)
            shape(w, "M30 140 C40 138, 50 142, 60 146", line = 3.0)
        }
    }

    // ears: a baby may carry a different ear on each side
    val floppy = look.ears == Ears.FLOPPY || (ugly && look.ears != Ears.BEAR)
    // A baby side without its own ear falls back to the look's ear.
    val ears = look.baby?.let { Pair(it.leftEars ?: look.ears, it.rightEars ?: look.ears) }
        ?: Pair(look.ears, look.ears)
    drawEars(ears.first, ears.second, ugly, alive, body, react, pet, t)

    // puffed up: a round swelling on each side
    if (react.puff > 0) {
        // One swelling on each flank, at x = 46 and x = 194. The radius grows from 8 to 19 as puff
        // goes from 0 to 1.
        for (side in listOf(-1.0, 1.0)) {
            shape(pet, circle(120 + side * 74, 156.0, 8 + 11 * react.puff), fill = body.body, line = 4.5)
        }
    }

    // paws, or the hug's own
    if (hug != null) drawHugPaws(hug, body.body, pet)
    else {
        // One paw path serves both sides; the second copy is drawn through the mirrored context.
        shape(pet, "M50 160 C36 160, 32 178, 46 182", fill = body.body, line = 5.0)
        shape(pet.mirror(), "M50 160 C36 160, 32 178, 46 182", fill = body.body, line = 5.0)
    }
    // feet swing and drop with the pose
    for ((lx, swing) in listOf(92.0 to react.feetSwing, 148.0 to -react.feetSwing)) {
        // Each foot first drops by the pose, then rotates about its own pivot at (lx, 196). The
        // two feet swing in opposite directions.
        shape(pet.translate(0.0, react.feetDrop).rotate(swing, lx, 196.0), ellipse(lx, 210.0, 17.0, 9.0), fill = body.body, line = 4.5)
    }

    // body
    shape(pet, "M120 72 C176 72, 200 116, 196 160 C192 200, 160 212, 120 212 C80 212, 48 200, 44 160 C40 116, 64 72, 120 72 Z", fill = body.body, line = 5.0)
    // The belly has no outline and is painted over the body fill.
    pet.fill(ellipse(120.0, 176.0, 42.0, 27.0), body.belly)
    // a flat little shine, never glossy
    shape(pet.opacity(if (alive) 0.85 else 0.25), "M70 96 C78 86, 90 80, 102 78", line = 6.0, outline = Color.White)

    // The heart body reaches full opacity at two thirds of heartBody and grows about the feet. For
    // example, heartBody 0.5 gives opacity 0.75 and scale 0.95. It is painted over the round body.
    if (react.heartBody > 0) {
        val heart = pet.opacity(min(1.0, react.heartBody * 1.5)).translate(120.0, 212.0).scale(0.9 + react.heartBody * 0.1).translate(-120.0, -212.0)
        shape(heart, "M120 216 C58 192, 22 158, 30 118 C38 82, 92 66, 120 104 C148 66, 202 82, 210 118 C218 158, 182 192, 120 216 Z", fill = body.body, line = 5.0)
        shape(heart, "M70 104 C76 96, 84 92, 92 92", line = 6.0, outline = Color.White)
    }

    // Tufts and stains only appear on ugly moods and ride the pose like the body does.
    if (ugly) {
        for (tuft in PetPaths.SCRUFF_TUFTS) shape(pet, tuft, line = 4.0)
        // a used body keeps its story: filthy, flaky, dried and sticky
        val stain = hex(0x5E4A33)
        // Each row holds the centre x, centre y, radius x, radius y and opacity of one stain.
        for (s in listOf(
            doubleArrayOf(156.0, 100.0, 10.0, 6.0, 0.45),
            doubleArrayOf(68.0, 182.0, 11.0, 6.0, 0.40),
            doubleArrayOf(172.0, 182.0, 7.0, 5.0, 0.4),
            doubleArrayOf(96.0, 94.0, 5.0, 4.0, 0.35),
        )) {
            // stains have no outline
            pet.opacity(s[4]).fill(ellipse(s[0], s[1], s[2], s[3]), stain)
        }
    }
    // Gremlin-only marks on top of the generic stains.
    if (mood == Mood.GREMLIN) {
        pet.opacity(0.45).fill(ellipse(120.0, 196.0, 12.0, 5.0), hex(0x5E4A33))
        pet.fill(circle(164.0, 158.0, 4.5), hex(0xB5604E))
        pet.fill(circle(70.0, 146.0, 3.5), hex(0xB5604E))
    }

    // face: moves as a block so it never floats off the shell
    if (react.facing > 0) {
        // faceTurn slides the face centre to 120 + turn and narrows it by |turn| / 120. For
        // example, a turn of 12 moves the centre to 132 and scales the width to 0.9, so the face
        // reads as turning.
        val d = if (react.faceTurn == 0.0) pet
            else pet.translate(120.0 + react.faceTurn, 0.0).scale(1.0 - abs(react.faceTurn) / 120.0, 1.0).translate(-120.0, 0.0)
        // a smooch flushes the cheeks fully; moods that are not alive only blush when the pose does
        if (alive || react.blush > 0) {
            // A smooch gives full cheeks. An alive mood gives 0.8. The last branch is only reached
            // when blush > 0 and gives 0.5 plus half the blush.
            val alpha = if (fx == GestureKind.SMOOCH) 1.0 else if (alive) 0.8 else 0.5 + 0.5 * react.blush
            // A blushing pose deepens the raw blush toward a fixed red by up to 55%. With no pose
            // blush, the plain palette colour is used.
            val blushHue = if (react.blush > 0) body.blushRgb.mixed(Rgb(0xFF2D3D), 0.55 * react.blush).color() else body.blush
            val cheek = d.opacity(alpha)
            // The cheeks grow with blush, from 13×7.5 up to 21×11.5.
            cheek.fill(ellipse(78.0, 154.0, 13.0 + 8 * react.blush, 7.5 + 4 * react.blush), blushHue)
            cheek.fill(ellipse(162.0, 154.0, 13.0 + 8 * react.blush, 7.5 + 4 * react.blush), blushHue)
        }
        // The face context moves the eyes. The unposed `sitting` context is passed for the marks
        // under the eyes, so those ignore the pose and the face turn.
        drawEyes(mood, react, if (look.baby != null) babyEyes else 1.0, d, sitting, t)
        drawMouth(mood, react, d, t)
        if (react.vein) {
            // a throbbing vein mark on the brow
            val vein = d.translate(166.0, 92.0).rotate(sin(t * 18) * 4.0)
            val path = "M-9 -4 Q-3 -4 -3 -10 M3 -10 Q3 -4 9 -4 M9 4 Q3 4 3 10 M-3 10 Q-3 4 -9 4"
            // The same path is drawn twice, first wide in the default ink and then narrower in
            // colour, which gives the vein an outline.
            shape(vein, path, line = 9.0)
            shape(vein, path, line = 4.5, outline = pal(0xFFFF4D3D))
        }
        if (react.snot > 0) drawSnot(react.snot, d)
    }

    // The arm fades in with `arm` and rotates about its shoulder at (186, 150).
    if (react.arm > 0) {
        val arm = pet.opacity(react.arm).rotate(react.armAngle, 186.0, 150.0)
        shape(arm, "M188 150 C204 140, 214 118, 204 106 C196 98, 186 112, 180 132", fill = body.body, line = 5.0)
    }

    // Drawn on `sitting`, so mood extras bob and breathe but ignore the pose.
    drawMoodExtras(mood, fx, sitting, t)
    // earTop uses the pose's earsFlat, so ear-anchored gear sinks along with flattened ears.
    drawGear(gear, earTop(look.ears, floppy, react.earsFlat), pet, t, look.finish, calm)
    // in front of the pet, so a head prop draws over the face
    drawGameArt(pet, scene.head)
    // Ground props use `flipped`, so they neither bob nor breathe.
    drawGameArt(flipped, scene.ground)

    // a prop pops in: it fades in and grows from 60% as the pose's prop rises
    fun popped(on: Ctx): Ctx {
        // The scale goes from 0.6 to 1.0 and is capped at prop = 1. For example, prop 0.5 gives
        // opacity 0.5 and scale 0.8, about the centre (120, 140).
        val grow = min(1.0, react.prop) * 0.4 + 0.6
        return on.opacity(min(1.0, react.prop)).translate(120.0, 140.0).scale(grow).translate(-120.0, -140.0)
    }

    // The effect gets both a still copy and a posed copy of the popped context, plus the
    // reaction's spot when there is one.
    if (fx != null && react.prop > 0) {
        drawFx(
            fx,
            popped(sitting),
            popped(pet),
            body.body,
            t,
            react,
            activeReact?.spot,
        )
    }
    // Treats, the parachute and the speech bubble only draw when their pose values call for them.
    // Orbits and particles always run on the pose's clock.
    if (treatId != null) drawTreat(treatId, react, t, sitting, pet)
    if (react.parachute > 0) drawParachute(react, sitting)
    if (react.bubble > 0) drawGrawlix(react.bubble, t, sitting)
    drawOrbits(react.orbits, clock, pet)
    drawParticles(react.emitters, particleMs, clock, sitting)
}

// -- the pieces ----------------------------------------------------------------

private fun drawEars(leftEars: Ears, rightEars: Ears, ugly: Boolean, alive: Boolean, body: BodyColors, react: PetPose, pet: Ctx, t: Double) {
    // Alive moods sway their ears ±3. Every other mood moves them only by the pose's jiggle.
    val perk = (if (alive) sin(t * 3.1) * 3 else 0.0) + react.earJiggle
    for (right in listOf(false, true)) {
        val e = if (right) rightEars else leftEars
        // Decided per side, so a baby can have one drooping ear and one upright ear.
        val droopy = e == Ears.FLOPPY || (ugly && e != Ears.BEAR)
        val d = if (right) pet.mirror() else pet
        if (droopy) {
            // A droopy ear sways gently, ±2 about its root at (88, 102).
            val flop = d.rotate(sin(t * 1.5) * 2, 88.0, 102.0)
            shape(flop, "M84 96 C58 90, 30 102, 30 118 C30 132, 60 126, 90 108 Z", fill = body.body, line = 5.0)
            shape(flop, "M76 104 C60 104, 46 110, 44 116", line = 6.0, outline = body.inner)
        } else {
            // flattened ears squash down toward the head
            val dd = if (react.earsFlat > 0.0) d.translate(0.0, 96.0).scale(1.0, 1.0 - react.earsFlat * 0.4).translate(0.0, -96.0) else d
            when (e) {
                Ears.BUNNY -> {
                    // Bunny and kitty ears tilt by the full perk about their base.
                    val g = dd.rotate(-perk, 92.0, 90.0)
                    shape(g, "M78 94 C62 50, 70 24, 86 24 C103 24, 107 58, 104 88 Z", fill = body.body, line = 5.0)
                    g.fill(SvgPath.path("M85 84 C77 58, 80 40, 88 40 C96 40, 98 60, 96 82 Z"), body.inner)
                }
                Ears.KITTY -> {
                    val g = dd.rotate(-perk, 92.0, 92.0)
                    shape(g, "M72 104 C70 76, 72 52, 80 36 C92 46, 106 62, 116 78 Z", fill = body.body, line = 5.0)
                    g.fill(SvgPath.path("M80 92 C80 74, 82 60, 86 52 C94 60, 102 70, 106 78 Z"), body.inner)
                }
                Ears.BEAR -> {
                    // Bear ears take only 60% of the perk.
                    val g = dd.rotate(-perk * 0.6, 82.0, 96.0)
                    shape(g, circle(80.0, 84.0, 22.0), fill = body.body, line = 5.0)
                    g.fill(circle(80.0, 84.0, 11.0), body.inner)
                }
                // Never reached, because droopy already covers floppy. It stays so the `when`
                // stays exhaustive.
                Ears.FLOPPY -> {}
            }
        }
    }
}

/**
 * The gaze nudges the eyes by up to 6 sideways and 4 vertically. The baby scale is applied about
 * (120, 140). A pose eye override replaces everything else; otherwise mood eyes draw with a blink.
 */
private fun drawEyes(mood: Mood, react: PetPose, eyesScale: Double, face0: Ctx, pet: Ctx, t: Double) {
    // the gaze shifts the eyes a touch
    val face = face0.translate(react.gazeX * 6, react.gazeY * 4)
    // A scale of exactly 1.0 skips the extra transform.
    val base = if (eyesScale == 1.0) face else face.translate(120.0, 140.0).scale(eyesScale).translate(-120.0, -140.0)
    // An override skips both the blink and the mood eyes.
    if (react.eyes != Eyes.NORMAL) {
        drawEyeOverride(react.eyes, base, t)
        return
    }
    // Blinks every 3.8 s, and each blink lasts the first 0.14 s of the cycle. sin(ph / 0.14 × π)
    // peaks at 1 when ph = 0.07. Sleepy eyes never blink on their own; only the pose's lids move
    // them.
    val ph = t % 3.8
    val cycle = if (mood == Mood.SLEEPY || ph > 0.14) 0.0 else sin(ph / 0.14 * PI)
    // Whichever is more closed wins, the blink or the pose's lids. A fully shut lid squashes the
    // eye about y = 134 to 8% of its height.
    val lid = max(cycle, react.lids)
    val eye = base.translate(0.0, 134.0).scale(1.0, 1.0 - lid * 0.92).translate(0.0, -134.0)

    when (mood) {
        Mood.RADIANT, Mood.HAPPY -> {
            // Radiant eyes are a size larger than happy ones.
            val w = if (mood == Mood.RADIANT) 14.0 else 12.0
            val h = if (mood == Mood.RADIANT) 16.0 else 14.0
            eye.fill(ellipse(96.0, 134.0, w, h), ink())
            eye.fill(ellipse(144.0, 134.0, w, h), ink())
            // Two large highlights and two small ones, with the same offsets on each eye.
            for (s in listOf(Triple(90.0, 127.0, 5.0), Triple(138.0, 127.0, 5.0), Triple(101.0, 141.0, 2.2), Triple(149.0, 141.0, 2.2))) {
                eye.fill(circle(s.first, s.second, s.third), Color.White)
            }
            // Radiant adds a four-point gold glint to each eye.
            if (mood == Mood.RADIANT) {
                val gold = hex(0xFFF6B0)
                eye.fill(SvgPath.path("M101 126 Q101 133 108 133 Q101 133 101 140 Q101 133 94 133 Q101 133 101 126 Z"), gold)
                eye.fill(SvgPath.path("M149 126 Q149 133 156 133 Q149 133 149 140 Q149 133 142 133 Q149 133 149 126 Z"), gold)
            }
        }
        Mood.SLEEPY -> {
            shape(eye, "M84 132 Q96 143 108 132", line = 5.0)
            shape(eye, "M132 132 Q144 143 156 132", line = 5.0)
        }
        Mood.MEH -> {
            shape(eye, "M83 132 L109 132", line = 5.0)
            shape(eye, "M131 132 L157 132", line = 5.0)
            eye.fill(circle(96.0, 139.0, 4.5), ink())
            eye.fill(circle(144.0, 139.0, 4.5), ink())
        }
        Mood.SCRUFFY -> {
            eye.fill(circle(96.0, 136.0, 7.5), ink())
            eye.fill(circle(144.0, 138.0, 6.0), ink())
            eye.fill(circle(93.0, 133.0, 2.0), Color.White)
            shape(eye, "M84 128 L108 124", line = 4.0)
            // Under-eye bags draw on the unposed context at 55% opacity.
            shape(pet.opacity(0.55), "M84 149 Q96 155 108 149", line = 3.0)
            shape(pet.opacity(0.55), "M132 151 Q144 157 156 151", line = 3.0)
        }
        Mood.GREMLIN -> {
            // An oversized bloodshot left eye and a squinting chevron right eye.
            shape(eye, circle(94.0, 132.0, 18.0), fill = pal(0xFFFFFBEA), line = 4.0)
            shape(eye, "M78 124 l9 4 M77 138 l10 -2 M86 147 l5 -6 M108 120 l-6 6", line = 2.0, outline = pal(0xFFFF4D3D))
            // the pupil wanders
            eye.fill(circle(101 + sin(t * 1.7) * 2.5, 140 + cos(t * 1.3) * 2.5, 5.5), ink())
            // The right eye is a chevron line rather than a filled eye.
            shape(eye, "M134 128 L157 135 L134 142", line = 5.0)
            shape(pet.opacity(0.55), "M78 156 Q94 164 110 156", line = 3.0)
            shape(pet.opacity(0.55), "M132 152 Q146 158 158 152", line = 3.0)
        }
    }
}

private fun drawMouth(mood: Mood, react: PetPose, pet: Ctx, t: Double) {
    // A pose mouth override replaces the mood's mouth.
    if (react.mouth != Mouth.NORMAL) {
        drawMouthOverride(react.mouth, pet)
        return
    }
    // Covers every Mood, so adding one forces a mouth for it.
    when (mood) {
        Mood.RADIANT -> {
            shape(pet, "M103 155 Q120 180 137 155 Z", fill = ink(), line = 3.0)
            pet.fill(ellipse(120.0, 167.0, 8.0, 4.5), pal(0xFFFF4D3D))
        }
        Mood.HAPPY -> shape(pet, "M108 158 Q114 166 120 158 Q126 166 132 158", line = 4.0)
        Mood.MEH -> shape(pet, "M108 162 L132 162", line = 4.0)
        Mood.SCRUFFY -> shape(pet, "M105 166 Q112 157 120 163 Q128 169 135 160", line = 4.0)
        Mood.GREMLIN -> {
            shape(pet, "M99 168 Q120 152 143 166", line = 5.0)
            shape(pet, "M111 162 L115 173 L120 160 Z", fill = pal(0xFFFFFBEA), line = 2.5)
            // The drip stretches ±15% about its top at (138, 165), so it appears to swell and
            // shrink.
            shape(pet.translate(138.0, 165.0).scale(1.0, 1.0 + sin(t * 1.4) * 0.15).translate(-138.0, -165.0), "M138 165 Q141 178 137 185 Q133 178 138 165 Z", fill = hex(0x9FD8FF), line = 2.0)
        }
        // The sleeping mouth breathes: its height runs from 2.5 to 5.5.
        Mood.SLEEPY -> pet.fill(ellipse(120.0, 162.0, 5.0, 4.0 + sin(t * 1.5) * 1.5), ink())
    }
}

/**
 * Everything here draws on the context it is given, which is `sitting` in drawPetWithHug, so these
 * extras ignore the pose.
 */
private fun drawMoodExtras(mood: Mood, fx: GestureKind?, pet: Ctx, t: Double) {
    if (mood == Mood.SCRUFFY) {
        // Rotated −28 about its own centre at (166, 98).
        val waft = pet.rotate(-28.0, 166.0, 98.0)
        shape(waft, roundedRect(148.0, 91.0, 36.0, 14.0, 7.0), fill = hex(0xF2C49B), line = 3.0)
        waft.fill(rect(160.0, 92.0, 12.0, 12.0), hex(0xE9A97A))
    }

    if (mood == Mood.GREMLIN) {
        shape(pet, roundedRect(113.0, 54.0, 13.0, 22.0, 5.0), fill = hex(0xFFF3D6), line = 3.5)
        shape(pet, "M96 60 Q119 28 143 60 Q119 66 96 60 Z", fill = pal(0xFFFF4D3D), line = 3.5)
        for (s in listOf(Triple(110.0, 50.0, 3.5), Triple(126.0, 46.0, 3.0), Triple(132.0, 55.0, 2.5))) pet.fill(circle(s.first, s.second, s.third), Color.White)
    }

    // stink lines rise and fade
    if (mood.isUgly) {
        // Evaluates as (8t) % 10, so the lines rise 10 units every 1.25 s and then restart. The
        // opacity falls from 0.95 toward about 0.27. For example, at t = 1 the rise is 8 and the
        // opacity is 0.95 × (1 − 8/14) ≈ 0.41.
        val rise = 8.0 * t % 10.0
        val stink = pet.translate(sin(t * 2.0) * 2.0, -rise).opacity((1.0 - rise / 14.0) * 0.95)
        for (d in listOf(
            "M48 78 q-9 -10 0 -20 q9 -10 0 -20",
            "M190 70 q-9 -10 0 -20 q9 -10 0 -20",
            "M210 104 q-7 -8 0 -16 q7 -8 0 -16",
        )) {
            shape(stink, d, line = 4.5, outline = hex(0x7FA65A))
        }
    }

    // two flies buzzing along dashed trails
    if (mood == Mood.GREMLIN) {
        val dash = floatArrayOf(3f, 6f)
        // Both trails use a 3-on, 6-off dash.
        pet.stroke(SvgPath.path(PetPaths.FLY_TRAILS[0]), ink(), 2.0, StrokeCap.Round, StrokeJoin.Miter, dash)
        pet.stroke(SvgPath.path(PetPaths.FLY_TRAILS[1]), ink(), 2.0, StrokeCap.Round, StrokeJoin.Miter, dash)
        // Indexed at 0 and 1, so flyCentres must return at least two centres.
        val centres = PetPaths.flyCentres(t)
        drawFly(pet, centres[0].first, centres[0].second, t)
        // The second fly's wings run half a second out of phase with the first's.
        drawFly(pet, centres[1].first, centres[1].second, t + 0.5)
    }

    if (mood == Mood.RADIANT) {
        // four-point sparkles, each twinkling on its own phase
        var i = 0
        for (s in listOf(doubleArrayOf(34.0, 70.0, 12.0), doubleArrayOf(206.0, 60.0, 14.0), doubleArrayOf(214.0, 184.0, 8.0), doubleArrayOf(24.0, 189.0, 7.0))) {
            // Each sparkle's scale runs from 0.5 to 1.0, and each one is offset by 1.7 rad so they
            // never pulse together.
            val k = 0.75 + 0.25 * sin(t * 3.0 + i * 1.7)
            shape(pet.translate(s[0], s[1]).scale(k), fourPointStar(s[2]), fill = pal(0xFFFFD23F), line = 3.0)
            i++
        }
    }

    // little hearts rise and fade
    if (mood == Mood.RADIANT || mood == Mood.HAPPY) {
        var i = 0
        for (h in listOf(doubleArrayOf(186.0, 92.0, 14.0, 1.0), doubleArrayOf(40.0, 120.0, -16.0, 0.75))) {
            // The rise loops every 22 units. The second heart starts 11 units later, half a cycle
            // behind.
            val rise = (t * 12 + i * 11) % 22.0
            // The opacity bottoms out near 0.15 before the loop restarts. Order matters: translate
            // to the anchor minus the rise, then rotate by the heart's tilt, then scale by its
            // size.
            val heart = pet.opacity(1.0 - rise / 26.0).translate(h[0], h[1] - rise).rotate(h[2]).scale(h[3])
            shape(
                heart,
                "M0 5 C0 -2, 9 -2, 9 5 C9 -2, 18 -2, 18 5 C18 11, 9 16, 9 19 C9 16, 0 11, 0 5 Z",
                fill = pal(0xFFFF5FA2),
                line = 3.0,
            )
            // The counter offsets the second heart's phase.
            i++
        }
    }

    // sleepy z's drift up, unless a night gesture is showing
    if (mood == Mood.SLEEPY && fx != GestureKind.NIGHT) {
        // (6t) % 12 loops every 2 s. The z's drift 0.4 sideways per unit of rise and fade from 1
        // to 0.25.
        val z = t * 6 % 12.0
        val zz = pet.translate(0.4 * z, -z).opacity(1.0 - z / 16.0)
        shape(zz, "M176 72 L190 72 L176 88 L190 88", line = 4.0)
        shape(zz, "M198 46 L208 46 L198 58 L208 58", line = 3.0)
    }
}

private fun drawFly(pet: Ctx, x: Double, y: Double, t: Double) {
    for (side in listOf(-1.0, 1.0)) {
        // Wing height flutters between 2.3 and 4.7 at 40 rad/s.
        val flap = sin(t * 40.0) * 1.2 + 3.5
        shape(pet.opacity(0.9).translate(x + 5 * side, y - 6).rotate(side * 30.0), ellipse(0.0, 0.0, 6.0, flap), fill = Color.White, line = 2.0)
    }
    // The body is drawn last, over the wings.
    pet.fill(circle(x, y, 5.0), ink())
}

/** Offset for ear-anchored gear, by ear shape; drooping ears share one fixed spot. */
fun earTop(ears: Ears, droopy: Boolean, flat: Double): Pair<Double, Double> {
    // Drooping ears share (6, 49) regardless of shape. Flattening pushes upright anchors down:
    // bunny from 0 to 28, kitty from 12 to 38, bear from 36 to 41.
    if (droopy) return 6.0 to 49.0
    return when (ears) {
        Ears.BUNNY -> 0.0 to 28 * flat
        Ears.KITTY -> (-4.0) to (12 + 26 * flat)
        Ears.BEAR -> (-6.0) to (36 + 5 * flat)
        Ears.FLOPPY -> 6.0 to 49.0
    }
}

private fun drawGear(gear: Gear, ear: Pair<Double, Double>, pet: Ctx, t: Double, finish: Finish?, calm: Boolean) {
    // The plain outfit always draws. The finish passes below only redraw it as masks to tint it.
    drawOutfit(gear, ear, pet, t)
    if (finish != null && gear != Gear.NONE) {
        val art = GearArtLibrary.entry(gear)
        // Only built-in gear or gear with library art gets a finish.
        if (gear in Gear.builtIn || art != null) {
            // a generous fixed window over the pet and all of its hats, every finish effect is clipped to
            // what is actually drawn, so oversizing it cannot bleed out on the backdrop.
            val coverage = rect(-40.0, -40.0, 320.0, 320.0)
            val (starA, starB) = sparkleSpots(gear, ear, art)
            val sheen = pet.opacity(1.0)
            // Below API level 29 the shiny sheen falls back to plain SrcOver.
            val blendMode = if (Build.VERSION.SDK_INT >= 29) BlendMode.Softlight else BlendMode.SrcOver

            // Each layer redraws the outfit as the destination. The gradient then fills the
            // coverage window with SrcIn, so colour only lands where outfit pixels already exist.
            when (finish) {
                // shiny: an iridescent sheen laid over the gear
                Finish.SHINY -> pet.layer(blendMode, 0.9f, {
                    drawOutfit(gear, ear, pet, t)
                }) {
                    sheen.fillBrush(
                        coverage,
                        Brush.linearGradient(
                            0.00f to Color.White,
                            0.35f to pal(0xFFDFF0FF),
                            0.65f to pal(0xFFFFE3EE),
                            1.00f to pal(0xFFC8D2FF),
                            start = Offset(40f, 20f),
                            end = Offset(200f, 200f),
                        ),
                        BlendMode.SrcIn,
                    )
                }

                // golden: a warm gradient multiplied over the gear
                Finish.GOLDEN -> pet.layer(BlendMode.Multiply, 1.0f, {
                    drawOutfit(gear, ear, pet, t)
                }) {
                    sheen.fillBrush(
                        coverage,
                        Brush.linearGradient(
                            0.00f to pal(0xFFFFF4C8),
                            0.45f to pal(0xFFFFD23F),
                            1.00f to deepGold,
                            start = Offset(0f, 20f),
                            end = Offset(0f, 220f),
                        ),
                        BlendMode.SrcIn,
                    )
                }
            }
            // a light streak across the gear on a 35° diagonal (0.6108652381980153 rad), doubled for shiny;
            // further streaks step along the diagonal's normal
            val shiny = finish == Finish.SHINY
            // (dx, dy) is the streak's unit direction. dy is negative, so the streak rises to the
            // right on screen, where y points down.
            val dx = cos(0.6108652381980153)
            val dy = -sin(0.6108652381980153)
            // (nx, ny) is the perpendicular, along which any further streaks are stepped.
            val nx = -dy
            val ny = dx
            // The streaks are anchored 30 left of and 10 below the first sparkle.
            val centre = starA.first - 30.0
            val centreY = starA.second + 10.0
            // The outfit is redrawn once more as the mask, so the SrcIn streaks stay on the gear.
            pet.layer(BlendMode.SrcOver, if (shiny) 0.6f else 0.55f, {
                drawOutfit(gear, ear, pet, t)
            }) {
                // Shiny draws a 9-wide streak plus a 4-wide streak 15 units along the normal.
                // Golden draws a single 7-wide streak.
                for ((along, width) in if (shiny) listOf(0.0 to 9.0, 15.0 to 4.0) else listOf(0.0 to 7.0)) {
                    val py = centreY + along * ny
                    val px = centre + nx * along
                    val stroke = Path()
                    // Each streak is a 60-unit segment centred on its point.
                    stroke.moveTo((px - dx * 30.0).toFloat(), (py - dy * 30.0).toFloat())
                    stroke.lineTo((px + dx * 30.0).toFloat(), (py + dy * 30.0).toFloat())
                    sheen.stroke(
                        stroke,
                        Color.White,
                        width,
                        blendMode = BlendMode.SrcIn,
                    )
                }
            }
            // two sparkles: white for shiny, gold for golden
            val twinkle = if (shiny) Color.White else pal(0xFFFFD23F)
            var i = 0
            // The index gives each sparkle its own twinkle phase.
            for ((star, size) in listOf(starA to 7.0, starB to 4.5)) {
                val (x, y) = star
                shape(pet.translate(x, y).scale(sparkleScale(i, t, calm)), fourPointStar(size), fill = twinkle, line = 2.5)
                i++
            }
        }
    }
}

/** A sparkle's size over time, out of phase per sparkle and never below 0.55; held still when [calm]. */
fun sparkleScale(index: Int, t: Double, calm: Boolean): Double {
    // Calm holds the scale at a fixed 0.85, so the card editor's still pet keeps steady sparkles.
    if (calm) return 0.85
    // The max clamps the negative half of the wave, so each sparkle rests at 0.55 for half its
    // cycle and peaks at 1.0.
    return 0.55 + 0.45 * max(0.0, sin(t * 2.4 + index * 1.7))
}

/** Where the two sparkles twinkle on each hat, in the same pet-local units the outfit draws in. */
private fun sparkleSpots(
    gear: Gear,
    ear: Pair<Double, Double>,
    art: GearArtLibrary.Entry?,
): Pair<Pair<Double, Double>, Pair<Double, Double>> {
    fun spots(ax: Double, ay: Double, bx: Double, by: Double) = (ax to ay) to (bx to by)
    val (nx, ny) = ear
    return when (gear) {
        Gear.CROWN -> spots(142.0, 44.0, 96.0, 58.0)
        // The flower rides the left ear offset. The bow subtracts nx because its right-ear context
        // translates by the negated x offset.
        Gear.FLOWER -> spots(102 + nx, 18 + ny, 70 + nx, 40 + ny)
        Gear.BERET -> spots(156.0, 60.0, 86.0, 70.0)
        Gear.HEADPHONES -> spots(182.0, 104.0, 56.0, 104.0)
        Gear.MIC -> spots(230.0, 132.0, 204.0, 160.0)
        Gear.MOON -> spots(138.0, 94.0, 106.0, 112.0)
        Gear.BOW -> spots(172 - nx, 16 + ny, 130 - nx, 44 + ny)
        Gear.PARTY_HAT -> spots(148.0, 40.0, 100.0, 66.0)
        Gear.SHADES -> spots(172.0, 118.0, 70.0, 120.0)
        Gear.CHEF -> spots(156.0, 38.0, 94.0, 50.0)
        Gear.SCARF -> spots(192.0, 176.0, 52.0, 176.0)
        Gear.FROG -> spots(154.0, 44.0, 88.0, 52.0)
        Gear.HALO -> {
            // Matches the halo's resting height in drawOutfit without its wobble. For example, ny
            // = 36 gives a ring at 46.2 and sparkles at y 36.2 and 50.2.
            val ring = 12.0 + ny * 0.95
            spots(154.0, ring - 10.0, 88.0, ring + 4.0)
        }
        Gear.UMBRELLA -> spots(186.0, 40.0, 60.0, 40.0)
        else -> {
            // For library gear, the union of all path bounds decides where the sparkles sit.
            val first = art?.paths?.firstOrNull()
            if (art != null && first != null) {
                var left = first.getBounds().left
                var top = first.getBounds().top
                var right = first.getBounds().right
                var bottom = first.getBounds().bottom
                for (p in art.paths.drop(1)) {
                    val b = p.getBounds()
                    left = min(left, b.left)
                    top = min(top, b.top)
                    right = max(right, b.right)
                    bottom = max(bottom, b.bottom)
                }
                // the top-right corner of the art's bounds, and the middle of its left side
                spots(right - 4.0, top + 4.0, left + 6.0, (top + bottom) / 2.0)
            } else {
                // Gear with no art falls back to the crown's spots.
                spots(142.0, 44.0, 96.0, 58.0)
            }
        }
    }
}

/** Draws the worn gear; gear without built-in art falls through to [drawDropped]. */
private fun drawOutfit(gear: Gear, ear: Pair<Double, Double>, pet: Ctx, t: Double) {
    // The left-ear context shifts by the ear offset. The right one negates x, so mirrored ears
    // share one offset.
    val headL = pet.translate(ear.first, ear.second)
    val headR = pet.translate(-ear.first, ear.second)
    val mono = pal(0xFFFFD23F)
    val accent = pal(0xFFFF4D3D)
    val wash = pal(0xFFFF5FA2)
    val dark = pal(0xFF2F4BFF)

    when (gear) {
        Gear.CROWN -> {
            shape(pet, "M96 78 L100 48 L113 63 L120 40 L127 63 L140 48 L144 78 Z", fill = mono, line = 4.0)
            shape(pet, circle(120.0, 66.0, 4.5), fill = accent, line = 2.5)
        }
        Gear.FLOWER -> {
            // Four petals around a centre disc, all riding the left ear.
            for ((ax, ay) in listOf(78.0 to 24.0, 94.0 to 24.0, 80.0 to 38.0, 93.0 to 38.0)) shape(headL, circle(ax, ay, 8.0), fill = Color.White, line = 3.0)
            shape(headL, circle(86.0, 31.0, 6.5), fill = mono, line = 3.0)
        }
        Gear.BERET -> {
            shape(pet, "M84 84 C78 56, 160 50, 158 82 C140 72, 102 72, 84 84 Z", fill = accent, line = 4.0)
            shape(pet, "M124 58 L128 47", line = 4.0)
        }
        Gear.HEADPHONES -> {
            shape(pet, "M66 124 C62 44, 178 44, 174 124", line = 8.0)
            shape(pet, roundedRect(52.0, 110.0, 24.0, 38.0, 11.0), fill = dark, line = 4.0)
            shape(pet, roundedRect(164.0, 110.0, 24.0, 38.0, 11.0), fill = dark, line = 4.0)
        }
        Gear.MIC -> {
            shape(pet, "M194 172 L212 150", line = 7.0)
            shape(pet, circle(216.0, 144.0, 11.0), fill = hex(0xD9DEEA), line = 4.0)
            // music notes bob beside the mic
            val notes = pet.translate(0.0, sin(t * 2) * 3)
            shape(notes, "M30 70 L30 46 L44 42 L44 64", line = 3.5)
            notes.fill(ellipse(26.0, 70.0, 5.0, 4.0), ink())
            notes.fill(ellipse(40.0, 65.0, 5.0, 4.0), ink())
        }
        Gear.MOON -> {
            shape(pet, "M112 98 A12 12 0 1 0 130 112 A9 9 0 1 1 112 98 Z", fill = mono, line = 3.0)
            // Stars pulse between 0.2 and 1.0 opacity.
            val star = pet.opacity(0.6 + 0.4 * sin(t * 2.5))
            star.fill(circle(200.0, 56.0, 3.0), mono)
            star.fill(circle(40.0, 64.0, 2.5), mono)
        }
        Gear.BOW -> {
            shape(headR, "M150 30 L134 20 L134 42 Z", fill = wash, line = 3.5)
            shape(headR, "M150 30 L166 20 L166 42 Z", fill = wash, line = 3.5)
            shape(headR, circle(150.0, 31.0, 5.0), fill = wash, line = 3.0)
        }
        Gear.PARTY_HAT -> {
            // The hat tilts 7 ± 1.5 about the brim centre at (120, 82). The pompom also bobs.
            val jaunt = pet.rotate(7 + sin(t * 1.6) * 1.5, 120.0, 82.0)
            shape(jaunt, "M97 82 L120 24 L143 82 Z", fill = wash, line = 4.0)
            for ((dx, dy, r, col) in listOf(Quad(113.0, 62.0, 3.2, mono), Quad(125.0, 52.0, 3.2, dark), Quad(126.0, 70.0, 3.2, mono), Quad(112.0, 76.0, 2.6, dark))) {
                jaunt.fill(circle(dx, dy, r), col)
            }
            shape(jaunt, "M97 82 Q120 88 143 82", line = 4.0)
            shape(jaunt, circle(120.0, 24.0 + sin(t * 4) * 1.5, 7.0), fill = mono, line = 3.5)
        }
        Gear.SHADES -> {
            for (ex in listOf(96.0, 144.0)) {
                val g = pet.translate(ex, 130.0)
                shape(g, "M0 -5 C-6 -15 -22 -10 -20 3 C-18 15 -4 20 0 27 C4 20 18 15 20 3 C22 -10 6 -15 0 -5 Z", fill = wash, line = 4.0)
                shape(g, "M-12 -1 Q-10 -6 -5 -6", line = 3.0, outline = Color.White)
            }
            shape(pet, "M115 130 Q120 124 125 130", line = 4.0)
            shape(pet, "M75 132 L57 124 M165 132 L183 124", line = 4.0)
            // Glints only during the positive half of the sine and stays invisible otherwise.
            pet.opacity(0.9 * max(0.0, sin(t * 1.4))).translate(160.0, 123.0).fill(fourPointStar(6.0), Color.White)
        }
        Gear.CHEF -> {
            shape(pet, "M100 74 C80 74 80 46 100 46 C102 28 138 28 140 46 C160 46 160 74 140 74 Z", fill = Color.White, line = 4.0)
            shape(pet, "M111 70 L110 54 M120 70 L120 46 M129 70 L130 54", line = 2.5, outline = hex(0xC9CFE0))
            // the brim
            shape(pet, roundedRect(98.0, 72.0, 44.0, 14.0, 4.0), fill = Color.White, line = 4.0)
        }
        Gear.SCARF -> {
            // The scarf tail waves ±4 about its knot at (150, 196). The neck wrap is drawn
            // afterwards, on top of it.
            val wave = pet.rotate(sin(t * 2.2) * 4, 150.0, 196.0)
            shape(wave, "M138 196 L152 236 L172 230 L162 192 Z", fill = accent, line = 4.0)
            shape(wave, "M146 216 L166 210 M150 228 L170 222", line = 3.0, outline = pal(0xFFFFFBEA))
            // fringe at the flicked end
            shape(wave, "M152 236 l-2 6 M159 234 l-2 6 M166 232 l-2 6 M172 230 l-1 6", line = 2.5)
            // the wrap at the neck, drawn over the tail
            shape(pet, "M45 172 Q120 204 195 172 L197 192 Q120 226 43 192 Z", fill = accent, line = 4.0)
            shape(pet, "M76 186 L74 207 M104 193 L103 214 M134 193 L135 214 M164 186 L166 207", line = 3.0, outline = pal(0xFFFFFBEA))
        }
        Gear.FROG -> {
            val green = pal(0xFF3DDC97)
            // a frog hood with bulging eyes
            shape(pet, "M92 84 C88 56 152 56 148 84 Q120 92 92 84 Z", fill = green, line = 4.0)
            for ((ex, side) in listOf(103.0 to -1.0, 137.0 to 1.0)) {
                shape(pet, circle(ex, 58.0, 13.0), fill = green, line = 4.0)
                shape(pet, circle(ex, 58.0, 8.5), fill = Color.White, line = 2.5)
                // Each pupil sits slightly outward and wanders ±2 together with the other.
                pet.fill(circle((ex + side * 1.5 + sin(t * 1.3) * 2), 59.0, 4.0), ink())
            }
            shape(pet, "M108 78 Q120 85 132 78", line = 3.0)
            // the hood's cheek blush
            pet.fill(circle(100.0, 72.0, 3.5), accent.copy(alpha = 0.55f))
            pet.fill(circle(140.0, 72.0, 3.5), accent.copy(alpha = 0.55f))
        }
        Gear.HALO -> {
            // The same 12 + 0.95 × ear-y base that sparkleSpots uses, plus a ±2.5 bob.
            val lift = 12 + ear.second * 0.95 + sin(t * 2) * 2.5
            val ring = ellipse(120.0, lift, 30.0, 8.0)
            shape(pet, ring, line = 11.0)
            // The ring is stroked twice: 11 wide in ink, then 5 wide in gold on top.
            pet.stroke(ring, mono, 5.0)
            val twinkle = max(0.0, sin(t * 2.6))
            // The twinkle scale sits at 0 for half of each cycle.
            shape(pet.translate(143.0, lift - 7).scale(twinkle), fourPointStar(9.0), fill = Color.White, line = 2.5)
        }
        Gear.UMBRELLA -> {
            val brolly = dark
            // Evaluates as (40t) % 20, so the rain dashes fall 20 units every half second and snap
            // back.
            shape(pet.translate(0.0, 40.0 * t % 20.0), "M40 70 l-4 10 M30 92 l-4 10 M204 78 l-4 10 M214 100 l-4 10", line = 3.0, outline = brolly)
            // pole and handle first, so the canopy draws over them
            shape(pet, "M120 48 C152 70, 202 112, 196 166", line = 4.0)
            shape(pet, "M58 48 Q120 -12 182 48 Q166 40 151 48 Q135 40 120 48 Q105 40 89 48 Q74 40 58 48 Z", fill = brolly, line = 4.0)
        }
        else -> drawDropped(gear, pet, headL, headR, t)
    }
}

/**
 * Gear drawn from its `GearArtLibrary` layers, in order: each layer rides the pet or one ear and
 * brings its own motion, opacity, fill and stroke.
 */
private fun drawDropped(gear: Gear, pet: Ctx, leftEar: Ctx, rightEar: Ctx, t: Double) {
    // Gear missing from the library draws nothing.
    val entry = GearArtLibrary.entry(gear) ?: return
    // zip stops at the shorter list, so a layer without a parsed path is skipped.
    for ((layer, path) in entry.art.layers.zip(entry.paths)) {
        // Picks the pet or one of the ear contexts as the layer's base.
        val anchor = when (layer.on) {
            GearArt.Anchor.PET -> pet
            GearArt.Anchor.LEFT_EAR -> leftEar
            GearArt.Anchor.RIGHT_EAR -> rightEar
        }
        var a = anchor
        // A missing opacity counts as fully opaque.
        var opacity = layer.opacity ?: 1.0
        when (val motion = layer.motion) {
            is GearArt.Motion.Sway -> a = a.rotate(
                motion.tilt + motion.amount * sin(motion.speed * t),
                motion.around[0].toDouble(),
                motion.around[1].toDouble(),
            )
            is GearArt.Motion.Bob -> a = a.translate(0.0, motion.amount * sin(motion.speed * t))
            is GearArt.Motion.Twinkle -> {
                // The opacity swings between (1 − amount) and 1 + amount and is clamped to [0, 1].
                // For example, amount 0.4 ranges from 0.2 to 1.0.
                val catchlight = min(1.0, max(0.0, (1.0 - motion.amount) + motion.amount * sin(motion.speed * t)))
                opacity *= catchlight
            }
            null -> {}
        }
        // Multiplies into the context's existing alpha, so an anchor's own fade carries through.
        a = a.opacity(a.alpha * opacity)
        shape(
            a,
            path,
            fill = layer.fill?.let { it.inkColor() },
            line = layer.line ?: 0.0,
            outline = layer.stroke?.let { it.inkColor() } ?: ink(),
        )
    }
}

/** The gear the pet shows: none for a gremlin or a baby, otherwise the day's pick. */
fun resolvedGear(look: PetLook): Gear {
    // Gremlins and babies never wear gear, whatever the look or scene asks for.
    if (look.mood == Mood.GREMLIN || look.baby != null) return Gear.NONE
    // The look's pick and the scene are handed over together.
    return DayProps.gear(look.gear, look.scene)
}

/** The day's backing props, by the scene the pet is wearing them in. */
fun sceneProps(look: PetLook): DayProps.Props {
    val s = look.scene
    // With no scene, the props object is built with its defaults.
    if (s == null) return DayProps.Props()
    // A baby's left ear, when set, stands in for the look's ears.
    return DayProps.props(s, look.baby?.leftEars ?: look.ears)
}
