/*
 * Renders every widget surface as a fresh ARGB Android bitmap by running Compose drawing code on
 * an off-screen CanvasDrawScope. Frame-sized surfaces (backdrop, gingham, poke button) first lower
 * their density so the longest side stays within MAX_SIDE pixels. Pet pictures are drawn at
 * density 1 in a fixed PET_SIZE square, or in a wider frame when two pets cuddle. Each public
 * function is standalone: it shares only the ink and bubblegum colors and the size constants, and
 * needs no call order.
 */
package com.selmelio.app.widget

import android.graphics.Bitmap
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.stickerShape
import com.selmelio.app.home.drawCuddleBlanket
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.SvgPath
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawGestureIcon
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.gestureTint
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import kotlin.math.max
import kotlin.math.min

/**
 * Bitmaps for the home-screen widget. Every surface the widget shows — the
 * card, the pet, the gesture icons, the meter — is drawn with Compose onto a
 * fresh bitmap.
 */
object WidgetArt {

    /**
     * Ink is used for every offset shadow and outline, and for the heart's face.
     */
    private val ink = Color(0xFF2B1236)
    /**
     * Bubblegum supplies the gingham checks, the heart fill and the meter fill.
     */
    private val bubblegum = Color(0xFFFF5FA2)

    /** The card's fill color: by the pet's mood, or a fixed one without a pet. */
    fun cardInk(state: WidgetState): Long = when ((state as? WidgetState.Pet)?.mood) {
        // Results are opaque ARGB longs that callers wrap with Color(Long), as the backdrop does.
        Mood.RADIANT -> 0xFFFFD23F
        Mood.HAPPY, Mood.SLEEPY -> 0xFFFFD9E6
        Mood.MEH -> 0xFFD9CDD3
        Mood.SCRUFFY -> 0xFFC9B89D
        Mood.GREMLIN -> 0xFF8E9C63
        // A null mood means the state is not a Pet. PickAPet reuses the HAPPY/SLEEPY color, while
        // NotHatched, SignedOut and Loading all take the remaining one.
        null -> if (state == WidgetState.PickAPet) 0xFFFFD9E6 else 0xFFFFF4F8
    }

    /** Longest side, in pixels, of the card, gingham and button frames. */
    private const val MAX_SIDE = 720

    /**
     * Draws [block] into a new ARGB bitmap of [w]×[h] pixels (at least one
     * each), with [density] as the scope's density.
     */
    private fun draw(
        w: Int, h: Int, density: Float, block: DrawScope.() -> Unit,
    ): Bitmap {
        // Both sides are raised to one pixel because Bitmap.createBitmap rejects zero or negative
        // sizes.
        val bitmap = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // A new CanvasDrawScope is created on every call, so no drawing state carries over between
        // bitmaps.
        val scope = CanvasDrawScope()
        scope.draw(
            Density(density),
            LayoutDirection.Ltr,
            Canvas(bitmap.asImageBitmap()),
            Size(w.toFloat(), h.toFloat()),
            block,
        )
        return bitmap
    }

    /**
     * Each pass of the loops below lays translucent stripes half a cell wide, one cell apart.
     */
    private fun DrawScope.drawGingham() {
        // The base fill covers the whole frame before any stripes are added.
        drawRect(Color(0xFFFFE3EE))
        val check = bubblegum.copy(alpha = 0.16f)
        // The stripes are 11dp wide on a 22dp pitch, so their width follows the scope's density.
        val cell = 22.dp.toPx()
        var x = 0f
        while (x < size.width) {
            drawRect(check, Offset(x, 0f), Size(cell / 2f, size.height))
            x += cell
        }
        var y = 0f
        while (y < size.height) {
            // Where horizontal and vertical stripes cross, the 16% alpha is applied twice, so the
            // crossings come out darker and form the check pattern.
            drawRect(check, Offset(0f, y), Size(size.width, cell / 2f))
            y += cell
        }
    }

