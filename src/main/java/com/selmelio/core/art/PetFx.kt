/*
 * Draws a gesture's props onto the pet for one frame. drawFx chooses a branch by gesture kind and
 * paints fixed paths in design coordinates through two drawing contexts, layer and body. The clock
 * t drives all motion through sine terms. Pose fields shift, fade, tilt or count the props, and a
 * tapped spot places and mirrors the smooch and poke effects. No state is kept between calls, so
 * every frame is rebuilt from the arguments alone.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import kotlin.math.abs
import kotlin.math.sin

/**
 * Draws the prop / exaggeration layer for a gesture. [t] is the animation clock,
 * [bodyColor] tints the arm drawn for the wave and high-five gestures.
 */
internal fun drawFx(
    fx: GestureKind, layer: Ctx, body: Ctx, bodyColor: Color, t: Double,
    pose: PetPose, spot: Spot?,
) {
    // With no spot, side is 1.0, so every branch that checks side < 0 draws unmirrored.
    val side = spot?.side ?: 1.0
    // The palette is resolved through pal once per call and shared by the branches below.
    val pinkDark = pal(0xFFFF4D3DL)
    val pink = pal(0xFFFF5FA2L)
    val warm = pal(0xFFFFD23FL)
    val blue = pal(0xFF2F4BFFL)
    val cream = pal(0xFFFFD9C2L)
    when (fx) {

        GestureKind.SMOOCH -> {
            // the smooch plants on the tapped cheek and faces it — flip the layer for a left-screen tap
            var bd = body
            if (spot != null) {
                // The smooch paths are drawn around (157, 152), so this offset moves them onto the
                // tap: a spot at (200, 160) gives dx 43 and dy 8.
                val dx = spot.designX - 157.0
                val dy = spot.designY - 152.0
                bd = bd.translate(dx, dy)
                // Translating by 314 and then scaling x by -1 maps x to 314 - x. That mirrors
                // about x = 157, the smooch's own centre, so the mark stays on the spot while
                // facing the other way.
                if (side < 0) bd = bd.translate(314.0, 0.0).scale(-1.0, 1.0)
            }
            val bigHeartC = bd.rotate(-14.0, 160.0, 152.0)
            bigHeartC.shape("M146 152 Q151 145 157 149 Q163 145 168 152 Q157 156 146 152 Z", pinkDark, 2.5)
            bigHeartC.shape("M146 152 Q157 164 168 152 Q157 156 146 152 Z", pinkDark, 2.5)
            // a heart bobbing beside the face
            val lay = if (side < 0) layer.mirror() else layer
            val hx = 162.0 + 16.0
            // The small heart bobs 3 units either side of y = 38, at three radians per unit of t.
            val hy = 38.0 + sin(t * 3.0) * 3.0
            val heartC = lay.translate(hx, hy).rotate(14.0)
            heartC.shape("M0 10 Q8 0 17 6 Q26 0 34 10 Q17 16 0 10 Z", pinkDark, 3.0)
            heartC.shape("M0 10 Q17 30 34 10 Q17 16 0 10 Z", pinkDark, 3.0)
            // dashed kiss trail
            val trailC = if (side < 0) layer.mirror() else layer
            trailC.stroke(SvgPath.path("M176 92 q4 -10 12 -16"), ink(), 3.0, StrokeCap.Round, StrokeJoin.Miter, dash = floatArrayOf(2f, 6f))
        }

        GestureKind.FLOWERS -> {
            // stems out of the paws + three flowers
            layer.shape("M184 190 L162 170 M186 190 L188 158 M188 190 L210 172", null, 4.0, Color(0xFF2E9E6A))
            // Each Flower is destructured into centre, radius and petal colour. The warm centre
            // below is drawn at 0.4 of that radius, for example 4.4 for the 11-unit flower.
            for ((x, y, rr, c) in listOf(
                Flower(160.0, 168.0, 10.0, pink),
                Flower(188.0, 156.0, 11.0, Color.White),
                Flower(211.0, 170.0, 10.0, pinkDark),
            )) {
                layer.shape(circle(x, y, rr), c, 3.0)
                layer.shape(circle(x, y, rr * 0.4), warm, 3.0)
            }
            // wrapped bouquet held at the chest
            layer.shape("M166 186 L208 186 L194 216 L180 216 Z", blue, 4.0)
        }

        GestureKind.POKE -> {
            var tp = layer
            if (spot != null) {
                // The origin moves to the tapped point, and x flips for a left-side tap so the
                // finger comes from the other side.
                tp = tp.translate(spot.designX, spot.designY).let { if (side < 0) it.scale(-1.0, 1.0) else it }
                // nose boop
                tp = tp.rotate(10.0).translate(-196.0, -154.0)
                // tiny flattened-nose blob at the poke point, fading with shove
                val courage = 1.0 - minOf(1.0, pose.propShiftX / 40.0)
                if (courage > 0.05) {
                    body.opacity(courage * 0.2 * minOf(1.0, pose.prop)).fill(ellipse(spot.designX, spot.designY, 13.0, 11.0), ink())
                }
            }
            // Only the positive half of the sine is kept, so the finger jabs forward by 0 to 4
            // units and never pulls back past propShiftX.
            val fb = tp.translate(pose.propShiftX + maxOf(0.0, sin(t * 10.0)) * 4.0, 0.0)
            fb.shape("M290 146 L206 146 Q196 146 196 154 Q196 162 206 162 L290 162 Z", cream, 4.0)
            fb.shape("M203 149 Q200 154 203 159", null, 2.5)
            // swoosh lines
            tp.shape("M188 138 l-8 -6 M186 154 l-10 0 M188 170 l-8 6", null, 3.5)
            tp.shape("M206 52 L202 82", null, 7.0, pinkDark)
            tp.fill(circle(200.0, 95.0, 4.5), pinkDark)
        }

        GestureKind.PAT -> {
            // The paw lifts by up to 6 units, twice per sine period, because abs folds the sine.
            // propShiftY adds on top of the lift.
            val lay = layer.translate(0.0, -abs(sin(t * 6.0)) * 6.0 + pose.propShiftY)
            lay.shape("M88 72 Q86 44 108 42 L138 42 Q158 44 154 68 Q152 80 140 80 L100 80 Q88 80 88 72 Z", cream, 4.0)
            lay.opacity(0.6).shape("M106 56 L106 70 M118 54 L118 70 M130 54 L130 70 M142 56 L142 70", null, 2.5)
            layer.shape("M70 48 q-8 6 -6 16 M170 48 q8 6 6 16", null, 3.5)
        }

        GestureKind.SQUEEZE -> {
            // The width pulses between 1.0 and 1.06, and the negative half of the sine holds it at
            // 1.0.
            val squishX = 1.0 + maxOf(0.0, sin(7.0 * t)) * 0.06
            // Composed, this maps a point p to (120 + s·(p.x − 120), 196 + s·(p.y − 180)). It
            // scales about (120, 180) and also moves the heart down 16.
            val sq = body.translate(120.0, 196.0).scale(squishX).translate(-120.0, -180.0)
            sq.shape("M120 214 C88 196, 76 182, 76 166 C76 154, 86 146, 98 146 C108 146, 116 152, 120 160 C124 152, 132 146, 142 146 C154 146, 164 154, 164 166 C164 182, 152 196, 120 214 Z", pink, 5.0)
            sq.shape("M92 162 Q96 156 104 156", null, 4.0, Color.White)
        }

        GestureKind.MORNING -> {
            // sun beams + mug
            layer.rotate(20.0 * t, 40.0, 44.0).shape("M40 18 L40 8 M16 44 L6 44 M22 26 L15 19 M58 26 L65 19 M22 62 L15 69", null, 4.0, Color(0xFFFF8A4A))
            layer.shape(circle(40.0, 44.0, 16.0), warm, 3.5)
            layer.shape(roundedRect(174.0, 158.0, 30.0, 34.0, 6.0), Color.White, 4.0)
            layer.shape("M204 166 q12 0 12 10 q0 10 -12 10", null, 4.0)
            layer.fill(rect(178.0, 164.0, 22.0, 6.0), Color(0xFF8A5A3B))
            // wisps rising
            val steam = (t * 6.0) % 6.0
            val wisps = layer.translate(0.0, -steam).opacity(1.0 - steam / 8.0)
            wisps.shape("M182 150 q-4 -6 0 -12 M193 150 q-4 -6 0 -12", null, 3.0)
        }

        GestureKind.NOTE -> {
            // envelope with a heart seal, swaying in the paw
            val fz = body.translate(0.0, pose.propShiftY).rotate(-8.0 + sin(t * 2.0) * 2.0, 120.0, 184.0)
            fz.shape(roundedRect(92.0, 166.0, 56.0, 38.0, 4.0), Color.White, 4.0)
            fz.shape("M92 168 L120 188 L148 168", null, 3.5)
            fz.shape("M114 184 C114 180, 120 180, 120 184 C120 180, 126 180, 126 184 C126 188, 120 192, 120 194 C120 192, 114 188, 114 184 Z", pinkDark, 2.0)
        }

        GestureKind.BALLOON -> {
            // tethered balloons bobbing on their strings
            val lay = layer.translate(pose.propShiftX, pose.propShiftY)
            // cols and offs each hold three entries, indexed by balloon number.
            val cols = listOf(pinkDark, pink, blue)
            val offs = listOf(0.0 to 0.0, -44.0 to -8.0, -20.0 to -34.0)
            // maxOf keeps at least one balloon even when pose.balloons is zero or negative.
            for (i in 0 until maxOf(1, pose.balloons)) {
                val (ox, oy) = offs[i]
                val phase = i.toDouble()
                // Each balloon gets its own bob phase from its index, with x and y at different
                // rates so the paths do not sync.
                val bd = lay.translate(sin(1.3 * t + phase) * 3.0 + ox, sin(1.7 * t + phase) * 4.0 + oy)
                // string first, from the paw up to the balloon's knot
                val string = Path()
                string.moveTo(196f, 170f)
                string.cubicTo(
                    204f, 140f,
                    (200.0 + ox * 0.5).toFloat(), (110.0 + 0.5 * oy).toFloat(),
                    (214.0 + ox).toFloat(), (84.0 + oy).toFloat(),
                )
                lay.stroke(string, ink(), 2.5, StrokeCap.Round, StrokeJoin.Round)
                bd.shape("M214 84 C196 72, 192 48, 206 40 C214 36, 220 42, 222 48 C226 42, 234 38, 240 44 C250 56, 236 74, 214 84 Z", cols[i], 4.0)
                bd.shape("M210 50 Q212 45 217 45", null, 3.0, Color.White)
            }
        }

        GestureKind.WAVE -> {
            // The arm swings ±(10 + armWave) degrees about the shoulder at (186, 150). With an
            // armWave of 0 the swing is ±10.
            val r = sin(t * 8.0) * (10.0 + pose.armWave)
            // the waving arm, then the motion marks beside the hand
            val hand = body.rotate(r, 186.0, 150.0)
            hand.shape("M188 150 C204 140, 214 118, 204 106 C196 98, 186 112, 180 132", bodyColor, 5.0)
            // The motion marks use the unrotated body, so they stay put while the arm swings.
            body.shape("M214 96 q8 4 10 14 M220 84 q12 6 14 22", null, 3.5)
        }

        GestureKind.HIGHFIVE -> {
            // the raised arm, tilted by the wave angle
            val handAngle = -6.0 * pose.armWave / 28.0
            val hand = body.rotate(handAngle, 186.0, 150.0)
            hand.shape("M188 150 C206 138, 214 112, 206 98 C198 88, 186 108, 180 132", bodyColor, 5.0)
            val lo = layer.translate(pose.propShiftX, pose.propShiftY) // the meet-step lean
            lo.shape("M212 92 Q206 78 214 70 L222 46 Q224 40 229 42 Q233 44 231 50 L226 66 L236 40 Q238 34 243 36 Q247 38 245 44 L236 70 L246 50 Q249 45 253 48 Q256 51 253 56 L240 82 Q236 96 222 100 Q214 100 212 92 Z", cream, 4.0)
            lo.shape("M214 76 Q204 70 200 76 Q198 82 208 86", cream, 4.0)
            lo.shape("M218 88 Q224 84 228 86", null, 2.5)
            // The spark shows only once the hands have nearly met, while propShiftX is below 8.
            if (pose.propShiftX < 8.0) {
                // impact spark at the meet point, growing with the prop
                val sc = 0.7 + minOf(1.0, pose.prop) * 0.3
                layer.translate(204.0, 82.0).scale(sc).translate(-204.0, -82.0)
                    .shape("M204 71 L207 78 L215 79 L209 84 L211 92 L204 88 L197 92 L199 84 L193 79 L201 78 Z", warm, 3.0)
                layer.shape("M190 74 l-8 -6 M188 88 l-10 0 M218 66 l6 -8 M226 76 l9 -3", null, 3.5)
            }
        }

        GestureKind.NIGHT -> {
            // starry blanket over the resting body
            layer.shape("M34 166 Q56 152 78 162 Q100 152 120 162 Q140 152 162 162 Q184 152 206 166 L208 216 L32 216 Z", blue, 5.0)
            // The six stars are filled in warm on top of the blanket, which is drawn first.
            for ((x, y, rr) in listOf(
                Triple(66.0, 186.0, 4.0), Triple(104.0, 200.0, 4.0), Triple(140.0, 182.0, 4.0),
                Triple(176.0, 202.0, 4.0), Triple(88.0, 176.0, 3.0), Triple(160.0, 176.0, 3.0),
            )) layer.fill(circle(x, y, rr), warm)
            // little nightcap with a pompom
            layer.shape("M88 78 L58 34 L120 64 Z", blue, 4.0)
            // The pompom sits at (56, 32), next to the cap's tip at (58, 34).
            layer.shape(circle(56.0, 32.0, 7.0), Color.White, 3.0)
        }
    }
}
