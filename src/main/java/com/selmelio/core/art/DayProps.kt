/*
 * Builds the day-scene prop art as lists of GameArtLayer, each holding an SVG path string, an
 * optional fill, a stroke width and a stroke color. Small helpers format coordinates at two
 * decimals and assemble ellipse, rounded-rectangle and heart paths. The fixed scenes are built
 * once on first use, while the party hat is rebuilt for each ear shape. props picks the layer sets
 * for a scene, and hidesHeadGear, isHeadGear and gear let callers replace head gear with Gear.NONE
 * on the birthday scene so it does not clash with the hat.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.rules.DayScene
import java.util.Locale

/**
 * Day-game props as vector path layers: anniversary arch with hearts (behind the
 * body), birthday confetti, party hat (head) and two-tier cake with candles (ground),
 * and the reunion ground cues.
 *
 * Stored colors are game hexes, mapped through [pal] before drawing.
 */
object DayProps {
    /** Art-box size every prop path is authored against. */
    val viewBox = Size(240f, 240f)

    /** Layer sets, back/head/ground in painter order. */
    data class Props(
        val back: List<GameArtLayer> = emptyList(),
        val head: List<GameArtLayer> = emptyList(),
        val ground: List<GameArtLayer> = emptyList(),
    ) {
        // Concatenates back, head and ground in that order, so drawing the result front to end
        // paints the ground props last; a new list is built on every access.
        val all: List<GameArtLayer> get() = back + head + ground
    }

    /**
     * A circle center, radius and stored game hex, used only for the hat's dots.
     */
    private class Dot(val x: Double, val y: Double, val r: Double, val ink: Long)

    /**
     * A heart center, size scale s and stored game hex, used only for the arch hearts.
     */
    private class Heart(val x: Double, val y: Double, val s: Double, val ink: Long)

    // --- SVG path builders ---
    private fun n(v: Double): String = "%.2f".format(Locale.ROOT, v)
    /**
     * SVG cannot draw a closed shape with one arc whose start and end points match, so this uses
     * two half arcs: left point to right point, then back. For example, ell(120, 34, 5, 5) goes
     * from 115.00 34.00 to 125.00 34.00.
     */
    private fun ell(cx: Double, cy: Double, rx: Double, ry: Double) =
        "M${n(cx - rx)} ${n(cy)} A${n(rx)} ${n(ry)} 0 1 0 ${n(cx + rx)} ${n(cy)} " +
            "A${n(rx)} ${n(ry)} 0 1 0 ${n(cx - rx)} ${n(cy)} Z"
    /**
     * With r of zero the corners are sharp; otherwise each edge is shortened by r and the corner
     * point acts as the control for a quadratic curve. For example, rect(5, 86, 6, 98, 2) has a
     * top edge that runs from x 7 to 9.
     */
    private fun rect(x: Double, y: Double, w: Double, h: Double, r: Double = 0.0) =
        if (r == 0.0) "M${n(x)} ${n(y)} H${n(x + w)} V${n(y + h)} H${n(x)} Z"
        else "M${n(x + r)} ${n(y)} H${n(x + w - r)} Q${n(x + w)} ${n(y)} ${n(x + w)} ${n(y + r)} " +
            "V${n(y + h - r)} Q${n(x + w)} ${n(y + h)} ${n(x + w - r)} ${n(y + h)} H${n(x + r)} " +
            "Q${n(x)} ${n(y + h)} ${n(x)} ${n(y + h - r)} V${n(y + r)} Q${n(x)} ${n(y)} ${n(x + r)} " +
            "${n(y)} Z"
    /**
     * The tip sits at cy + 0.9s and the notch at cy - 0.3s, with the control points reaching 1.3s
     * to each side. For example, heart(13, 65, 11) has its tip at 74.90 and its notch at 61.70.
     */
    private fun heart(cx: Double, cy: Double, s: Double) =
        "M${n(cx)} ${n(cy + s * 0.9)} C${n(cx - s * 1.3)} ${n(cy + s * 0.1)}, ${n(cx - s * 0.9)} " +
            "${n(cy - s * 0.9)}, ${n(cx)} ${n(cy - s * 0.3)} C${n(cx + s * 0.9)} ${n(cy - s * 0.9)}, " +
            "${n(cx + s * 1.3)} ${n(cy + s * 0.1)}, ${n(cx)} ${n(cy + s * 0.9)} Z"

