/*
 * Builds two fixed scenes, a garden and a night sky, each as an ordered list of GameArtLayer path
 * strings in a 300×400 view box, and draws one by id. The helpers cloud, flower and crescent turn
 * coordinates into path text through ArtPaths, and each scene list is assembled once, on first
 * request, through lazy and then reused. drawSeasonScene looks up the layers and passes them in
 * list order to drawGameArt. An id with no scene yields null from layers and false from the draw,
 * which callers read as "paint gingham".
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The painted season scenes, keyed by id: each scene is the exact layer table
 * plus the builders it is built from, drawn as [GameArtLayer]s in a 300×400
 * view box.
 */
object SeasonScenes {

    val viewBox: Size = Size(300f, 400f)
    /**
     * Lists the ids that layers resolves; an id kept here but missing from the when below would be
     * reported as gingham.
     */
    val known = listOf("garden", "night-sky")

    /**
     * True for every id other than "garden" and "night-sky", including the empty string.
     */
    fun isGingham(id: String): Boolean = this.layers(id) == null

    fun layers(id: String): List<GameArtLayer>? = when (id) {
        "garden" -> this.garden
        "night-sky" -> this.nightSky
        else -> null
    }

    // ── cloud(cx, cy, scale): a four-bump cloud around (cx, cy) ─────────────
    private fun cloud(cx: Double, cy: Double, s: Double): String {
        // Maps a point from the cloud's design frame, where (76, 80) is the centre, scaled by s
        // about (cx, cy); e.g. p(40, 96) with cx 165, cy 125 and s 0.7 gives 165 − 36·0.7 = 139.8
        // and 125 + 16·0.7 = 136.2 before formatting.
        fun p(dx: Double, dy: Double) =
            ArtPaths.n(cx + (dx - 76) * s) + " " + ArtPaths.n(cy + (dy - 80) * s)
        // Four quadratic curves climb from the left base point over the bumps to the right base
        // point, and Z closes a flat underside.
        return "M${p(40.0, 96.0)} " +
            "Q${p(34.0, 76.0)} ${p(54.0, 74.0)} " +
            "Q${p(60.0, 56.0)} ${p(80.0, 64.0)} " +
            "Q${p(96.0, 56.0)} ${p(102.0, 74.0)} " +
            "Q${p(118.0, 76.0)} ${p(112.0, 96.0)} Z"
    }

    // ── flower(x, y, petal, centre): stem, two leaves, five petals ──────────
    private fun flower(x: Double, y: Double, petal: Color, centre: Color): List<GameArtLayer> {
        val out = mutableListOf<GameArtLayer>()
        // Stem runs straight down from 6 to 28 units below the flower centre and is given only a
        // stroke width.
        out += GameArtLayer(
            "M${ArtPaths.n(x)} ${ArtPaths.n(y + 6)} V${ArtPaths.n(y + 28)}",
            stroke = 3.0,
        )
        out += GameArtLayer(
            ArtPaths.ell(x - 7.0, y + 20.0, 6.0, 3.0),
            pal(0xFF8E9C63), 2.0,
        )
        out += GameArtLayer(
            ArtPaths.ell(x + 7.0, y + 20.0, 6.0, 3.0),
            pal(0xFF8E9C63), 2.0,
        )
        for (i in 0 until 5) {
            // Starts at −π/2 and steps 72°, so petal 0 sits at (x, y − 8), straight above the
            // centre, since y grows downward.
            val angle = i * 2 * PI / 5 - PI / 2
            out += GameArtLayer(
                ArtPaths.ell(x + 8 * cos(angle), y + 8 * sin(angle), 7.0, 7.0),
                petal, 3.0,
            )
        }
        // The centre disc is added after the petals so that it comes after them in the list.
        out += GameArtLayer(ArtPaths.ell(x, y, 5.0, 5.0), centre, 3.0)
        return out
    }

