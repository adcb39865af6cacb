/*
 * Supplies vector art for room catalog items by id: layers maps an id to a list of GameArtLayer
 * values, and viewBox gives the coordinate box those layers' path strings are written in, based on
 * the item's RoomCatalog kind and width. Each item's list is built on first access through `by
 * lazy` and reused after that. Layers are ordered so that later entries sit over earlier ones, and
 * some use clip to limit themselves to a shape path. Paths are SVG-style command strings built
 * from literals, ArtPaths calls and the private helpers at the end, with computed numbers
 * formatted through ArtPaths.n. Callers should use layers(id) together with viewBox(id) so that
 * the coordinates match.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.RoomCatalog
import com.selmelio.core.model.RoomKind
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.drawable
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Vector art for room items: wall papers, floor patterns and furniture,
 * built as stacks of path layers.
 *
 * Paths are authored on a fixed [viewBox] per item.
 */
object RoomArt {

    /**
     * Returns the art layers for [id], or null when [id] has no art here.
     */
    fun layers(id: String): List<GameArtLayer>? = when (id) {
        // Walls
        "ginghamWall" -> ginghamWall
        "stripesWall" -> stripesWall
        "starsWall" -> starsWall
        "heartsWall" -> heartsWall
        // Floors
        "woodFloor" -> woodFloor
        "checkerFloor" -> checkerFloor
        "cloudCarpet" -> cloudCarpet
        // Furniture
        "basketBed" -> basketBed
        "roundRug" -> roundRug
        "floorCushion" -> floorCushion
        "pottedFern" -> pottedFern
        "stringLights" -> stringLights
        "ginghamCurtains" -> ginghamCurtains
        "beanbag" -> beanbag
        "heartWindow" -> heartWindow
        "fishbowl" -> fishbowl
        "bookshelf" -> bookshelf
        "starMobile" -> starMobile
        "petBed" -> petBed
        "recordPlayer" -> recordPlayer
        "moonNightlight" -> moonNightlight
        "arcadeCabinet" -> arcadeCabinet
        "tinyPiano" -> tinyPiano
        else -> null
    }

    /** Base-art coordinate box for [id]; walls and floors are authored 600 wide. */
    fun viewBox(id: String): Size {
        // An id unknown to RoomCatalog falls back to a 100×100 box. This lookup is independent of
        // layers, which returns null for any id without a branch in its `when`.
        val item = RoomCatalog.item(id) ?: return Size(100f, 100f)
        return when (item.kind) {
            // Floors are 600×300, which matches the 6 rows of 50 used by every floor pattern
            // below.
            RoomKind.FLOOR -> Size(600f, 300f)
            RoomKind.WALL -> Size(600f, 100f)
            // Furniture is 100 units wide per catalog width unit, so width 2 gives 200×100. That
            // is the box that stringLights, roundRug, ginghamCurtains, bookshelf, petBed and
            // tinyPiano use, with coordinates running up to x=192.
            RoomKind.FURNITURE -> Size(100f * item.width, 100f)
        }
    }

    // --- Walls -------------------------------------------------------------

    /** Light trim strip with two lines, 600 wide. */
    val baseboard: List<GameArtLayer> by lazy {
        // The strip is 8 tall. The second layer has no fill and strokes two lines at y=1 and y=7,
        // just inside the top and bottom edges. The id-based layers lookup does not include this
        // value; it is reached only through the property itself.
        listOf(
            GameArtLayer(path = "M0 0 H600 V8 H0 Z", fill = pal(0xFFFFFBEA)),
            GameArtLayer(
                path = "M0 1 H600 M0 7 H600",
                stroke = 2.0,
            ),
        )
    }

