/*
 * Gives every gesture kind a small pictograph and a tint. The pictographs are GameArtLayer stacks
 * in a 100×100 box, drawn the way PetFx draws the gesture's prop (finger, lips, bouquet, paw,
 * heart, sun, envelope, balloon, waving hand, moon, high-five hand), and fitted to whatever canvas
 * draws them, so one icon serves a 26 dp disc, a widget bitmap or a faded stamp. The tint is the
 * gesture's own colour, one per kind, for surfaces that stand for a gesture; the icons keep their
 * marks in ink, so they still read when drawn on that tint.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.GestureKind

/** The icons' design box; drawGameArt fits it to the canvas. */
private val ICON_BOX = Size(100f, 100f)

/** The colour of [kind] as 0xAARRGGBB, for a surface that stands for that gesture. */
fun gestureTint(kind: GestureKind): Long = when (kind) {
    GestureKind.POKE -> 0xFFFF5FA2
    GestureKind.SMOOCH -> 0xFFFF4D3D
    GestureKind.FLOWERS -> 0xFFFF9EC4
    GestureKind.PAT -> 0xFFFFD23F
    GestureKind.SQUEEZE -> 0xFFC8D2FF
    GestureKind.MORNING -> 0xFFFF8A4A
    GestureKind.NOTE -> 0xFFDFF0FF
    GestureKind.BALLOON -> 0xFFFFE4CF
    GestureKind.WAVE -> 0xFF3DDC97
    GestureKind.NIGHT -> 0xFF2F4BFF
    GestureKind.HIGHFIVE -> 0xFFFFF4C8
}

/** Draws the icon of [kind], fitted and centred in this scope. */
fun DrawScope.drawGestureIcon(kind: GestureKind) {
    drawGameArt(ICON_BOX, gestureIconLayers(kind))
}