    /**
     * The widget's card surface: gingham behind a sticker-shaped card with an
     * offset ink shadow and an ink outline. The frame is scaled down so that
     * its longest side stays within [MAX_SIDE] pixels.
     */
    fun backdrop(widthDp: Float, heightDp: Float, density: Float, state: WidgetState): Bitmap {
        // Longest side in pixels versus MAX_SIDE. For 360×180dp at density 3 that side is 1080px,
        // so frameDensity = 3 × 720/1080 = 2 and the bitmap is 720×360. Frames already within the
        // limit keep their density because of min(1f, …).
        val frameDensity = density * min(1f, MAX_SIDE / (max(widthDp, heightDp) * density))
        return draw((widthDp * frameDensity).toInt(), (heightDp * frameDensity).toInt(), frameDensity) {
            drawGingham()
            val margin = 6.dp.toPx()
            val shadow = 9.dp.toPx()
            // The card's size leaves room for a 6dp margin at top-left and 9dp at bottom-right,
            // which holds the 3dp shadow offset.
            val w = size.width - margin - shadow
            val h = size.height - margin - shadow
            val cardSize = Size(w, h)
            val cardShape = stickerShape(20.dp)
            val outline = cardShape.createOutline(cardSize, layoutDirection, this)
            // Paint order is shadow, then fill, then outline, each drawn over the one before.
            translate(margin, margin) {
                translate(3.dp.toPx(), 3.dp.toPx()) {
                    drawOutline(outline, ink)
                }
                drawOutline(outline, Color(cardInk(state)))
                val line = 3.dp.toPx()
                // A stroke is centred on its path, so the outline is built one line-width smaller
                // and shifted by half a line to keep the whole stroke inside the card.
                translate(line / 2f, line / 2f) {
                    drawOutline(
                        cardShape.createOutline(
                            Size(cardSize.width - line, cardSize.height - line),
                            layoutDirection, this,
                        ),
                        ink, style = Stroke(line),
                    )
                }
            }
        }
    }

    /** The gingham pattern alone, scaled down like [backdrop]. */
    fun gingham(widthDp: Float, heightDp: Float, density: Float): Bitmap {
        // This uses the same density clamp as the backdrop, so the two bitmaps line up at the same
        // pixel scale.
        val frameDensity = density * min(1f, MAX_SIDE / (max(widthDp, heightDp) * density))
        return draw((widthDp * frameDensity).toInt(), (heightDp * frameDensity).toInt(), frameDensity) {
            drawGingham()
        }
    }

    /** The poke button: a sticker with an offset ink shadow and ink outline,
     *  filled with the poke tint, or a pale face once the poke was sent. */
    fun pokeButton(widthDp: Float, heightDp: Float, density: Float, sent: Boolean): Bitmap {
        // This uses the same clamp as the backdrop.
        val frameDensity = density * min(1f, MAX_SIDE / (max(widthDp, heightDp) * density))
        return draw((widthDp * frameDensity).toInt(), (heightDp * frameDensity).toInt(), frameDensity) {
            val margin = 4.dp.toPx()
            // The top margin (6dp) is larger than the side margin (4dp), so the button sits lower
            // in its frame.
            val marginTop = 6.dp.toPx()
            val shadow = 9.dp.toPx()
            val w = size.width - margin - shadow
            val h = size.height - marginTop - shadow
            val cardSize = Size(w, h)
            val cardShape = stickerShape(18.dp)
            val outline = cardShape.createOutline(cardSize, layoutDirection, this)
            translate(margin, marginTop) {
                translate(3.dp.toPx(), 3.dp.toPx()) {
                    drawOutline(outline, ink)
                }
                drawOutline(
                    outline,
                    Color(if (sent) 0xFFFFD9E6 else gestureTint(GestureKind.POKE)),
                )
                val line = 3.dp.toPx()
                translate(line / 2f, line / 2f) {
                    drawOutline(
                        cardShape.createOutline(
                            Size(cardSize.width - line, cardSize.height - line),
                            layoutDirection, this,
                        ),
                        ink, style = Stroke(line),
                    )
                }
            }
        }
    }