    /** Stored game hex → palette color. */
    private fun c(v: Long): Color = pal(v)

    /**
     * Fill and stroke are mapped through pal. A null fill stays null, and a null stroke falls back
     * to ink(), so every outline is ink unless a color is given.
     */
    private fun layer(path: String, fill: Long? = null, line: Double = 0.0, stroke: Long? = null) =
        GameArtLayer(path, fill?.let { c(it) }, line, stroke?.let { c(it) } ?: ink())

    /** Birthday head: party hat sized to the ears, with dots, brim and pom-pom. */
    internal fun hat(ears: Ears): List<GameArtLayer> {
        // These are declared without values; every when branch must assign all six, and the
        // compiler checks this.
        val out: String; val dots: List<Dot>
        val inner: String; val band: String; val innerW: Double; val outerW: Double
        // The cone base widens with the ear shape: BUNNY spans 20 units (110 to 130), KITTY 28,
        // BEAR 40 and FLOPPY 48. Wider cones also get a higher apex.
        when (ears) {
            Ears.KITTY -> { inner = ell(120.0, 34.0, 5.0, 5.0)
                dots = listOf(Dot(114.0, 64.0, 2.8, 0xFFFFD23FL), Dot(125.0, 54.0, 2.8, 0xFF2F4BFFL),
                    Dot(126.0, 72.0, 2.8, 0xFFFFD23FL))
                band = "M106 80 Q120 85 134 80"; out = "M106 80 L120 36 L134 80 Z"; outerW = 4.0; innerW = 3.0 }
            Ears.BEAR -> { inner = ell(120.0, 28.0, 6.0, 6.0)
                dots = listOf(Dot(113.0, 62.0, 3.0, 0xFFFFD23FL), Dot(125.0, 50.0, 3.0, 0xFF2F4BFFL),
                    Dot(127.0, 70.0, 3.0, 0xFFFFD23FL), Dot(111.0, 76.0, 2.4, 0xFF2F4BFFL))
                band = "M100 80 Q120 86 140 80"; out = "M100 80 L120 30 L140 80 Z"; outerW = 4.0; innerW = 3.5 }
            Ears.FLOPPY -> { inner = ell(120.0, 24.0, 7.0, 7.0)
                dots = listOf(Dot(113.0, 62.0, 3.2, 0xFFFFD23FL), Dot(125.0, 52.0, 3.2, 0xFF2F4BFFL),
                    Dot(126.0, 70.0, 3.2, 0xFFFFD23FL), Dot(112.0, 76.0, 2.6, 0xFF2F4BFFL))
                band = "M96 80 Q120 87 144 80"; out = "M96 80 L120 26 L144 80 Z"; outerW = 4.0; innerW = 3.5 }
            Ears.BUNNY -> { inner = ell(120.0, 36.0, 4.5, 4.5)
                dots = listOf(Dot(116.0, 64.0, 2.4, 0xFFFFD23FL), Dot(124.0, 54.0, 2.4, 0xFF2F4BFFL),
                    Dot(123.0, 70.0, 2.0, 0xFFFFD23FL))
                band = "M110 78 Q120 82 130 78"; out = "M110 78 L120 38 L130 78 Z"; outerW = 3.5; innerW = 3.0 }
        }
        // Layer order sets what paints over what: the cone comes first, then the dots, then the
        // brim band, and the pom-pom last so it covers the apex.
        val layers = mutableListOf(layer(out, 0xFFFF5FA2L, outerW))
        dots.forEach { dot ->
            layers += layer(ell(dot.x, dot.y, dot.r, dot.r), dot.ink)
        }
        // The band is an open curve with no fill, stroked in ink at the cone's outline width.
        layers += layer(band, line = outerW)
        layers += layer(inner, 0xFFFFD23FL, innerW)
        return layers
    }