    // ── garden ──────────────────────────────────────────────────────────────
    private val garden: List<GameArtLayer> by lazy {
        val layers = mutableListOf<GameArtLayer>()
        layers += GameArtLayer(
            ArtPaths.rect(0.0, 0.0, 300.0, 400.0), pal(0xFFDFF0FF),
        )
        layers += GameArtLayer(
            ArtPaths.ell(238.0, 70.0, 30.0, 30.0), pal(0xFFFFD23F), 4.0,
        )
        // Eight rays at 45° steps, each running from radius 40 to 50 around the sun at (238, 70),
        // leaving a 10-unit gap outside its 30-unit disc, all joined into one path.
        layers += GameArtLayer(
            (0 until 8).joinToString(" ") { i ->
                val a = i * PI / 4
                "M${ArtPaths.n(238 + 40 * cos(a))} ${ArtPaths.n(70 + 40 * sin(a))} " +
                    "L${ArtPaths.n(238 + 50 * cos(a))} ${ArtPaths.n(70 + 50 * sin(a))}"
            },
            stroke = 4.0,
        )
        layers += GameArtLayer(cloud(76.0, 80.0, 1.0), Color.White, 4.0)
        layers += GameArtLayer(cloud(165.0, 125.0, 0.7), Color.White, 4.0)
        layers += GameArtLayer(
            "M0 250 Q80 200 160 236 Q230 210 300 238 V400 H0 Z",
            pal(0xFFC9F5DF), 4.0,
        )
        // Two fence rails, 8 units tall, at y 252 and 272.
        for (y in doubleArrayOf(252.0, 272.0)) {
            layers += GameArtLayer(
                ArtPaths.rect(0.0, y, 300.0, 8.0, 3.0),
                pal(0xFFFFFBEA), 3.0,
            )
        }
        // Pickets start every 38 units while x ≤ 272: 6, 44, …, 272 gives eight, the last spanning
        // 272–288.
        var x = 6.0
        while (x <= 272) {
            layers += GameArtLayer(
                "M${ArtPaths.n(x)} 292 V246 L${ArtPaths.n(x + 8)} 236 " +
                    "L${ArtPaths.n(x + 16)} 246 V292 Z",
                pal(0xFFFFFBEA), 3.0,
            )
            x += 38
        }
        layers += GameArtLayer(
            "M0 300 Q90 262 170 290 Q240 270 300 286 V400 H0 Z",
            pal(0xFF3DDC97), 4.0,
        )
        // Each tuft is a W zigzag 16 wide and 8 tall, with its base on gy.
        for ((gx, gy) in listOf(30.0 to 334.0, 250.0 to 326.0, 200.0 to 376.0, 70.0 to 382.0)) {
            layers += GameArtLayer(
                "M${ArtPaths.n(gx - 8)} ${ArtPaths.n(gy)} " +
                    "L${ArtPaths.n(gx - 4)} ${ArtPaths.n(gy - 8)} " +
                    "L${ArtPaths.n(gx)} ${ArtPaths.n(gy)} " +
                    "L${ArtPaths.n(gx + 4)} ${ArtPaths.n(gy - 8)} " +
                    "L${ArtPaths.n(gx + 8)} ${ArtPaths.n(gy)}",
                stroke = 3.0,
            )
        }
        layers += flower(38.0, 318.0, pal(0xFFFF5FA2), pal(0xFFFFD23F))
        layers += flower(76.0, 350.0, pal(0xFFFFD23F), pal(0xFFFF4D3D))
        layers += flower(232.0, 312.0, pal(0xFFFF4D3D), pal(0xFFFFD23F))
        layers += flower(268.0, 350.0, pal(0xFFFF5FA2), pal(0xFFFFD23F))
        layers
    }