    /** One gesture's icon in a square of [sizeDp]. */
    fun gestureIcon(kind: GestureKind, sizeDp: Float, density: Float): Bitmap {
        // Icons skip the MAX_SIDE clamp and use the full density. For example, 40dp at density 2.5
        // gives a 100px square.
        val px = (sizeDp * density).toInt().coerceAtLeast(1)
        return draw(px, px, density) { drawGestureIcon(kind) }
    }

    /**
     * The picture for the widget's state, [PET_SIZE] pixels square: the pet
     * (or the cuddling pair), the egg, a heart face when signed out, or a
     * sample pet while one has to be picked. Null while loading.
     */
    fun picture(state: WidgetState, petDp: Float = DEFAULT_PET_DP): Bitmap? = when (state) {
        is WidgetState.Pet -> {
            // Pets are drawn at density 1, so their dp-based drawing maps one to one onto the
            // fixed 256px square.
            val look = state.look
            // With a cuddle partner, cuddlePicture replaces the square with its wider duet frame.
            state.cuddle?.let { cuddlePicture(look, it, petDp) }
                ?: draw(PET_SIZE, PET_SIZE, 1f) {
                    scale(ART_ZOOM, ART_ZOOM, center) {
                        // A select value of 0.0 is passed for every pet drawn here.
                        drawPet(look, 0.0)
                    }
                }
        }
        is WidgetState.NotHatched -> draw(PET_SIZE, PET_SIZE, 1f) {
            // The egg is scaled around the centre, like the pet, but uses its own EGG_ZOOM.
            scale(EGG_ZOOM, EGG_ZOOM, center) {
                drawEgg(state.hue)
            }
        }
        WidgetState.SignedOut -> draw(PET_SIZE, PET_SIZE, 1f) { drawHeart(this) }
        WidgetState.PickAPet -> draw(PET_SIZE, PET_SIZE, 1f) {
            scale(ART_ZOOM, ART_ZOOM, center) {
                drawPet(PetLook(hue = Hue.PINK, mood = Mood.HAPPY), 0.0)
            }
        }
        // Loading yields no bitmap, and this is the only state that does.
        WidgetState.Loading -> null
    }

    /**
     * Both pets side by side on one frame, [mine] on the left and [theirs]
     * on the right, overlapping by a third of a pet, with the cuddle blanket
     * drawn over their lower part.
     */
    fun cuddlePicture(mine: PetLook, theirs: PetLook, petDp: Float = DEFAULT_PET_DP): Bitmap {
        val side = PET_SIZE.toFloat()
        // With side = 256, the overlap is 87.04 and duet = (512 − 87.04).toInt() = 424px wide.
        val overlap = side * 0.34f
        val duet = (2 * side - overlap).toInt()
        return draw(duet, PET_SIZE, 1f) {
            for ((i, pet) in listOf(mine, theirs).withIndex()) {
                // Each pet gets a pet-wide slot, the second one shifted left
                // by the overlap.
                val leanLeft = i * (side - overlap)
                // Pet 0 occupies pixels 0–256 with a right inset of 168. Pet 1 starts at 168.96,
                // leaving its right inset near zero.
                val leanRight = duet - leanLeft - side
                inset(leanLeft, 0f, leanRight, 0f) {
                    // Each pet is moved down by 20% of the frame height, so its lower part runs
                    // past the bottom edge.
                    translate(top = size.height * CUDDLE_SINK) {
                        // Scaling about the slot's bottom centre keeps each pet grounded while it
                        // grows by 25%.
                        scale(CUDDLE_ZOOM, CUDDLE_ZOOM, Offset(size.width / 2f, size.height)) {
                            drawPet(pet, t = 0.0, overscan = 0.0)
                        }
                    }
                }
            }
            // The blanket covers the bottom 28% of the frame and is drawn after both pets, so it
            // lies over them.
            val blanketTop = size.height * 0.72f
            inset(0f, blanketTop, 0f, 0f) {
                // The size is 18dp unless 1.66 × petDp is below 100 (petDp under about 60.2), in
                // which case it is 14dp. The last argument is picture pixels per pet dp, 256/91 ≈
                // 2.81 by default.
                drawCuddleBlanket(2.dp, (if (1.66f * petDp < 100f) 14 else 18).dp, side / petDp)
            }
        }
    }