    /** Anniversary back: arch + end contact dots + 7 hearts. */
    private val arch: List<GameArtLayer> by lazy {
        // A thick ink stroke is followed by a thinner light stroke on the same path, which makes
        // an outlined ribbon. Its ends at x -4 and 244 lie just outside the 240-wide box.
        val layers = mutableListOf(
            layer("M-4 214 C-4 60, 40 -2, 120 -2 C200 -2, 244 60, 244 214", line = 9.0),
            layer("M-4 214 C-4 60, 40 -2, 120 -2 C200 -2, 244 60, 244 214", stroke = 0xFFFFE3EEL, line = 4.5),
            layer(ell(-4.0, 214.0, 5.0, 5.0), 0xFFFFD23FL, 3.0),
            layer(ell(244.0, 214.0, 5.0, 5.0), 0xFFFFD23FL, 3.0),
        )
        // The hearts are mirrored about x 120, and the center heart is larger (s 10) and sits at
        // the very top.
        listOf(
            Heart(4.0, 115.0, 8.0, 0xFFFF5FA2L),
            Heart(28.0, 48.0, 8.0, 0xFFFFD23FL),
            Heart(67.0, 10.0, 8.0, 0xFFFF5FA2L),
            Heart(120.0, 0.0, 10.0, 0xFFFF4D3DL),
            Heart(173.0, 10.0, 8.0, 0xFFFF5FA2L),
            Heart(212.0, 48.0, 8.0, 0xFFFFD23FL),
            Heart(236.0, 115.0, 8.0, 0xFFFF5FA2L),
        ).forEach { h ->
            layers += layer(heart(h.x, h.y, h.s), h.ink, 3.0)
        }
        layers
    }

    /** Birthday back: 6 confetti shapes. */
    private val confetti: List<GameArtLayer> by lazy { listOf(
        layer(ell(6.0, 34.0, 4.0, 4.0), 0xFF2F4BFFL, 2.0),
        layer(ell(234.0, 44.0, 4.0, 4.0), 0xFFFFD23FL, 2.0),
        layer(ell(238.0, 118.0, 3.5, 3.5), 0xFFFF5FA2L, 2.0),
        layer("M14 112 L18 106 L22 112 L18 118 Z", 0xFFFFD23FL, 2.0),
        layer("M196 18 Q200 12 204 18 T212 18", stroke = 0xFF3DDC97L, line = 3.5),
        layer("M30 8 Q34 2 38 8 T46 8", stroke = 0xFFFF5FA2L, line = 3.5),
    ) }

    /** Birthday ground: two-tier cake with sprinkles and three lit candles. */
    private val cake: List<GameArtLayer> by lazy {
        // Paint order runs plate, bottom tier, icing drip, top tier, sprinkles, then candles, so
        // each piece overlaps the one before it.
        val layers = mutableListOf(
            layer(ell(22.0, 223.0, 30.0, 5.0), 0xFFFFFBEAL, 3.5),
            layer(rect(-4.0, 194.0, 52.0, 28.0, 6.0), 0xFFFF5FA2L, 4.0),
            layer(
                "M-4 200 Q-4 194 2 194 H42 Q48 194 48 200 V204 Q44 210 40 204 Q36 212 31 204 Q26 210 21 204 Q16 212 11 204 Q6 210 2 204 Q-2 208 -4 204 Z",
                0xFFFFFBEAL, 3.0,
            ),
            layer(rect(4.0, 174.0, 36.0, 22.0, 5.0), 0xFFFFFBEAL, 4.0),
            layer(ell(12.0, 186.0, 1.8, 1.8), 0xFF2F4BFFL),
            layer(ell(22.0, 182.0, 1.8, 1.8), 0xFF3DDC97L),
            layer(ell(32.0, 188.0, 1.8, 1.8), 0xFFFF4D3DL),
            layer(rect(9.0, 156.0, 5.0, 18.0, 2.0), 0xFF2F4BFFL, 2.5),
            layer(rect(19.5, 152.0, 5.0, 22.0, 2.0), 0xFF3DDC97L, 2.5),
            layer(rect(30.0, 156.0, 5.0, 18.0, 2.0), 0xFF2F4BFFL, 2.5),
        )
        // Flame (outer drop + inner core) on top of each candle.
        listOf(11.5 to 156.0, 22.0 to 152.0, 32.5 to 156.0).forEach { (x, y) ->
            layers += layer(
                "M${n(x)} ${n(y - 2.0)} C${n(x - 5.0)} ${n(y - 6.0)}, ${n(x - 3.0)} ${n(y - 14.0)}, " +
                    "${n(x)} ${n(y - 16.0)} C${n(x + 3.0)} ${n(y - 14.0)}, ${n(x + 5.0)} ${n(y - 6.0)}, " +
                    "${n(x)} ${n(y - 2.0)} Z",
                0xFFFFD23FL, 2.5,
            )
            // The core ellipse is centered 7 units above the candle top, inside the drop that
            // spans y - 16 to y - 2.
            layers += layer(ell(x, y - 7.0, 1.5, 3.0), 0xFFFF4D3DL)
        }
        layers
    }