    // ── night sky ───────────────────────────────────────────────────────────
    // Crescent: the outer circle's arc minus the inner circle's arc, joined at
    // the two points where the circles intersect.
    private fun crescent(outer: Circle, inner: Circle): String {
        // d is the distance between centres, a is the distance from the outer centre along that
        // line to the common chord, and h is half the chord; for the moon below, d ≈ 21.63, a ≈
        // 20.52 and h ≈ 31.98.
        val dx = inner.x - outer.x
        val dy = inner.y - outer.y
        val d = sqrt(dx * dx + dy * dy)
        val a = (outer.r * outer.r - inner.r * inner.r + d * d) / (2 * d)
        // Clamping at zero keeps sqrt from receiving a negative; when that happens h is 0 and both
        // intersection points coincide.
        val h = sqrt(maxOf(0.0, outer.r * outer.r - a * a))
        val px = outer.x + a * dx / d
        val py = outer.y + a * dy / d
        // Starts at one intersection point, takes the large outer arc to the other, then returns
        // along the small inner arc.
        return "M${ArtPaths.n(px + h * dy / d)} ${ArtPaths.n(py - h * dx / d)} " +
            "A${ArtPaths.n(outer.r)} ${ArtPaths.n(outer.r)} 0 1 0 " +
            "${ArtPaths.n(px - h * dy / d)} ${ArtPaths.n(py + h * dx / d)} " +
            "A${ArtPaths.n(inner.r)} ${ArtPaths.n(inner.r)} 0 0 1 " +
            "${ArtPaths.n(px + h * dy / d)} ${ArtPaths.n(py - h * dx / d)} Z"
    }

    private class Circle(val x: Double, val y: Double, val r: Double)

    private val nightSky: List<GameArtLayer> by lazy {
        val layers = mutableListOf<GameArtLayer>()
        layers += GameArtLayer(
            ArtPaths.rect(0.0, 0.0, 300.0, 400.0), pal(0xFF2F4BFF),
        )
        /**
         * A half-opacity haze hill sits low across the view.
         */
        layers += GameArtLayer(
            "M0 310 Q150 262 300 310 V400 H0 Z",
            pal(0xFFC8D2FF), alpha = 0.5,
        )
        for ((sx, sy) in listOf(
            24.0 to 40.0, 118.0 to 22.0, 176.0 to 96.0, 284.0 to 40.0,
            22.0 to 250.0, 128.0 to 150.0, 210.0 to 170.0, 290.0 to 280.0,
        )) {
            layers += GameArtLayer(ArtPaths.ell(sx, sy, 2.5, 2.5), pal(0xFFFFF4F8))
        }
        for ((sx, sy, sr) in listOf(
            Triple(200.0, 60.0, 14.0),
            Triple(150.0, 36.0, 8.0),
            Triple(252.0, 128.0, 10.0),
            Triple(40.0, 196.0, 9.0),
            Triple(270.0, 214.0, 12.0),
        )) {
            // Five filled stars of differing radii, drawn by ArtPaths.star5.
            layers += GameArtLayer(ArtPaths.star5(sx, sy, sr), pal(0xFFFFD23F), 3.0)
        }
        layers += GameArtLayer(
            crescent(Circle(70.0, 82.0, 38.0), Circle(88.0, 70.0, 32.0)),
            pal(0xFFFFD23F), 4.0,
        )
        layers += GameArtLayer(cloud(230.0, 262.0, 0.8), pal(0xFFC8D2FF), 3.0)
        layers += GameArtLayer(cloud(52.0, 286.0, 0.6), pal(0xFFC8D2FF), 3.0)
        /**
         * Cloud bank along the bottom edge, closed to the lower corners.
         */
        layers += GameArtLayer(
            "M0 342 Q18 314 50 324 Q70 298 106 312 Q138 292 170 310 Q204 294 230 316 " +
                "Q262 306 300 328 V400 H0 Z",
            Color.White, 4.0,
        )
        layers
    }
}

/**
 * Draw a scene by id: true when the scene was drawn, false when the id has no
 * scene of its own (the board is then painted gingham).
 */
fun DrawScope.drawSeasonScene(id: String): Boolean {
    // An unknown id returns false before anything is drawn.
    val artLayers = SeasonScenes.layers(id) ?: return false
    drawGameArt(SeasonScenes.viewBox, artLayers)
    return true
}