    /**
     * Gingham is two translucent layers over a base: 15 columns at x = 0, 40, …, 560 and 3 rows at
     * y = 0, 40, 80, each 20 wide. Cells where a column crosses a row are covered by both
     * 0.28-opacity layers.
     */
    private val ginghamWall by lazy {
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 100), fill = pal(0xFFFFE3EE)),
            GameArtLayer(
                path = (0 until 15).joinToString(" ") { ArtPaths.rect(it * 40, 0, 20, 100) },
                fill = pal(0xFFFF5FA2),
                alpha = 0.28,
            ),
            GameArtLayer(
                path = listOf(0, 40, 80).joinToString(" ") { ArtPaths.rect(0, it, 600, 20) },
                fill = pal(0xFFFF5FA2),
                alpha = 0.28,
            ),
        )
    }

    /**
     * The column layout matches ginghamWall, but the columns here are opaque.
     */
    private val stripesWall by lazy {
        // The third layer strokes a line at both edges of every column, at x = 40i and 40i+20. For
        // example, i = 14 gives lines at 560 and 580.
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 100), fill = pal(0xFFFFF4C8)),
            GameArtLayer(
                path = (0 until 15).joinToString(" ") { ArtPaths.rect(it * 40, 0, 20, 100) },
                fill = pal(0xFFFFD23F),
            ),
            GameArtLayer(
                path = (0 until 15).joinToString(" ") {
                    "M${it * 40} 0 V100 M${it * 40 + 20} 0 V100"
                },
                stroke = 1.5,
                alpha = 0.2,
            ),
        )
    }

    /** Star/heart center points on a staggered lattice across the wall tile. */
    private val staggered: List<Pair<Double, Double>> by lazy {
        // Twelve points in total. Despite its name, the loop variable steps x by 100, and each
        // step adds one upper point and one lower point. This gives (30,25), (80,70), (130,25), …
        // ending at (580,70). Both walls that use these points rely on even indexes being the y=25
        // points.
        buildList {
            for (row in 0 until 6) {
                add(30.0 + row * 100 to 25.0)
                add(80.0 + row * 100 to 70.0)
            }
        }
    }

    private val starsWall by lazy {
        val baby = mutableListOf<String>()
        val yellow = mutableListOf<String>()
        val sparkles = mutableListOf<GameArtLayer>()
        // Even indexes are the y=25 points, so every upper star goes into baby and every lower
        // star goes into yellow. Each point also gets one sparkle dot.
        staggered.forEachIndexed { i, (cx, cy) ->
            (if (i % 2 == 0) baby else yellow) += ArtPaths.star4(cx, cy, 1.1)
            // The sparkle moves 20 toward the tile's vertical middle and 25 to the right. For
            // example, the point (30,25) gets its sparkle at (55,45), and (80,70) gets it at
            // (105,50).
            val bcy = if (cy < 50) cy + 20 else cy - 20
            // ArtPaths.dot returns a whole layer rather than a path string, so sparkles are
            // collected as separate layers instead of being joined into one path.
            sparkles += ArtPaths.dot(cx + 25, bcy, 2.0, pal(0xFFFFF4F8))
        }
        // The spread operator appends the twelve sparkle layers after the two star layers.
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 100), fill = pal(0xFFC8D2FF)),
            GameArtLayer(
                path = baby.joinToString(" "),
                fill = pal(0xFF2F4BFF),
                stroke = 1.5,
                alpha = 0.5,
            ),
            GameArtLayer(
                path = yellow.joinToString(" "),
                fill = pal(0xFFFFD23F),
                stroke = 1.5,
                alpha = 0.5,
            ),
            *sparkles.toTypedArray(),
        )
    }

    private val heartsWall by lazy {
        val gingham = mutableListOf<String>()
        val sweet = mutableListOf<String>()
        staggered.forEachIndexed { i, (cx, cy) ->
            val heart = ArtPaths.heart(cx, cy, 0.16)
            // Indexes 2, 5, 8 and 11 go to sweet, so 4 of the 12 hearts take the second fill and 8
            // take the first.
            if (i % 3 == 2) sweet += heart else gingham += heart
        }
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 100), fill = pal(0xFFFFD9E6)),
            GameArtLayer(
                path = gingham.joinToString(" "),
                fill = pal(0xFFFF5FA2),
                stroke = 1.5,
                alpha = 0.5,
            ),
            GameArtLayer(
                path = sweet.joinToString(" "),
                fill = pal(0xFFFF4D3D),
                stroke = 1.5,
                alpha = 0.5,
            ),
        )
    }

    // --- Floors ------------------------------------------------------------

    private val woodFloor by lazy {
        // Staggered plank seams on alternating courses, plus a few grain curves per course.
        val plankSeams = StringBuilder()
        // Grain curves collect into their own builder so they can be given a separate stroke
        // colour from the seams.
        val grain = StringBuilder()
        // Six courses of 50 fill the 300-tall floor box.
        for (course in 0 until 6) {
            val y = course * 50.0
            // Seams on odd courses sit halfway between the seams of even courses. Planks are 300
            // long, so each joint lands mid-plank on the neighbouring course.
            val seamXs = if (course % 2 == 1) listOf(150.0, 450.0) else listOf(0.0, 300.0)
            for (x in seamXs) plankSeams.append("M${ArtPaths.n(x)} ${ArtPaths.n(y)} V${ArtPaths.n(y + 50)} ")
            for (knot in 0 until 3) {
                // The modulo spreads three knots per course along the floor. For example, course
                // 2, knot 1 gives (140+190)%560+30 = 360. Each curve runs from x to x+30, and its
                // y steps by 9 per knot (14, 23, 32 below the course top). The control point is 6
                // higher than the ends, which bows each curve upward.
                val x = (course * 70 + knot * 190) % 560 + 30.0
                grain.append(
                    "M${ArtPaths.n(x)} ${ArtPaths.n(y + 14 + knot * 9.0)} " +
                        "Q${ArtPaths.n(x + 14)} ${ArtPaths.n(y + 8 + knot * 9.0)} ${ArtPaths.n(x + 30)} ${ArtPaths.n(y + 14 + knot * 9.0)} ",
                )
            }
        }
        // Course lines at y = 50 to 250 and the seams share one layer, so they get the same stroke
        // width and opacity.
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 300), fill = pal(0xFFFFE4CF)),
            GameArtLayer(
                path = (listOf(50, 100, 150, 200, 250).joinToString(" ") { "M0 $it H600" }) +
                    " $plankSeams",
                stroke = 2.0,
                alpha = 0.3,
            ),
            GameArtLayer(
                path = grain.toString(),
                stroke = 2.0,
                strokeColor = pal(0xFFC9B89D),
            ),
        )
    }

    private val checkerFloor by lazy {
        val squares = mutableListOf<String>()
        for (row in 0 until 6) {
            for (col in 0 until 12) {
                // Only cells with odd col+row get the overlay, so (row 0, col 1) is covered and
                // (0, 0) shows the base. This makes 36 of the 72 cells of 50×50 across 600×300.
                if ((col + row) % 2 == 1) {
                    squares += ArtPaths.rect(col * 50, row * 50, 50, 50)
                }
            }
        }
        // The accent lines at x = 150, 300, 450 and y = 150 fall on every third cell edge,
        // dividing the floor into six 150-wide blocks.
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 300), fill = pal(0xFFFFFBEA)),
            GameArtLayer(path = squares.joinToString(" "), fill = pal(0xFFC9F5DF)),
            GameArtLayer(
                path = "M150 0 V300 M300 0 V300 M450 0 V300 M0 150 H600",
                stroke = 2.0,
                strokeColor = pal(0xFF3DDC97),
                alpha = 0.35,
            ),
        )
    }

    private val cloudCarpet by lazy {
        val clouds = mutableListOf<String>()
        for (row in 0 until 3) {
            for (i in 0 until 3) {
                // Odd rows shift right by 100. Rows 0 and 2 centre clouds at x = 50, 250, 450, and
                // row 1 centres them at 150, 350, 550, with y = 50, 150, 250. The `if` expression
                // binds only the 100-or-0 term of the sum.
                val cx = 50.0 + i * 200 + if (row % 2 == 1) 100 else 0
                clouds += cloud(cx, 50.0 + row * 100)
            }
        }
        listOf(
            GameArtLayer(path = ArtPaths.rect(0, 0, 600, 300), fill = pal(0xFFDFF0FF)),
            GameArtLayer(path = clouds.joinToString(" "), fill = pal(0xFFFFF4F8), stroke = 2.0, alpha = 0.35),
        )
    }

    // --- Furniture: basics -------------------------------------------------

    private val basketBed by lazy {
        // The rim ellipse comes after the body and bedding, so it covers the straight edge where
        // both shapes close at y=62. The weave lines and shine are added last.
        listOf(
            // wicker body + rim and a cheery bedding swell
            GameArtLayer(path = "M14 62 Q14 92 50 92 Q86 92 86 62 Z", fill = pal(0xFFFFD23F), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M28 62 Q28 44 50 44 Q72 44 72 62 Z", fill = pal(0xFFFFD9E6), stroke = 3.0),
            // heart on the bedding
            GameArtLayer(path = ArtPaths.heart(50.0, 53.0, 0.12), fill = pal(0xFFFF5FA2)),
            GameArtLayer(path = ArtPaths.ell(50, 62, 38, 8), fill = pal(0xFFC9B89D), stroke = 3.0),
            // weave lines
            GameArtLayer(path = "M30 72 V86 M42 76 V90 M58 76 V90 M70 72 V86", stroke = 2.0, strokeColor = pal(0xFFC9B89D)),
            ArtPaths.shine("M24 74 Q26 82 32 86"),
        )
    }

    private val roundRug by lazy {
        // The rug is laid out in a 200-wide box around x=100. The outer ellipse spans x 12 to 188,
        // and the fringe strokes at 8–15 and 185–192 stick out just past it on both sides.
        listOf(
            GameArtLayer(
                path = ArtPaths.ell(100, 78, 88, 16),
                fill = pal(0xFFFF5FA2),
                stroke = 4.0,
            ),
            GameArtLayer(path = ArtPaths.ell(100, 78, 64, 11), fill = pal(0xFFFFE3EE), stroke = 2.0),
            GameArtLayer(
                path = ArtPaths.ell(100, 78, 38, 6),
                stroke = 3.0,
                strokeColor = pal(0xFFFFD23F),
                dashes = listOf(4.0, 6.0),
            ),
            GameArtLayer(
                path = listOf(74, 78, 82).joinToString(" ") { "M8 $it H14 M186 $it H192" } +
                    " M10 70 H15 M185 70 H190 M10 86 H15 M185 86 H190",
                stroke = 2.0,
            ),
        )
    }

    private val floorCushion by lazy {
        val pattern = mutableListOf<String>()
        // The drop x values 16 and 84 are the left and right edges of the cushion rectangle (x 16
        // + width 68). The y values 60 and 90 are near its top and bottom.
        listOf(Pair(16.0, 60.0), Pair(84.0, 60.0), Pair(16.0, 90.0), Pair(84.0, 90.0))
            .forEach { (dx, dy) -> pattern += drop(dx, dy) }
        // The four tufting lines radiate from (50,76), which is the cushion's centre, and the
        // button dot is placed on that same point.
        listOf(
            GameArtLayer(
                path = ArtPaths.rect(16, 60, 68, 32, 14),
                fill = pal(0xFF3DDC97),
                stroke = 4.0,
                shadow = true,
            ),
            ArtPaths.shine("M24 70 Q26 66 32 65"),
            GameArtLayer(path = "M50 76 L24 66 M50 76 L76 66 M50 76 L24 86 M50 76 L76 86", stroke = 2.0),
            ArtPaths.dot(50.0, 76.0, 4.0, pal(0xFFFFD23F), 2.0),
            // drops at the four corners
            GameArtLayer(path = pattern.joinToString(" "), fill = pal(0xFFFFD23F), stroke = 2.0),
        )
    }

    // --- Furniture: plants & light -----------------------------------------

    private val pottedFern by lazy {
        // Every leaf grows from the base point (50,64) to its tip (nx, ny). Each leaf adds two
        // layers: the filled leaf and a faint midrib line.
        val leaves = listOf(
            Triple(20.0, 32.0, 0xFF8E9C63),
            Triple(34.0, 14.0, 0xFF3DDC97),
            Triple(50.0, 18.0, 0xFF8E9C63),
            Triple(66.0, 14.0, 0xFF3DDC97),
            Triple(80.0, 32.0, 0xFF8E9C63),
        ).flatMap { (nx, ny, color) ->
            val midX = (50 + nx) / 2
            val midY = (64 + ny) / 2
            val dx = nx - 50.0
            val dy = ny - 64.0
            // The max with 1.0 keeps the division safe if a tip ever sits on the base point.
            val len = max(sqrt(dx * dx + dy * dy), 1.0)
            val bulge = 8.0
            // The control points sit 8 units to either side of the leaf's midpoint, along the unit
            // perpendicular (-dy, dx)/len. For the tip (50,18): dx=0, dy=-46, len=46, the midpoint
            // is (50,41), and the controls are (58,41) and (42,41). The two quadratic curves
            // through them form a lens shape.
            val cx1 = midX + (-dy / len * bulge)
            val cy1 = midY + (dx / len * bulge)
            listOf(
                GameArtLayer(
                    path = "M50 64 Q${ArtPaths.n(cx1)} ${ArtPaths.n(cy1)} ${ArtPaths.n(nx)} ${ArtPaths.n(ny)} " +
                        "Q${ArtPaths.n(midX - (-dy / len * bulge))} ${ArtPaths.n(midY - dx / len * bulge)} 50 64 Z",
                    fill = pal(color),
                    stroke = 3.0,
                ),
                GameArtLayer(path = "M50 64 L${ArtPaths.n(nx)} ${ArtPaths.n(ny)}", stroke = 2.0, alpha = 0.4),
            )
        }.toMutableList<GameArtLayer>().apply {
            // The pot and rim are added after all leaves, so they cover the leaf bases that meet
            // at (50,64). The rim spans y 62 to 70.
            add(
                GameArtLayer(
                    path = "M30 66 L70 66 L64 92 L36 92 Z",
                    fill = pal(0xFFFF4D3D),
                    stroke = 4.0,
                    shadow = true,
                ),
            )
            add(
                GameArtLayer(
                    path = ArtPaths.rect(26, 62, 48, 8, 3),
                    fill = pal(0xFFFF4D3D),
                    stroke = 3.0,
                ),
            )
            add(ArtPaths.shine("M36 74 L39 86"))
        }
        // The result is the MutableList returned by apply, with leaves first, then the pot, the
        // rim and the shine.
        leaves
    }

    private val stringLights by lazy {
        // These control points are repeated as literals in the wire path further down. Changing
        // one means changing both, or the bulbs will leave the wire.
        val p0 = 8.0 to 12.0
        val p1 = 54.0 to 48.0
        val p2 = 100.0 to 22.0
        val p3 = 146.0 to 48.0
        val p4 = 192.0 to 12.0

        // Point at [t] on the quadratic Bezier through p0, p1, p2.
        fun quad(p0: Pair<Double, Double>, p1: Pair<Double, Double>, p2: Pair<Double, Double>, t: Double): Pair<Double, Double> {
            // This is the standard quadratic Bezier blend. At t=0.5 on p0, p1, p2: x = 0.25·8 +
            // 0.5·54 + 0.25·100 = 54, and y = 0.25·12 + 0.5·48 + 0.25·22 = 32.5.
            val u = 1 - t
            return (u * u * p0.first + 2 * u * t * p1.first + t * t * p2.first) to
                (u * u * p0.second + 2 * u * t * p1.second + t * t * p2.second)
        }

        // Seven positions: three on the first curve, the shared point p2, and three on the second
        // curve. bulbColors is indexed by position, so adding a position needs another colour, or
        // bulbColors[i] will throw.
        val dropPos = listOf(0.2, 0.5, 0.8).map { quad(p0, p1, p2, it) } + listOf(p2) +
            listOf(0.2, 0.5, 0.8).map { quad(p2, p3, p4, it) }
        val bulbColors = listOf(
            0xFFFFD23F, 0xFFFF5FA2, 0xFF3DDC97, 0xFF2F4BFF,
            0xFFFF4D3D, 0xFFFFD23F, 0xFFFF5FA2,
        )
        val layers = mutableListOf(
            GameArtLayer(path = "M8 12 Q54 48 100 22 Q146 48 192 12", stroke = 3.0),
        )
        // Each bulb stacks a 6×4 cap from cy to cy+4, a teardrop body hanging from cy+4 to cy+21,
        // and a highlight dot at (cx-2, cy+11).
        dropPos.forEachIndexed { i, (cx, cy) ->
            layers += GameArtLayer(
                path = "M${ArtPaths.n(cx - 3)} ${ArtPaths.n(cy)} H${ArtPaths.n(cx + 3)} V${ArtPaths.n(cy + 4)} H${ArtPaths.n(cx - 3)} Z",
                fill = ink(),
                stroke = 1.5,
            )
            layers += GameArtLayer(
                path = "M${ArtPaths.n(cx - 4)} ${ArtPaths.n(cy + 4)} Q${ArtPaths.n(cx - 8)} ${ArtPaths.n(cy + 16)} ${ArtPaths.n(cx)} ${ArtPaths.n(cy + 21)} " +
                    "Q${ArtPaths.n(cx + 8)} ${ArtPaths.n(cy + 16)} ${ArtPaths.n(cx + 4)} ${ArtPaths.n(cy + 4)} Z",
                fill = pal(bulbColors[i]),
                stroke = 2.5,
            )
            layers += ArtPaths.dot(cx - 2, cy + 11, 1.5, pal(0xFFFFF4F8))
        }
        // toList returns a separate read-only list instead of the mutable builder.
        layers.toList()
    }

    // --- Furniture: walls, windows & storage -------------------------------

    private val ginghamCurtains by lazy {
        buildList {
            add(GameArtLayer(path = "M8 10 H192", stroke = 4.0))
            add(ArtPaths.dot(8.0, 10.0, 5.0, pal(0xFFFFD23F), 2.5))
            add(ArtPaths.dot(192.0, 10.0, 5.0, pal(0xFFFFD23F), 2.5))
            // The two panels differ only in mirroring. The gingham column start moves from x=12 to
            // x=116, which is where the mirrored panel begins (200−84).
            for (mirrored in listOf(false, true)) {
                val panel = curtainPanel(mirrored)
                val columns = (0 until 8).joinToString(" ") {
                    // The columns run past the panel on purpose. The left set starts at 6, 26, …,
                    // 146, and the right set starts at 110, …, 250. The clip trims them to the
                    // panel.
                    ArtPaths.rect((if (mirrored) 116 else 12) + it * 20 - 6, 14, 10, 90)
                }
                // The rows span the full 200 width at y = 14, 34, 54, 74, and are clipped the same
                // way.
                val rows = (0 until 4).joinToString(" ") { ArtPaths.rect(0, 14 + it * 20, 200, 10) }
                add(
                    GameArtLayer(
                        path = panel,
                        fill = pal(0xFFFFE3EE),
                        stroke = 4.0,
                        shadow = true,
                    ),
                )
                add(GameArtLayer(path = columns, fill = pal(0xFFFF5FA2), alpha = 0.3, clip = panel))
                add(GameArtLayer(path = rows, fill = pal(0xFFFF5FA2), alpha = 0.3, clip = panel))
                // The outline is drawn again after the clipped gingham so that the pattern does
                // not cover the panel edge.
                add(GameArtLayer(path = panel, stroke = 4.0))
                // 170 is 30 mirrored across the 200 box (200−30). The tieback sits at y=60, where
                // curtainPanel pinches the panel's waist.
                val holderX = if (mirrored) 170.0 else 30.0
                add(
                    GameArtLayer(
                        path = "M${ArtPaths.n(holderX)} 60 Q${ArtPaths.n(holderX - 8)} 52 ${ArtPaths.n(holderX - 8)} 60 " +
                            "Q${ArtPaths.n(holderX - 8)} 68 ${ArtPaths.n(holderX)} 60 Q${ArtPaths.n(holderX + 8)} 68 ${ArtPaths.n(holderX + 8)} 60 " +
                            "Q${ArtPaths.n(holderX + 8)} 52 ${ArtPaths.n(holderX)} 60 Z",
                        fill = pal(0xFFFF5FA2),
                        stroke = 2.0,
                    ),
                )
                add(ArtPaths.dot(holderX, 60.0, 2.5, pal(0xFFFF5FA2), 2.0))
            }
        }
    }

    private val beanbag by lazy {
        // The seam stroke at 0.4 opacity and the shine come after the body, so both sit on top of
        // it.
        listOf(
            GameArtLayer(
                path = "M14 92 Q8 60 30 44 Q52 30 70 46 Q90 62 86 92 Z",
                fill = pal(0xFF2F4BFF),
                stroke = 4.0,
                shadow = true,
            ),
            GameArtLayer(path = "M54 38 Q62 66 54 90", stroke = 2.0, alpha = 0.4),
            ArtPaths.shine("M22 66 Q22 54 34 47"),
        )
    }

    private val heartWindow by lazy {
        // The pane uses the same centre as the 0.90 frame at a smaller scale. It is used as a
        // filled layer, then as the clip for the cloud and mullions, then stroked again on top.
        val pane = ArtPaths.heart(50.0, 46.0, 0.62)
        listOf(
            GameArtLayer(
                path = ArtPaths.heart(50.0, 46.0, 0.90),
                fill = pal(0xFFFFFBEA),
                stroke = 4.0,
                shadow = true,
            ),
            GameArtLayer(path = pane, fill = pal(0xFFDFF0FF), stroke = 3.0),
            // A little cloud inside the pane.
            GameArtLayer(
                path = "M32 38 Q31 32 37 32 Q39 27 45 31 Q51 31 49 38 Z",
                fill = pal(0xFFFFF4F8),
                clip = pane,
            ),
            GameArtLayer(path = "M50 20 V76 M20 46 H80", stroke = 3.0, clip = pane),
            GameArtLayer(path = pane, stroke = 3.0), // pane outline back over the mullions
        )
    }

    private val fishbowl by lazy {
        // The bowl circle spans y 30 to 90. The rim ellipse at y=31 sits on its top edge, and the
        // pebbles at y 85 and 87 rest inside its bottom.
        val bowl = GameArt.circle(50.0, 60.0, 30.0)
        // The water line uses T segments, which reflect the previous control point to continue the
        // wave. It is clipped so it stops at the bowl edge. The fish's tail comes before its body
        // ellipse (x 43 to 61), so the body covers the tail's base.
        listOf(
            GameArtLayer(path = bowl, fill = pal(0xFFDFF0FF), stroke = 4.0, shadow = true),
            GameArtLayer(
                path = "M18 46 Q26 42 34 46 T50 46 T66 46 T82 46",
                stroke = 2.0,
                strokeColor = pal(0xFF2F4BFF),
                clip = bowl,
            ),
            // A little fish.
            GameArtLayer(path = "M43 62 L35 56 L35 68 Z", fill = pal(0xFFFF4D3D), stroke = 2.5),
            GameArtLayer(path = ArtPaths.ell(52, 62, 9, 5.5), fill = pal(0xFFFF4D3D), stroke = 2.5),
            ArtPaths.dot(56.0, 60.5, 1.3, ink()),
            // Pebbles settled on the bottom.
            ArtPaths.dot(40.0, 85.0, 3.0, pal(0xFF3DDC97), 1.5),
            ArtPaths.dot(50.0, 87.0, 3.0, pal(0xFFFFD23F), 1.5),
            ArtPaths.dot(60.0, 85.0, 3.0, pal(0xFFFF5FA2), 1.5),
            // Rim on top of the bowl edge.
            GameArtLayer(
                path = ArtPaths.ell(50, 31, 16, 4),
                fill = pal(0xFFFFF4F8),
                stroke = 3.0,
            ),
            ArtPaths.shine("M29 54 Q31 46 38 42"),
        )
    }

    private val bookshelf by lazy {
        // The rectangle starts at bottom−h, so each book stands on a shelf line. For example,
        // book(28, 40, 12, 14) covers y 26 to 40 and rests on the shelf at y=40. The bottom row
        // stands on y=84, which is the floor of the inner panel (22+62).
        fun book(x: Double, bottom: Double, w: Double, h: Double, color: Long) =
            GameArtLayer(
                path = ArtPaths.rect(x, bottom - h, w, h, 1.5),
                fill = pal(color),
                stroke = 2.5,
            )

        // The heart at x=61 is the centre of the 14-wide book that starts at x=54 on the middle
        // shelf.
        listOf(
            GameArtLayer(
                path = ArtPaths.rect(14, 14, 172, 78, 8),
                fill = pal(0xFFC9B89D),
                stroke = 4.0,
                shadow = true,
            ),
            GameArtLayer(path = ArtPaths.rect(22, 22, 156, 62, 4), fill = pal(0xFFFFFBEA), stroke = 2.0, alpha = 1.0),
            GameArtLayer(path = "M22 40 H178 M22 66 H178", stroke = 3.0),
            // top shelf
            book(28.0, 40.0, 12.0, 14.0, 0xFFFF5FA2),
            book(42.0, 40.0, 10.0, 16.0, 0xFF2F4BFF),
            book(54.0, 40.0, 12.0, 13.0, 0xFF3DDC97),
            // leaning book
            GameArtLayer(path = "M70 40 L82 40 L86 27 L74 25 Z", fill = pal(0xFFFF4D3D), stroke = 2.5),
            // little plant on the end
            GameArtLayer(
                path = "M160 40 Q156 32 162 25 M160 34 Q168 33 170 27",
                strokeColor = pal(0xFF8E9C63),
                stroke = 3.0,
            ),
            // middle shelf
            book(28.0, 66.0, 12.0, 22.0, 0xFFFF4D3D),
            book(42.0, 66.0, 10.0, 18.0, 0xFFFFD23F),
            book(54.0, 66.0, 14.0, 24.0, 0xFFFF5FA2),
            GameArtLayer(path = ArtPaths.heart(61.0, 56.0, 0.10), fill = pal(0xFFFFF4F8)),
            book(70.0, 66.0, 12.0, 20.0, 0xFF2F4BFF),
            book(84.0, 66.0, 10.0, 23.0, 0xFF3DDC97),
            // bottom shelf
            book(28.0, 84.0, 14.0, 16.0, 0xFF3DDC97),
            book(44.0, 84.0, 12.0, 14.0, 0xFFFFD23F),
            book(58.0, 84.0, 10.0, 17.0, 0xFFFF4D3D),
            book(70.0, 84.0, 14.0, 15.0, 0xFF2F4BFF),
            GameArtLayer(
                path = ArtPaths.ell(150, 78, 10, 6),
                fill = pal(0xFFFFD9E6),
                stroke = 2.5,
            ),
        )
    }

    private val starMobile by lazy {
        // Each string stops at its star's centre y minus r: 57−13 = 44, 79−10 = 69 and 53−13 = 40.
        // Moving a star means changing its string end too.
        fun star(cx: Double, cy: Double, r: Double) = ArtPaths.star5(cx, cy, r)
        listOf(
            GameArtLayer(path = "M50 8 V15", stroke = 2.0),
            ArtPaths.dot(50.0, 6.0, 2.5, ink()),
            // arm
            GameArtLayer(path = "M16 22 Q50 10 84 22", stroke = 3.0),
            GameArtLayer(path = "M22 20 V44 M50 16 V69 M78 20 V40", stroke = 2.0),
            GameArtLayer(path = star(22.0, 57.0, 13.0), fill = pal(0xFFFFD23F), stroke = 3.0, shadow = true),
            GameArtLayer(path = star(50.0, 79.0, 10.0), fill = pal(0xFFFF5FA2), stroke = 3.0, shadow = true),
            GameArtLayer(path = star(78.0, 53.0, 13.0), fill = pal(0xFF3DDC97), stroke = 3.0, shadow = true),
        )
    }

    // --- Furniture: comfort corner -----------------------------------------

    private val petBed by lazy {
        // Five quadratic segments of 32.8 run from x=18 to 18 + 5·32.8 = 182, matching the mat's
        // 18 to 182 span. Each segment dips toward a control point at y=98 and comes back to y=84.
        val scallops = (0 until 5).joinToString(" ") { i ->
            val sx = 18.0 + i * 32.8
            "Q${ArtPaths.n(sx + 16.4)} 98 ${ArtPaths.n(sx + 32.8)} 84"
        }
        // The scallop path starts at (18,84), follows the scallops to (182,84), then goes up to
        // y=70 and back to x=18 to close a trim band.
        listOf(
            // cozy mat
            GameArtLayer(
                path = "M18 92 Q12 44 100 40 Q188 44 182 92 Z",
                fill = pal(0xFFFF5FA2),
                stroke = 4.0,
                shadow = true,
            ),
            GameArtLayer(path = ArtPaths.ell(100, 72, 64, 12), fill = pal(0xFFFFFBEA), stroke = 3.0),
            GameArtLayer(path = "M18 84 $scallops V70 H18 Z", fill = pal(0xFFFF5FA2), stroke = 3.0),
            GameArtLayer(path = ArtPaths.heart(100.0, 80.0, 0.14), fill = pal(0xFFFFD23F), stroke = 2.0),
            ArtPaths.shine("M36 64 Q42 52 60 47"),
        )
    }

    private val recordPlayer by lazy {
        // The body spans x 14 to 86 and y 58 to 92. The record ellipse centred at y=56 is listed
        // after it and overlaps the body's top edge.
        val body = ArtPaths.rect(14, 58, 72, 34, 6)
        // The grille pairs each x in 26, 36, 46 with each y in 72, 82, giving six small circles.
        // The flatMap variables are named dx and dy, but they hold those x and y values.
        listOf(
            GameArtLayer(path = body, fill = pal(0xFFFF4D3D), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M20 62 H80", stroke = 3.0, strokeColor = pal(0xFFFFFBEA)),
            // record, over the body
            GameArtLayer(path = ArtPaths.ell(46, 56, 26, 6), fill = ink(), stroke = 2.0),
            ArtPaths.dot(46.0, 56.0, 2.5, pal(0xFFFFD23F)),
            // tonearm
            GameArtLayer(path = "M78 48 L58 56", stroke = 3.0),
            GameArtLayer(
                path = listOf(26, 36, 46).flatMap { dx -> listOf(72, 82).map { dy -> GameArt.circle(dx.toDouble(), dy.toDouble(), 2.0) } }.joinToString(" "),
                fill = pal(0xFFFFF4F8),
            ),
            ArtPaths.dot(72.0, 77.0, 4.0, pal(0xFFFFD23F), 2.0),
            // little music notes
            GameArtLayer(
                path = "${note(30.0, 14.0)} ${note(64.0, 6.0)}",
                stroke = 3.0,
            ),
        )
    }

    private val moonNightlight by lazy {
        // The glow circle comes first at 0.7 opacity, so everything else sits on top. The crescent
        // is formed by two cubic curves that meet at (58,34) and (58,80). sparkle(100.0) uses the
        // base 100-wide position.
        listOf(
            GameArtLayer(path = GameArt.circle(50.0, 52.0, 34.0), fill = pal(0xFFFFF4C8), alpha = 0.7),
            GameArtLayer(
                path = "M58 34 C34 36 28 68 58 80 C48 66 50 50 58 34 Z",
                fill = pal(0xFFFFD23F),
                stroke = 4.0,
                shadow = true,
            ),
            GameArtLayer(path = "M38 58 Q41 61 44 58", stroke = 2.0),
            ArtPaths.dot(37.0, 65.0, 2.5, pal(0xFFFFD9E6)),
            GameArtLayer(
                path = "M28 92 L36 78 H64 L72 92 Z",
                fill = pal(0xFF2F4BFF),
                stroke = 3.0,
            ),
            ArtPaths.shine("M34 50 Q35 44 40 40"),
            *sparkle(100.0).toTypedArray(),
        )
    }

    // --- Furniture: games & music ------------------------------------------

    private val arcadeCabinet by lazy {
        // The five 5×5 squares on the screen and the dots on the top panel are listed after their
        // backgrounds. The joystick stick from y 66 to 61 comes before its ball at (36,59), so the
        // ball covers the stick's top.
        listOf(
            // cabinet body
            GameArtLayer(
                path = "M24 92 V16 Q24 8 32 8 H68 Q76 8 76 16 V92 Z",
                fill = pal(0xFF2F4BFF),
                stroke = 4.0,
                shadow = true,
            ),
            GameArtLayer(path = ArtPaths.rect(28, 12, 44, 12, 3), fill = pal(0xFFFFD23F), stroke = 2.5),
            GameArtLayer(
                path = listOf(38, 50, 62).joinToString(" ") { GameArt.circle(it.toDouble(), 18.0, 1.6) },
                fill = ink(),
            ),
            // screen
            GameArtLayer(
                path = ArtPaths.rect(32, 28, 36, 26, 3),
                fill = pal(0xFF0F0814),
                stroke = 3.0,
            ),
            GameArtLayer(
                path = listOf(Pair(42.0, 35.0), Pair(53.0, 35.0), Pair(42.0, 40.5), Pair(47.5, 40.5), Pair(53.0, 40.5))
                    .joinToString(" ") { ArtPaths.rect(it.first, it.second, 5, 5) },
                fill = pal(0xFF3DDC97),
            ),
            // control panel
            GameArtLayer(path = "M24 60 L76 60 L80 72 L20 72 Z", fill = pal(0xFFC8D2FF), stroke = 3.0),
            GameArtLayer(path = "M36 66 V61", stroke = 2.5),
            ArtPaths.dot(36.0, 59.0, 4.0, pal(0xFFFF4D3D), 2.5),
            ArtPaths.dot(53.0, 65.0, 3.5, pal(0xFFFF5FA2), 2.5),
            ArtPaths.dot(64.0, 65.0, 3.5, pal(0xFF3DDC97), 2.5),
            ArtPaths.shine("M30 30 V50"),
            *sparkle(100.0).toTypedArray(),
        )
    }

    private val tinyPiano by lazy {
        // Ten dividers spaced 140/11 ≈ 12.73 apart split the keyboard from x=30 to 170 into 11
        // white keys.
        val portions = (1..10).joinToString(" ") { "M${ArtPaths.n(30 + it * 140.0 / 11)} 60 V74" }
        // Each black key is centred on a divider. Leaving out dividers 3 and 7 groups them as 2, 3
        // and 2. For example, divider 1 gives x = 30 + 12.73 − 3 ≈ 39.73. Each key is 6 wide and 8
        // tall, covering the top of the 14-tall keyboard. The black keys are listed after the
        // divider strokes.
        val black = listOf(1, 2, 4, 5, 6, 8, 9).joinToString(" ") {
            ArtPaths.rect(30 + it * 140.0 / 11 - 3, 60, 6, 8)
        }
        listOf(
            // legs and body
            GameArtLayer(path = "M40 80 V92 M100 80 V92 M160 80 V92", stroke = 5.0),
            GameArtLayer(
                path = ArtPaths.rect(24, 22, 152, 58, 10),
                fill = pal(0xFFFF5FA2),
                stroke = 4.0,
                shadow = true,
            ),
            // keyboard
            GameArtLayer(path = "M34 29 H166", stroke = 3.0, strokeColor = pal(0xFFFFFBEA)),
            GameArtLayer(path = ArtPaths.rect(30, 60, 140, 14, 2), fill = pal(0xFFFFF4F8), stroke = 3.0),
            GameArtLayer(path = portions, stroke = 1.5),
            GameArtLayer(path = black, fill = ink()),
            GameArtLayer(path = note(146.0, 32.0), strokeColor = pal(0xFF2F4BFF), stroke = 3.0),
            *sparkle(200.0).toTypedArray(),
        )
    }

    // --- Helpers -----------------------------------------------------------

    /** A music note head at ([x],[y]) with its stem and flag. */
    private fun note(x: Double, y: Double): String =
        "${ArtPaths.ell(x, y + 10, 4.5, 3.2)} M${ArtPaths.n(x + 4.5)} ${ArtPaths.n(y + 10)} V${ArtPaths.n(y)} " +
            "Q${ArtPaths.n(x + 11)} ${ArtPaths.n(y + 2)} ${ArtPaths.n(x + 9)} ${ArtPaths.n(y + 8)}"

    /** A small teardrop centered near ([x],[y]). */
    private fun drop(x: Double, y: Double): String =
        "M${ArtPaths.n(x)} ${ArtPaths.n(y - 3)} Q${ArtPaths.n(x + 4)} ${ArtPaths.n(y + 1)} ${ArtPaths.n(x)} ${ArtPaths.n(y + 4)} " +
            "Q${ArtPaths.n(x - 4)} ${ArtPaths.n(y + 1)} ${ArtPaths.n(x)} ${ArtPaths.n(y - 3)} Z"

    /** Sparkle pair near the top-right corner of an item [width] units wide. */
    private fun sparkle(width: Double): List<GameArtLayer> {
        // Positions are laid out for a 100-wide item, and dx shifts them right for wider items.
        // For example, width 200 moves the star from (84,16) to (184,16) and the dot from (74,10)
        // to (174,10).
        val dx = width - 100
        return listOf(
            GameArtLayer(
                path = ArtPaths.star4(84.0 + dx, 16.0, 1.4),
                fill = pal(0xFFFFD23F),
                stroke = 2.5,
            ),
            ArtPaths.dot(74.0 + dx, 10.0, 2.0, pal(0xFFFFF4F8)),
        )
    }

    /** One little cloud centered on ([cx],[cy]). */
    private fun cloud(cx: Double, cy: Double): String = buildString {
        // The ends are at cx±30 on a flat base at cy+12. The side controls reach cx±40, and the
        // top bumps rise to about cy−24. Clouds next to each other in cloudCarpet are 200 apart,
        // so they never touch.
        append("M${ArtPaths.n(cx - 30)} ${ArtPaths.n(cy + 12)} ")
        append("Q${ArtPaths.n(cx - 40)} ${ArtPaths.n(cy - 2)} ${ArtPaths.n(cx - 22)} ${ArtPaths.n(cy - 6)} ")
        append("Q${ArtPaths.n(cx - 22)} ${ArtPaths.n(cy - 26)} ${ArtPaths.n(cx)} ${ArtPaths.n(cy - 24)} ")
        append("Q${ArtPaths.n(cx + 22)} ${ArtPaths.n(cy - 26)} ${ArtPaths.n(cx + 22)} ${ArtPaths.n(cy - 6)} ")
        append("Q${ArtPaths.n(cx + 40)} ${ArtPaths.n(cy - 2)} ${ArtPaths.n(cx + 30)} ${ArtPaths.n(cy + 12)} Z")
    }

    /** One curtain panel outline, mirrored across the 200-wide box when [mirrored]. */
    private fun curtainPanel(mirrored: Boolean): String {
        // Mirroring reflects x across the middle of the 200 box, so 12 maps to 188 and 84 maps to
        // 116. Y values are unchanged.
        fun mx(v: Double) = ArtPaths.n(if (mirrored) 200 - v else v)
        // The path runs along the top edge at y=14, curves in to a waist at y=60 (x 66 and 30),
        // makes a scalloped hem at y=86 with dips toward 98, and returns up the far side.
        return "M${mx(12.0)} 14 H${mx(84.0)} " +
            "C${mx(84.0)} 36 ${mx(66.0)} 44 ${mx(66.0)} 60 C${mx(66.0)} 76 ${mx(84.0)} 76 ${mx(84.0)} 86 " +
            "Q${mx(72.0)} 98 ${mx(60.0)} 86 Q${mx(48.0)} 98 ${mx(36.0)} 86 Q${mx(24.0)} 98 ${mx(12.0)} 86 " +
            "C${mx(12.0)} 76 ${mx(30.0)} 76 ${mx(30.0)} 60 C${mx(30.0)} 44 ${mx(12.0)} 36 ${mx(12.0)} 14 Z"
    }
}

/*
 * Renders room art into a Compose DrawScope, either one catalogue item scaled by its own view box
 * or a whole layout scaled from a 600-unit-wide canvas. Layouts draw wall, floor and baseboard
 * first, then props ordered by y and then x, so props further down paint over those above.
 */

/** Draws a catalogue item like [drawGameArt], but self-scales to the item size. */
fun DrawScope.drawRoomItem(id: String) {
    val box = RoomArt.viewBox(id)
    // An id with no layers draws nothing.
    val layers = RoomArt.layers(id) ?: return
    drawGameArt(box, layers)
}

/**
 * Draws a complete [RoomLayout] (wall + floor + depth-sorted props) sized to the DrawScope,
 * including the baseboard between the wall and the floor.
 */
fun DrawScope.drawRoomLayout(layout: RoomLayout) {
    // The room is laid out on a 600-unit-wide canvas.
    val upscale = size.width / 600f
    val ctx = Ctx(this).scale(upscale.toDouble())
    fun piece(layers: List<GameArtLayer>?, dx: Double, dy: Double) {
        val moved = ctx.translate(dx, dy)
        if (layers == null) return
        drawGameArt(moved, layers)
    }
    // Ids missing from the catalogue or of the wrong kind fall back to fixed defaults.
    val wall = if (RoomCatalog.item(layout.wall)?.kind == RoomKind.WALL) layout.wall else "ginghamWall"
    val floor = if (RoomCatalog.item(layout.floor)?.kind == RoomKind.FLOOR) layout.floor else "woodFloor"
    piece(RoomArt.layers(wall), 0.0, 0.0)
    piece(RoomArt.layers(floor), 0.0, 100.0)
    // The baseboard sits at 98 and is drawn after the floor at 100, so it covers the seam.
    piece(RoomArt.baseboard, 0.0, 98.0)
    layout.drawable.items
        .sortedWith(compareBy(RoomLayout.Placed::y, RoomLayout.Placed::x))
        .forEach { placed ->
            piece(RoomArt.layers(placed.id), placed.x * 100.0, placed.y * 100.0)
        }
}