    /** Reunion ground: heart sign on a post and a heart box. */
    private val reunion: List<GameArtLayer> by lazy {
        // Draws a sign on a post with two ink tick strokes, then a box with two ribbons, a handle
        // arch, a heart and two dark feet, in paint order.
        listOf(
            layer(rect(5.0, 86.0, 6.0, 98.0, 2.0), 0xFFFFFBEAL, 3.0),
            layer(rect(-10.0, 44.0, 46.0, 42.0, 8.0), 0xFFFFE3EEL, 4.0),
            layer(heart(13.0, 65.0, 11.0), 0xFFFF5FA2L, 3.0),
            layer("M-4 52 L-1 56", line = 2.5),
            layer("M30 52 L27 56", line = 2.5),
            layer(rect(-8.0, 182.0, 54.0, 40.0, 8.0), 0xFF2F4BFFL, 4.0),
            layer(rect(2.0, 182.0, 6.0, 40.0, 0.0), 0xFFFFD23FL, 2.5),
            layer(rect(30.0, 182.0, 6.0, 40.0, 0.0), 0xFFFFD23FL, 2.5),
            layer("M10 182 V174 Q10 168 16 168 H22 Q28 168 28 174 V182", line = 4.0),
            layer(heart(19.0, 202.0, 7.0), 0xFFFF5FA2L, 2.5),
            layer(ell(2.0, 225.0, 4.0, 4.0), 0xFF2B1236L),
            layer(ell(36.0, 225.0, 4.0, 4.0), 0xFF2B1236L),
        )
    }

    /** Prop layers for [scene]; the birthday hat is sized to [ears]. */
    fun props(scene: DayScene.Scene, ears: Ears): Props = when (scene) {
        DayScene.Scene.ANNIVERSARY -> Props(back = arch)
        // The positional arguments map to back, head and ground. Unlike the lazy props, hat(ears)
        // builds a fresh list on each call.
        DayScene.Scene.BIRTHDAY -> Props(confetti, hat(ears), cake)
        DayScene.Scene.REUNION -> Props(ground = reunion)
    }

    /** On the birthday scene the party hat replaces head gear; dropped gear
     *  counts as head gear too. */
    fun hidesHeadGear(scene: DayScene.Scene?): Boolean = scene == DayScene.Scene.BIRTHDAY
    /**
     * A gear counts as head gear if it is one of these nine values or if isDropped is true; the
     * list is rebuilt on each call.
     */
    internal fun isHeadGear(gear: Gear): Boolean = gear in listOf(
        Gear.CROWN, Gear.FLOWER, Gear.BERET, Gear.HEADPHONES, Gear.BOW,
        Gear.PARTY_HAT, Gear.CHEF, Gear.FROG, Gear.HALO,
    ) || gear.isDropped()
    /**
     * For example, BIRTHDAY with CROWN returns NONE, while a null scene or a non-head gear returns
     * the gear unchanged.
     */
    fun gear(gear: Gear, scene: DayScene.Scene?): Gear =
        if (hidesHeadGear(scene) && isHeadGear(gear)) Gear.NONE else gear
}