    /** A pill-shaped meter, filled with bubblegum to [glow] percent. */
    fun meter(widthDp: Float, heightDp: Float, density: Float, glow: Int): Bitmap =
        draw((widthDp * density).toInt(), (heightDp * density).toInt(), density) {
            val line = 2.5.dp.toPx()
            // A corner radius of half the height turns the rect into a pill.
            val pillCorner = CornerRadius(size.height / 2f)
            drawRoundRect(Color.White, cornerRadius = pillCorner)
            if (glow > 0) {
                // Glow is clamped to 0–100%. For a 100px-wide, 20px-high meter, glow 5 gives fill
                // = 5px, and glow 150 fills the whole width.
                val fill = size.width * (glow / 100f).coerceIn(0f, 1f)
                // The fill is never narrower than the meter's height, so even a small glow shows a
                // full round end. In the 5% example it draws 20px wide.
                drawRoundRect(bubblegum, size = Size(max(size.height, fill), size.height), cornerRadius = pillCorner)
            }
            // This is the same half-line inset as the card outlines, keeping the stroke inside the
            // bitmap.
            drawRoundRect(
                ink, topLeft = Offset(line / 2f, line / 2f),
                size = Size(size.width - line, size.height - line),
                cornerRadius = pillCorner, style = Stroke(line),
            )
        }

    /**
     * SVG path data in a 100×100 unit box, parsed by SvgPath.path.
     */
    private const val HEART = "M50 86 C20 64 8 47 8 32 C8 18 19 10 31 10 C40 10 46 15 50 22 C54 15 60 10 69 10 C81 10 92 18 92 32 C92 47 80 64 50 86 Z"

    /** A heart with a face, drawn in a 100-unit box scaled to 80% of the width. */
    private fun drawHeart(ds: DrawScope) {
        // On a 256px frame, s = 2.048 and pad = 25.6, so the 100-unit box spans 80% and is centred
        // with 10% on each side.
        val s = ds.size.width / 100f * 0.8f
        val pad = ds.size.width * 0.1f
        ds.translate(pad, pad) {
            scale(s, s, Offset.Zero) {
                val heart = SvgPath.path(HEART)
                // The 3-unit offset copy forms the shadow, matching the cards'
                // shadow-then-fill-then-outline order.
                translate(3f, 3f) { drawPath(heart, ink) }
                drawPath(heart, bubblegum)
                drawPath(heart, ink, style = Stroke(4.5f, join = StrokeJoin.Round))
                drawPath(SvgPath.path("M24 26 C26 20 31 18 35 19"), Color(0xFFFFF4F8), style = Stroke(4f, cap = StrokeCap.Round))
                for (x in listOf(40f, 62f)) {
                    // Calls on ds still pass through the scale and translate above, because they
                    // draw on the same transformed canvas, so these coordinates stay in heart
                    // units.
                    ds.drawCircle(ink, 4.5f, Offset(x, 44f))
                    ds.drawCircle(Color(0xFFFFF4F8), 1.5f, Offset(x + 1.5f, 42.5f))
                }
                for (cx in listOf(31f, 71f)) {
                    translate(cx - 6f, 50.5f) {
                        // The inner translate places each 12×7 oval with its centre on cx.
                        ds.drawOval(Color(0xFFFFE3EE), size = Size(12f, 7f))
                    }
                }
                ds.drawPath(SvgPath.path("M46 55 Q51 60 56 55"), ink, style = Stroke(3f, cap = StrokeCap.Round))
            }
        }
    }

    // Scale of the pet around the picture's center.
    private const val ART_ZOOM = 1.5f
    // Side of the square picture, in pixels.
    const val PET_SIZE = 256
    /**
     * Scale of the egg around the picture's centre.
     */
    private const val EGG_ZOOM = 1.15f

    /** Scale of each pet in the cuddle frame, around its bottom center. */
    private const val CUDDLE_ZOOM = 1.25f

    /** Share of the frame's height each cuddling pet is moved down by. */
    private const val CUDDLE_SINK = 0.2f

    /** Default pet size in dp; scales the cuddle blanket. */
    private const val DEFAULT_PET_DP = 91f
}
