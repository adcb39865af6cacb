/*
 * Turns a Sticker into a 408-pixel square PNG in stages. drawArt paints the art into a Compose
 * ImageBitmap. composite reads that back, builds outline masks with grow, and layers shadow,
 * keyline, cut line and art into a buffer of four premultiplied ints per pixel. bitmap
 * un-premultiplies that buffer into an Android Bitmap, and png encodes it after rejecting a fully
 * transparent result. The object holds no state, and each call allocates its own buffers.
 */
package com.selmelio.core.art

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Rasterizes [Sticker]s to transparent PNGs with a white cut line, an ink keyline
 *  and a drop shadow. */
object StickerRenderer {
    private const val ALPHA_THRESHOLD = 13
    private const val STILL = 0.6
    private const val HUG_STILL = 3.4
    private const val INK = 0x2B1236    // outline/shadow tint
    private const val HUG_WIDTH = 360f

    const val CUT = 12
    const val FLOOR = 372
    const val KEYLINE = 15
    const val PIXELS = 408
    const val SHADOW_X = 4
    const val SHADOW_Y = 6

    fun drawArt(sticker: Sticker): ImageBitmap {
        val bitmap = ImageBitmap(PIXELS, PIXELS)
        val scope = CanvasDrawScope()
        // With density 1, every inset and size below is a raw pixel of the 408-pixel canvas.
        val density = Density(1f)
        scope.draw(
            density, LayoutDirection.Ltr,
            Canvas(bitmap),
            Size(PIXELS.toFloat(), PIXELS.toFloat()),
        ) {
            when (val art = sticker.art) {
                is Sticker.Art.Pet -> inset(68f) {
                    drawPet(art.look, STILL, 0.0)
                }
                is Sticker.Art.Egg -> inset(68f, 60f) {
                    drawEgg(art.hue, EggWrap.RIBBON, true)
                }
                is Sticker.Art.Hug -> inset(24f, 133.02127f, 24f, 36f) {
                    drawHugStill(art.left, art.right, HUG_STILL)
                }
                is Sticker.Art.Side -> {
                    // Left pet in the left part of the square, right pet mirrored into the right part.
                    inset(10f, 140f, 166f, 36f) {
                        drawPet(art.left, STILL, 0.0)
                    }
                    inset(166f, 140f, 10f, 36f) {
                        drawPet(art.right, STILL, 0.0)
                    }
                }
            }
        }
        return bitmap
    }

    /**
     * The final sticker as premultiplied RGBA, four ints per pixel: the drop shadow,
     * the ink keyline, the white cut line, then the art drawn over them.
     */
    internal fun composite(sticker: Sticker): IntArray {
        val art = IntArray(PIXELS * PIXELS)
        // Android getPixels yields straight ARGB ints, one per pixel, row by row.
        drawArt(sticker).asAndroidBitmap().getPixels(art, 0, PIXELS, 0, 0, PIXELS, PIXELS)
        // Premultiply the art once; every blend below works on premultiplied channels.
        val premul = IntArray(4 * art.size)
        val alpha = BooleanArray(art.size)
        for (index in art.indices) {
            val a = art[index].ushr(24)
            // Example: red 200 at alpha 128 becomes 200 * 128 / 255 = 100 with integer division.
            premul[4 * index]     = (art[index].shr(16) and 0xFF) * a / 0xFF
            premul[4 * index + 1] = (art[index].shr(8) and 0xFF) * a / 0xFF
            premul[4 * index + 2] = art[index].and(0xFF) * a / 0xFF
            premul[4 * index + 3] = a
            // Pixels fainter than 13/255 are still blended in later, but they don't shape the
            // keyline or cut masks.
            alpha[index] = a >= ALPHA_THRESHOLD
        }
        // The keyline disc (15) is wider than the cut disc (12). Once the cut is painted over it,
        // only a 3-pixel ink ring stays outside the white band.
        val keyline = grow(alpha, KEYLINE)
        val cut = grow(alpha, CUT)

        // Drop shadow: the keyline shape shifted by (SHADOW_X, SHADOW_Y).
        val out = IntArray(4 * art.size)
        val ink = intArrayOf(0x2B, 0x12, 0x36)
        for (y in 0 until PIXELS) {
            for (x in 0 until PIXELS) {
                if (!keyline[y * PIXELS + x]) continue
                val sx = x + SHADOW_X; val sy = y + SHADOW_Y
                // Shifted pixels past the right or bottom edge are dropped. The shadow is written
                // first, so the keyline and cut overwrite it where they overlap.
                if (sx < PIXELS && sy < PIXELS) put(out, sy * PIXELS + sx, ink, 255)
            }
        }
        for (index in art.indices) {
            if (keyline[index]) put(out, index, ink, 0xFF)
            if (cut[index]) put(out, index, intArrayOf(0xFF, 0xFF, 0xFF), 0xFF)
            val a = premul[4 * index + 3]
            if (a > 0) {
                // Source-over onto an opaque layer; elsewhere the art keeps its own alpha.
                val over = out[4 * index + 3] == 255
                for (c in 0 until 3) {
                    val dst = if (over) out[4 * index + c] else 0
                    // Example: premultiplied 100 at alpha 128 over white gives 100 + 127 * 255 /
                    // 255 = 227.
                    out[4 * index + c] = (premul[4 * index + c] + (255 - a) * dst / 255).coerceAtMost(255)
                }
                out[4 * index + 3] = if (over) 255 else a
            }
        }
        return out
    }

