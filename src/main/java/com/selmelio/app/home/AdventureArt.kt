/*
 * Builds a night-map scene and a bed scene as ordered lists of GameArtLayer values whose paths are
 * SVG-style path strings. Each scene has a Size box that gives the coordinate space its path
 * numbers use. Each list keeps its insertion order. The private star and ellipse helpers produce
 * path text by interpolating doubles, so coordinates appear with decimals such as "40.0".
 */
package com.selmelio.app.home

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.GameArtLayer

/**
 * The adventure map and bed art as layer data.
 */
object AdventureArt {
    /**
     * Night map layers in a 320×150 box; star positions are (x, y, size) triples.
     */
    val nightMap: List<GameArtLayer> = buildList {
        // Each triple becomes one closed four-point sparkle via star(), and all of them are joined
        // into a single layer's path further down.
        val nightStars = listOf(
            Triple(40.0, 26.0, 7.0),
            Triple(118.0, 16.0, 6.0),
            Triple(196.0, 34.0, 8.0),
            Triple(248.0, 66.0, 5.0),
        )
        // Ground hill: a quadratic curve continued by two smooth T curves, then closed down to the
        // bottom edge at y 150.
        add(
            GameArtLayer(
                path = "M0 118 Q60 94 120 114 T240 110 T320 104 V150 H0 Z",
                fill = Color(0xFFC9F5DF),
                stroke = 3.0,
            ),
        )
        // Second hill covering only the right half, from x 150 to 320, at 0.35 alpha.
        add(
            GameArtLayer(
                path = "M150 120 Q220 88 320 96 V150 H150 Z",
                fill = Color(0xFF3DDC97),
                alpha = 0.35,
            ),
        )
        // Open dashed trail with dash 6 on gap 7 at half alpha; it passes no color, so it relies
        // on GameArtLayer's default.
        add(GameArtLayer(path = "M18 134 Q90 104 160 120 T302 108", stroke = 3.0, dashes = listOf(6.0, 7.0), alpha = 0.5))
        // Crescent: an outer arc of radius 20 and an inner arc of radius 15 meet at (284, 12) and
        // (304, 44), and the layer is marked as a cutout.
        add(
            GameArtLayer(
                path = "M284 12 A20 20 0 1 0 304 44 A15 15 0 1 1 284 12 Z",
                fill = Color(0xFFFFD23F),
                stroke = 3.0,
                shadow = true,
            ),
        )
        // For the first triple, star(40.0, 26.0, 7.0) starts at "M40.0 19.0", and each arm reaches
        // 7 units from the centre.
        add(
            GameArtLayer(
                path = nightStars.joinToString(" ") { star(it.first, it.second, it.third) },
                fill = Color(0xFFFFD23F),
                stroke = 1.5,
            ),
        )
        // Two dots of radius 1.8 at (80, 40) and (230, 18), joined into one path so they share a
        // layer.
        add(GameArtLayer(path = "${GameArt.circle(80.0, 40.0, 1.8)} ${GameArt.circle(230.0, 18.0, 1.8)}", fill = Color(0xFFFFF4F8)))
        // Cloud outline made of four arcs and a flat base along y 72.
        add(
            GameArtLayer(
                path = "M150 60 A10 10 0 0 1 168 54 A12 12 0 0 1 190 58 A8 8 0 0 1 192 72 H150 A8 8 0 0 1 150 60 Z",
                fill = Color(0xFFFFF4F8),
                stroke = 2.5,
            ),
        )
    }
    /**
     * Matches the 320 by 150 extent used by every nightMap path.
     */
    val NIGHT_MAP_BOX = Size(320f, 150f)

    /**
     * Bed layers in a 100×100 box: blanket, stripes clipped to the blanket
     * outline, and pairs of small ellipses. The two fixed sparkles are kept in
     * their own lists.
     */
    private const val BLANKET = "M52 60 Q66 50 82 56 Q88 66 80 76 Q72 70 62 72 Q54 66 52 60 Z"
    /**
     * The bed paths are written in this 100 by 100 space.
     */
    val BED_BOX = Size(100f, 100f)

    val bedExtras: List<GameArtLayer> = buildList {
        // Open arch from (36, 58) to (64, 58) that rises toward y 50, drawn faint at 0.35 alpha.
        add(GameArtLayer(path = "M36 58 Q38 50 50 50 Q62 50 64 58", stroke = 2.0, alpha = 0.35))
        // Path text identical to BLANKET, repeated inline, filled and marked as a cutout.
        add(
            GameArtLayer(
                path = "M52 60 Q66 50 82 56 Q88 66 80 76 Q72 70 62 72 Q54 66 52 60 Z",
                fill = Color(0xFFC8D2FF),
                stroke = 3.0,
                shadow = true,
            ),
        )
        // Short dashed curve inside the blanket area, dash 2 on gap 2.5.
        add(GameArtLayer(path = "M58 62 Q68 56 78 60", stroke = 1.5, dashes = listOf(2.0, 2.5)))
        // Two bars 4 wide and 28 tall at x 62 and x 70, running from y 50 to 78; only the parts
        // inside BLANKET remain.
        add(GameArtLayer(path = "M62 50 h4 v28 h-4 Z M70 50 h4 v28 h-4 Z", fill = Color(0xFF2F4BFF), alpha = 0.18, clip = BLANKET))
        // Each entry draws two ellipses, centred at (cx, cy) and (rx, ry).
        listOf(
            listOf(22.0, 40.0, 26.0, 36.0),
            listOf(14.0, 30.0, 18.0, 26.0),
            listOf(8.0, 18.0, 12.0, 14.0),
        ).forEach { (cx, cy, rx, ry) ->
            add(GameArtLayer(path = "${ellipse(cx, cy)} ${ellipse(rx, ry)}", fill = Color(0xFF2B1236), alpha = 0.45))
        }
    }
    // Fixed bed sparkles at (78, 20, 6) and (90, 36, 4).
    val bedSparkleA: List<GameArtLayer> = listOf(GameArtLayer(path = star(78.0, 20.0, 6.0), fill = Color(0xFFFFD23F), stroke = 1.2))
    /**
     * star(90.0, 36.0, 4.0) starts at "M90.0 32.0", giving arms 4 units long.
     */
    val bedSparkleB: List<GameArtLayer> = listOf(GameArtLayer(path = star(90.0, 36.0, 4.0), fill = Color(0xFFFFD23F), stroke = 1.2))

    /** Four-point sparkle path centred at (cx, cy) with arm length s. */
    private fun star(cx: Double, cy: Double, s: Double): String =
        "M$cx ${cy - s} Q${cx + 1.5} ${cy - 1.5} ${cx + s} $cy Q${cx + 1.5} ${cy + 1.5} $cx ${cy + s} Q${cx - 1.5} ${cy + 1.5} ${cx - s} $cy Q${cx - 1.5} ${cy - 1.5} $cx ${cy - s} Z"

    /** Small ellipse path (rx 2.6, ry 2) centred at (cx, cy). */
    private fun ellipse(cx: Double, cy: Double): String =
        "M${cx - 2.6} $cy A2.6 2 0 1 0 ${cx + 2.6} $cy A2.6 2 0 1 0 ${cx - 2.6} $cy Z"
}