/** The layers of [kind]'s icon, back to front, in the 100×100 box. */
internal fun gestureIconLayers(kind: GestureKind): List<GameArtLayer> {
    val tint = Color(gestureTint(kind))
    val cream = pal(0xFFFFD9C2)
    val white = Color.White
    return when (kind) {
        // A fist jabbing its finger in from the right, with swoosh marks where it lands.
        GestureKind.POKE -> listOf(
            GameArtLayer("M62 42 L32 42 Q24 42 24 49 Q24 56 32 56 L62 56 Z", cream, 5.0),
            GameArtLayer("M30 45 Q27 49 30 53", stroke = 3.0),
            GameArtLayer(ArtPaths.rect(56, 34, 34, 38, 12), cream, 5.0),
            GameArtLayer("M68 50 H82 M68 62 H82", stroke = 3.5),
            GameArtLayer("M16 36 L8 30 M14 50 L4 50 M16 64 L8 70", stroke = 5.0),
        )
        // A pair of lips, the upper lip over the lower one, with a shine.
        GestureKind.SMOOCH -> listOf(
            GameArtLayer("M10 50 Q50 100 90 50 Q50 64 10 50 Z", tint, 5.0),
            GameArtLayer("M10 50 Q30 26 50 40 Q70 26 90 50 Q50 64 10 50 Z", tint, 5.0),
            GameArtLayer("M28 44 Q34 38 42 40", stroke = 4.0, strokeColor = white),
        )
        // Three flowers on stems, gathered in a wrapped bouquet.
        GestureKind.FLOWERS -> listOf(
            GameArtLayer("M50 88 L28 42 M50 88 L52 28 M50 88 L74 44", stroke = 5.0, strokeColor = pal(0xFF2E9E6A)),
            GameArtLayer(GameArt.circle(28.0, 42.0, 12.0), tint, 4.0),
            GameArtLayer(GameArt.circle(28.0, 42.0, 4.8), pal(0xFFFFD23F), 3.0),
            GameArtLayer(GameArt.circle(52.0, 28.0, 13.0), white, 4.0),
            GameArtLayer(GameArt.circle(52.0, 28.0, 5.2), pal(0xFFFFD23F), 3.0),
            GameArtLayer(GameArt.circle(74.0, 44.0, 12.0), pal(0xFFFF4D3D), 4.0),
            GameArtLayer(GameArt.circle(74.0, 44.0, 4.8), pal(0xFFFFD23F), 3.0),
            GameArtLayer("M30 64 L70 64 L58 94 L42 94 Z", pal(0xFF2F4BFF), 5.0),
        )
        // A paw coming down, toe lines on it and pat marks either side.
        GestureKind.PAT -> listOf(
            GameArtLayer("M18 62 Q16 30 42 28 L62 28 Q86 30 82 58 Q80 72 66 72 L30 72 Q18 72 18 62 Z", cream, 5.0),
            GameArtLayer("M38 44 L38 60 M50 42 L50 60 M62 44 L62 60", stroke = 3.0, alpha = 0.6),
            GameArtLayer("M10 30 Q4 38 6 48 M90 30 Q96 38 94 48", stroke = 5.0),
        )
        // A heart pressed from both sides.
        GestureKind.SQUEEZE -> listOf(
            GameArtLayer(GameArt.balloonBody, pal(0xFFFF5FA2), 5.0, transform = Matrix().apply {
                translate(50f, 50f); scale(0.78f, 0.86f); translate(-50f, -48f)
            }),
            GameArtLayer("M4 38 L14 46 M4 60 L14 54 M96 38 L86 46 M96 60 L86 54", stroke = 5.0),
            GameArtLayer("M30 38 Q32 30 40 28", stroke = 4.0, strokeColor = white),
        )
        // A rising sun with its beams.
        GestureKind.MORNING -> listOf(
            GameArtLayer(
                "M50 20 V6 M50 80 V94 M20 50 H6 M80 50 H94 M29 29 L19 19 M71 29 L81 19 M29 71 L19 81 M71 71 L81 81",
                stroke = 5.0,
            ),
            GameArtLayer(GameArt.circle(50.0, 50.0, 20.0), pal(0xFFFFD23F), 5.0),
        )
        // An envelope with a heart seal on its flap.
        GestureKind.NOTE -> listOf(
            GameArtLayer(ArtPaths.rect(12, 24, 76, 54, 6), white, 5.0),
            GameArtLayer("M12 28 L50 56 L88 28", stroke = 4.5),
            GameArtLayer(ArtPaths.heart(50, 56, 0.22), pal(0xFFFF4D3D), 3.0),
        )
        // The game's heart balloon, shrunk to sit in the box with its string.
        GestureKind.BALLOON -> {
            // The balloon's 100×120 box scaled by 0.8 about x 50, so its full height fits.
            val fit = Matrix().apply { translate(50f, 4f); scale(0.8f, 0.8f); translate(-50f, 0f) }
            GameArt.balloon(withString = true).layers.map { layer ->
                // A layer's own transform runs first, then the fit.
                layer.copy(transform = Matrix().apply {
                    layer.transform?.let { timesAssign(it) }
                    timesAssign(fit)
                })
            }
        }
        // A raised arm and open hand, with motion marks beside the hand. The arm is a wide ink
        // stroke under a narrower cream one, as the pretzel is drawn in GameArt.
        GestureKind.WAVE -> listOf(
            GameArtLayer("M34 94 Q40 70 54 48", stroke = 20.0),
            GameArtLayer("M34 94 Q40 70 54 48", stroke = 11.0, strokeColor = cream),
            GameArtLayer(ArtPaths.ell(58, 32, 16, 19), cream, 5.0),
            GameArtLayer("M44 40 Q36 36 38 28", stroke = 4.0),
            GameArtLayer("M80 20 Q88 28 88 40 M86 6 Q98 18 98 36", stroke = 5.0),
        )
        // A crescent moon with two stars.
        GestureKind.NIGHT -> listOf(
            GameArtLayer("M58 12 A38 38 0 1 0 88 70 A34 34 0 1 1 58 12 Z", pal(0xFFFFD23F), 5.0),
            GameArtLayer(ArtPaths.star4(78, 22, 1.2), pal(0xFFFFF4F8), 3.0),
            GameArtLayer(ArtPaths.star4(84, 46, 0.8), pal(0xFFFFF4F8), 3.0),
        )
        // An open hand raised to meet another, with the impact spark.
        GestureKind.HIGHFIVE -> {
            // PetFx's high-five hand spans about (198..256, 34..100); this centres it and grows it.
            val hand = Matrix().apply { translate(46f, 54f); scale(1.15f, 1.15f); translate(-226f, -68f) }
            listOf(
                GameArtLayer(
                    "M212 92 Q206 78 214 70 L222 46 Q224 40 229 42 Q233 44 231 50 L226 66 L236 40 Q238 34 243 36 Q247 38 245 44 L236 70 L246 50 Q249 45 253 48 Q256 51 253 56 L240 82 Q236 96 222 100 Q214 100 212 92 Z",
                    cream, 4.0, transform = hand,
                ),
                GameArtLayer("M214 76 Q204 70 200 76 Q198 82 208 86", cream, 4.0, transform = hand),
                GameArtLayer("M218 88 Q224 84 228 86", stroke = 2.5, transform = hand),
                GameArtLayer(ArtPaths.star5(20, 22, 12), pal(0xFFFFD23F), 3.5),
                GameArtLayer("M12 44 L4 50 M30 40 L30 50", stroke = 4.0),
            )
        }
    }
}