    /**
     * Overwrites one pixel's four channels with no blending. The color is stored as given, so it
     * must already be premultiplied, which opaque colors trivially are.
     */
    private fun put(out: IntArray, index: Int, color: IntArray, alpha: Int) {
        out[4 * index] = color[0]; out[4 * index + 1] = color[1]
        out[4 * index + 2] = color[2]; out[4 * index + 3] = alpha
    }

    /** Dilates `mask` by a disc of `radius`: each row within reach sets every pixel whose
     *  horizontal span `round(sqrt(r² − dy²))` covers a set pixel, found via prefix sums. */
    internal fun grow(mask: BooleanArray, radius: Int): BooleanArray {
        val result = BooleanArray(PIXELS * PIXELS)
        val running = IntArray(PIXELS + 1)
        for (y in 0 until PIXELS) {
            for (x in 0 until PIXELS) running[x + 1] = running[x] + if (mask[y * PIXELS + x]) 1 else 0
            // A row with no set pixel cannot set anything in any target row, so it is skipped.
            if (running[PIXELS] == 0) continue
            for (dy in -radius..radius) {
                val yy = y + dy
                if (yy !in 0 until PIXELS) continue
                // Example: radius 15 and dy 9 give span round(sqrt(144)) = 12, so row y+9 takes
                // every x within 12 columns of a set pixel in row y.
                val span = sqrt((radius * radius - dy * dy).toDouble()).roundToInt()
                for (x in 0 until PIXELS) {
                    val index = yy * PIXELS + x
                    // Pixels already set by an earlier source row need no recheck.
                    if (result[index]) continue
                    val lo = (x - span).coerceAtLeast(0)
                    val hi = (x + span).coerceAtMost(PIXELS - 1)
                    // running[hi+1] − running[lo] counts the set pixels in columns lo..hi of
                    // source row y.
                    if (running[hi + 1] - running[lo] > 0) result[index] = true
                }
            }
        }
        return result
    }

    fun bitmap(sticker: Sticker): Bitmap {
        val on = composite(sticker)
        // Un-premultiply into straight ARGB; fully transparent pixels stay zero.
        val pixels = IntArray(PIXELS * PIXELS)
        for (index in pixels.indices) {
            val a = on[4 * index + 3]
            if (a != 0) {
                // Rounded division. Example: alpha 128 and value 100 give (25500 + 64) / 128 =
                // 199.
                fun un(v: Int) = ((v * 0xFF + a / 2) / a).coerceAtMost(0xFF)
                pixels[index] = (a shl 24) or
                        (un(on[4 * index]) shl 16) or (un(on[4 * index + 1]) shl 8) or un(on[4 * index + 2])
            }
        }
        val output = Bitmap.createBitmap(PIXELS, PIXELS, Bitmap.Config.ARGB_8888)
        output.setPixels(pixels, 0, PIXELS, 0, 0, PIXELS, PIXELS)
        return output
    }

    /** Throws when a sticker draws nothing or the PNG can't be encoded. */
    fun png(sticker: Sticker): ByteArray {
        val output = bitmap(sticker)
        val pixels = IntArray(PIXELS * PIXELS)
        output.getPixels(pixels, 0, PIXELS, 0, 0, PIXELS, PIXELS)
        // Any pixel with nonzero alpha counts as drawn. Shadow, keyline and cut only exist around
        // opaque art, so a blank result means the art drew nothing.
        if (pixels.all { it ushr 24 == 0 }) throw RenderError("sticker ${sticker.id} drew nothing")
        val bytes = ByteArrayOutputStream()
        // Compress returns false instead of throwing on failure, so the result is checked here.
        // PNG ignores the quality value 100.
        if (!output.compress(Bitmap.CompressFormat.PNG, 100, bytes)) {
            throw RenderError("PNG compress failed for ${sticker.id}")
        }
        return bytes.toByteArray()
    }

    class RenderError(message: String) : Exception(message)
}
