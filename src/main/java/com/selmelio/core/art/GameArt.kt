/*
 * Renders vector art layers in list order, so later layers paint over earlier ones; the DrawScope
 * overload fits the art to the canvas and delegates to the Ctx overload.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId
import kotlin.math.min

/** Draw art layers in a Ctx. */
fun drawGameArt(c: Ctx, layers: List<GameArtLayer>) {
    for (l in layers) {
        var ctx = c.opacity(l.alpha)
        l.clip?.let { ctx = ctx.clip(SvgPath.path(it)) }
        val path = SvgPath.path(l.path)
        val drawn = l.transform?.let { t -> Path().also { it.addPath(path); it.transform(t) } } ?: path
        // The shadow is the same shape filled with ink() and offset by (3, 4), painted before the
        // fill so it sits underneath.
        if (l.shadow) ctx.translate(3.0, 4.0).fill(drawn, ink())
        l.fill?.let { ctx.fill(drawn, it) }
        if (l.stroke > 0.0) ctx.stroke(drawn, l.strokeColor, l.stroke, cap = StrokeCap.Round, join = StrokeJoin.Round, dash = l.dashes.takeIf { it.isNotEmpty() }?.map { it.toFloat() }?.toFloatArray())
    }
}

/** Draw art layers into a draw scope, fitted and centred over [viewBox] (the art's own coordinate space). */
fun DrawScope.drawGameArt(viewBox: Size, layers: List<GameArtLayer>) {
    // Scales uniformly by the tighter axis, e.g. a 200×100 canvas over a 100×100 viewBox gives s =
    // 1 and dx = 50, centring horizontally.
    val s = min(this.size.width / viewBox.width, this.size.height / viewBox.height).toDouble()
    val dx = (this.size.width - viewBox.width * s) / 2.0
    val dy = (this.size.height - viewBox.height * s) / 2.0
    drawGameArt(Ctx(this).translate(dx, dy).scale(s), layers)
}

/*
 * Builds every game picture as a GameArtPic, which pairs a canvas size with an ordered list of
 * GameArtLayer entries whose geometry is SVG-style path data in a 0–100 design space. Shared path
 * constants such as the heart outline, shine stroke, knot and rounded tile are reused across
 * pictures. When one is needed at another spot or scale, a Compose Matrix places it there rather
 * than a new path being written. Builders depend only on their arguments and create a new picture
 * on each call, except the snack pictures, which are built once, lazily, and then shared. Variants
 * such as lit pads, lost hearts and swinging strings come from choosing fills and widths, adding
 * or leaving out layers, or stacking an extra transform onto existing layers.
 */

/**
 * GameArt — the code-drawn artwork for the mini-games, authored as vector
 * [GameArtLayer] stacks in a fixed 0–100 design frame.
 */
object GameArt {

    /**
     * The heart outline is shared by the balloon, life heart, card balloon, Smooch pad mark and
     * heart confetti. Its bottom tip sits at (50, 84), where the knot starts, and the scaled
     * copies all pivot on (50, 48), so editing these coordinates moves every one of those
     * pictures.
     */
    const val balloonBody = "M50 84 C30 70 12 56 12 36 C12 22 22 12 34 12 C42 12 47 17 50 23 C53 17 58 12 66 12 C78 12 88 22 88 36 C88 56 70 70 50 84 Z"
    const val balloonKnot = "M44 84 L56 84 L50 92 Z"
    const val balloonShine = "M24 38 C24 28 30 22 38 22"
    const val balloonString = "M50 92 C43 100 57 106 50 114 C46 118 50 120 50 120"
    /**
     * Twelve small arcs of radius 11 join points on a ring around (50, 50) to give the scalloped
     * edge. The path begins and ends at (50, 10), so it closes cleanly.
     */
    const val stickerPath = "M50 10 A11 11 0 0 1 70 15.36 A11 11 0 0 1 84.64 30 A11 11 0 0 1 90 50 A11 11 0 0 1 84.64 70 A11 11 0 0 1 70 84.64 A11 11 0 0 1 50 90 A11 11 0 0 1 30 84.64 A11 11 0 0 1 15.36 70 A11 11 0 0 1 10 50 A11 11 0 0 1 15.36 30 A11 11 0 0 1 30 15.36 A11 11 0 0 1 50 10 Z"
    /**
     * Rounded square spanning 7–93 on both axes with corner radius 9. It is the card and pad
     * background, and it also serves as the clip shape for layers that would otherwise spill past
     * the tile.
     */
    const val tile = "M16 8 H84 Q93 8 93 17 V83 Q93 92 84 92 H16 Q7 92 7 83 V17 Q7 8 16 8 Z"

    /**
     * Built on first access to snack() and kept for the life of the object. Index n runs 0..7, so
     * snackLayers' else branch supplies entry 7.
     */
    private val snackDesigns: List<GameArtPic> by lazy {
        (0 until 8).map { GameArtPic(size = Size(100f, 100f), layers = snackLayers(it)) }
    }

    /** A full circle path of radius [r] around ([x], [y]), drawn as two half arcs. */
    fun circle(x: Double, y: Double, r: Double): String {
        // For circle(26.0, 46.0, 2.5), left is 23.5 and the result is "M23.5 46.0 A2.5 2.5 0 1 0
        // 28.5 46.0 A2.5 2.5 0 1 0 23.5 46.0 Z". The Double arguments print with ".0" in the
        // string.
        val left = x - r
        // Two half arcs are needed because the SVG arc command draws nothing when its start and
        // end points are the same, so one arc back to the starting point would leave the circle
        // empty.
        return "M$left $y A$r $r 0 1 0 ${x + r} $y A$r $r 0 1 0 $left $y Z"
    }

    /**
     * A heart balloon, optionally on a string that swings by [swingDeg]
     * degrees about the knot.
     */
    fun balloon(withString: Boolean = true, swingDeg: Double = 0.0): GameArtPic {
        val layers = mutableListOf<GameArtLayer>()
        if (withString) {
            // The translate, rotate, translate-back sequence makes (50, 92), the knot's lower tip
            // and the string's start, the fixed point. The string therefore swings around the knot
            // while the knot itself stays put; a swingDeg of 0 gives the identity.
            val pivot = Matrix().apply {
                translate(50f, 92f); rotateZ(swingDeg.toFloat()); translate(-50f, -92f)
            }
            layers.add(
                GameArtLayer(
                    path = balloonString,
                    stroke = 3.0,
                    transform = pivot,
                ),
            )
        }
        // The string is added first, so it comes before the body in the layer stack. The knot is
        // added last, so it comes after the body and covers the string's join.
        layers.addAll(listOf(
            GameArtLayer(
                path = balloonBody,
                fill = Color(0xFFFF5FA2),
                stroke = 4.0,
            ),
            GameArtLayer(path = balloonShine, stroke = 5.0, strokeColor = Color(0xFFFFF4F8)),
            GameArtLayer(path = circle(26.0, 46.0, 2.5), fill = Color(0xFFFFF4F8)),
            GameArtLayer(path = balloonKnot, fill = Color(0xFFFF5FA2), stroke = 3.0),
        ))
        // The string path ends at y 120, so with a string the canvas grows to 120. Without one, 96
        // leaves room below the knot's tip at 92.
        val h = if (withString) 120f else 96f
        return GameArtPic(size = Size(100f, h), layers = layers)
    }

    /** A life heart — pink when filled, grey with a crack line when lost. */
    fun lifeHeart(filled: Boolean): GameArtPic {
        // The same shift goes on the outline and on the crack, so the crack stays in line with the
        // heart in both the filled and lost states.
        val up = Matrix().apply { translate(0f, 4f) }
        return GameArtPic(
            size = Size(100f, 100f),
            layers = buildList {
                add(
                    GameArtLayer(
                        path = balloonBody,
                        fill = Color(if (filled) 0xFFFF5FA2 else 0xFFD9CDD3),
                        stroke = 6.0,
                        transform = up,
                    ),
                )
                // The crack layer is only present when the heart is lost. A filled heart has a
                // single layer.
                if (!filled) add(
                    GameArtLayer(
                        path = "M52 24 L44 42 L56 52 L46 72",
                        stroke = 5.0,
                        transform = up,
                    ),
                )
            },
        )
    }

    /** A scalloped round sticker in [fill], with a dashed inner ring. */
    fun sticker(fill: Color): GameArtPic = GameArtPic(
        size = Size(100f, 100f),
        layers = listOf(
            GameArtLayer(path = stickerPath, fill = fill, stroke = 4.0, shadow = true),
            GameArtLayer(
                path = "M19 50 A31 31 0 1 0 81 50 A31 31 0 1 0 19 50 Z",
                stroke = 2.0,
                alpha = 0.35,
                dashes = listOf(3.0, 5.0),
            ),
        ),
    )

    /** A chunky countdown digit: 2, 3, or a 1 for any other value. */
    fun numeral(n: Int): GameArtPic {
        // These three vals are assigned exactly once in every branch of the when. Kotlin's
        // definite-assignment check then rejects any new branch that forgets one of them.
        val outline: String
        val decor: String
        val fillLong: Long
        when (n) {
            2 -> {
                outline = "M22 42 C22 24 36 12 52 12 C69 12 82 23 82 40 C82 55 72 65 56 79 L52 83 L82 83 L82 108 L20 108 L20 90 L50 63 C58 56 61 50 61 43 C61 36 57 31 51 31 C45 31 41 36 41 45 Z"
                decor = "M30 36 C32 28 38 22 46 20"
                fillLong = 0xFFFFD23F
            }
            3 -> {
                outline = "M22 32 C28 19 40 12 54 12 C70 12 82 22 82 35 C82 45 76 52 68 56 C78 60 84 68 84 80 C84 98 70 110 52 110 C37 110 25 102 18 90 L37 81 C41 88 46 92 52 92 C59 92 63 88 63 82 C63 75 57 70 47 70 L47 52 C55 52 61 48 61 42 C61 36 57 31 51 31 C46 31 42 35 40 40 Z"
                decor = "M30 30 C34 24 40 20 46 20"
                fillLong = 0xFFFF4D3D
            }
            else -> {
                outline = "M34 30 L58 14 L68 14 L68 92 L82 92 L82 108 L32 108 L32 92 L47 92 L47 40 L34 46 Z"
                decor = "M61 24 L61 60"
                fillLong = 0xFF3DDC97
            }
        }
        // The canvas is 120 tall because the digit outlines reach y 108 to 110, past a 100-unit
        // frame.
        return GameArtPic(
            size = Size(100f, 120f),
            layers = listOf(
                GameArtLayer(
                    path = outline,
                    fill = Color(fillLong),
                    stroke = 5.0,
                    shadow = true,
                ),
                GameArtLayer(path = decor, stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
            ),
        )
    }

    /** The picture card for a game. */
    fun card(id: GameId): GameArtPic {
        val box = Size(100f, 100f)
        // Chooses by GameId ordinal, not by constant name. Reordering the GameId constants swaps
        // the cards, and any id with ordinal 3 or more reaches the else branch and throws.
        return when (id.ordinal) {
            // a heart balloon floating above two little friends
            0 -> {
                // Maps the heart's pivot (50, 48) to (50, 40) and scales it to 0.46. The 100-wide
                // heart then spans about 46 units, centred above the two figures.
                val m = Matrix().apply {
                    translate(50f, 40f); scale(0.46f, 0.46f); translate(-50f, -48f)
                }
                GameArtPic(
                    size = box,
                    layers = listOf(
                        GameArtLayer(path = tile, fill = Color(0xFFDFF0FF), stroke = 4.0),
                        GameArtLayer(path = "M22 62 Q50 30 78 62", stroke = 3.0,
                            alpha = 0.4, dashes = listOf(2.0, 6.0)),
                        GameArtLayer(path = "M16 92 C16 80 22 74 30 74 C38 74 44 80 44 92 Z",
                            fill = Color(0xFFFF5FA2), stroke = 3.0, clip = tile),
                        GameArtLayer(path = "M56 92 C56 80 62 74 70 74 C78 74 84 80 84 92 Z",
                            fill = Color(0xFF3DDC97), stroke = 3.0, clip = tile),
                        GameArtLayer(path = circle(26.0, 84.0, 2.2), fill = ink()),
                        GameArtLayer(path = circle(34.0, 84.0, 2.2), fill = ink()),
                        GameArtLayer(path = circle(66.0, 84.0, 2.2), fill = ink()),
                        GameArtLayer(path = circle(74.0, 84.0, 2.2), fill = ink()),
                        // width 3, since the transform scales only the path and not the stroke
                        GameArtLayer(path = balloonBody, fill = Color(0xFFFF5FA2), stroke = 3.0,
                            transform = m),
                        GameArtLayer(path = balloonShine, stroke = 5.0, strokeColor = Color(0xFFFFF4F8),
                            transform = m),
                    ),
                )
            }
            // falling snacks in dashed lanes
            1 -> GameArtPic(
                size = box,
                layers = listOf(
                    GameArtLayer(path = tile, fill = Color(0xFFFFE4CF), stroke = 4.0),
                    GameArtLayer(path = "M30 16 V84", stroke = 2.0, alpha = 0.3,
                        dashes = listOf(4.0, 6.0)),
                    GameArtLayer(path = "M50 16 V84", stroke = 2.0, alpha = 0.3,
                        dashes = listOf(4.0, 6.0)),
                    GameArtLayer(path = "M70 16 V84", stroke = 2.0, alpha = 0.3,
                        dashes = listOf(4.0, 6.0)),
                    // berry + leaves + seeds
                    GameArtLayer(path = "M50 74 C37 70 33 55 38 47 C43 41 57 41 62 47 C67 55 63 70 50 74 Z",
                        fill = Color(0xFFFF4D3D), stroke = 3.0),
                    GameArtLayer(path = "M40 45 L45 36 L50 42 L55 36 L60 45 Z",
                        fill = Color(0xFF3DDC97), stroke = 3.0),
                    GameArtLayer(path = circle(45.0, 54.0, 1.8), fill = Color(0xFFFFD23F)),
                    GameArtLayer(path = circle(55.0, 56.0, 1.8), fill = Color(0xFFFFD23F)),
                    GameArtLayer(path = circle(50.0, 63.0, 1.8), fill = Color(0xFFFFD23F)),
                    // cookie + chips + motion lines
                    GameArtLayer(path = circle(30.0, 28.0, 9.0), fill = Color(0xFFC9B89D), stroke = 3.0),
                    GameArtLayer(path = circle(27.0, 25.0, 1.6), fill = ink()),
                    GameArtLayer(path = circle(33.0, 29.0, 1.6), fill = ink()),
                    GameArtLayer(path = circle(29.0, 32.0, 1.6), fill = ink()),
                    GameArtLayer(path = "M26 12 V16", stroke = 3.0),
                    GameArtLayer(path = "M34 12 V16", stroke = 3.0),
                ),
            )
            // four coloured pads with their pictographs
            2 -> GameArtPic(
                size = box,
                layers = listOf(
                    GameArtLayer(path = tile, fill = Color(0xFFC8D2FF), stroke = 4.0),
                    GameArtLayer(path = cardPad(17.0, 17.0), fill = Color(0xFFFF5FA2), stroke = 3.0),
                    GameArtLayer(path = cardPad(53.0, 17.0), fill = Color(0xFFFF4D3D), stroke = 3.0),
                    GameArtLayer(path = cardPad(17.0, 53.0), fill = Color(0xFFFFD23F), stroke = 3.0),
                    GameArtLayer(path = cardPad(53.0, 53.0), fill = Color(0xFF3DDC97), stroke = 3.0),
                    GameArtLayer(path = cardPad(22.0, 22.0), fill = Color(0xFFFFF4F8), alpha = 0.6),
                    GameArtLayer(path = circle(32.0, 32.0, 4.0), fill = ink(), stroke = 3.0),
                    GameArtLayer(path = "M60 32 Q64 27 68 30 Q72 27 76 32 Q68 39 60 32 Z",
                        fill = Color(0xFFFF4D3D), stroke = 2.5),
                    GameArtLayer(path = "M61 32 H75", stroke = 3.0),
                    GameArtLayer(path = "M24 74 C24 64 40 64 40 74", stroke = 3.0),
                    GameArtLayer(path = "M27 64 V60 M32 63 V58 M37 64 V60", stroke = 3.0),
                    GameArtLayer(path = "M58 68 Q62 62 66 68 T74 68 M58 76 Q62 70 66 76 T74 76", stroke = 3.0),
                    GameArtLayer(path = "M12 12 L15 15 M18 9 L18 13", stroke = 3.0,
                        strokeColor = Color(0xFFFFD23F)),
                ),
            )
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** A 30×30 rounded-square outline with its top-left corner at ([x], [y]). */
    private fun cardPad(x: Double, y: Double): String =
        "M${x + 8} ${y} H${x + 22} Q${x + 30} $y ${x + 30} ${y + 8} V${y + 22} " +
            "Q${x + 30} ${y + 30} ${x + 22} ${y + 30} H${x + 8} Q$x ${y + 30} $x ${y + 22} " +
            "V${y + 8} Q$x $y ${x + 8} $y Z"

    // ── Copycat pads ──────────────────────────────────────────────
    /** A Copycat pad: a rounded tile with its pictograph; lit pads are
     * brighter, bolder, shifted and topped with shine marks. */
    fun pad(pad: CopycatPad, lit: Boolean): GameArtPic {
        // The idle and lit colours are chosen together here so each pad's two states stay paired.
        // The when covers every CopycatPad without an else, so adding a pad fails to compile until
        // this branch and the pictograph branch both handle it.
        val idleFill: Long
        val litFill: Long
        when (pad) {
            CopycatPad.POKE -> { idleFill = 0xFFFFD9E6; litFill = 0xFFFF5FA2 }
            CopycatPad.SMOOCH -> { idleFill = 0xFFFFE4CF; litFill = 0xFFFF4D3D }
            CopycatPad.PAT -> { idleFill = 0xFFFFF4C8; litFill = 0xFFFFD23F }
            CopycatPad.WAVE -> { idleFill = 0xFFC9F5DF; litFill = 0xFF3DDC97 }
        }
        val accent = Color(0xFFFFF4F8)
        // Each pictograph is drawn in the untransformed 0–100 frame. Lighting a pad shifts these
        // layers later, so they need no offset of their own.
        val pictograph = when (pad) {
            CopycatPad.POKE -> listOf(
                GameArtLayer(path = circle(40.0, 38.0, 7.0), fill = ink()),
                GameArtLayer(path = "M40 20 V25 M22 38 H27 M27 25 L31 29", stroke = 4.0),
                GameArtLayer(path = "M56 86 V56 C56 46 72 46 72 56 V86", fill = accent, stroke = 5.0,
                    clip = tile),
                GameArtLayer(path = "M60 57 C60 51 68 51 68 57", stroke = 3.0),
            )
            CopycatPad.SMOOCH -> {
                // Maps the heart's pivot (50, 48) to (78, 24) at 0.16 scale, giving a heart about
                // 16 units wide in the pad's upper-right area.
                val heart = Matrix().apply {
                    translate(78f, 24f); scale(0.16f, 0.16f); translate(-50f, -48f)
                }
                listOf(
                    GameArtLayer(path = "M22 50 Q36 32 50 42 Q64 32 78 50 Q50 78 22 50 Z",
                        fill = Color(0xFFFF5FA2), stroke = 5.0),
                    GameArtLayer(path = "M27 50 H73", stroke = 4.0),
                    GameArtLayer(path = "M32 44 Q38 40 44 43", stroke = 4.0, strokeColor = accent),
                    GameArtLayer(path = balloonBody, fill = accent, stroke = 3.0, transform = heart),
                )
            }
            CopycatPad.PAT -> listOf(
                GameArtLayer(path = "M16 92 C16 72 32 64 50 64 C68 64 84 72 84 92 Z", fill = accent,
                    stroke = 5.0, clip = tile),
                GameArtLayer(path = circle(42.0, 78.0, 2.5), fill = ink()),
                GameArtLayer(path = circle(58.0, 78.0, 2.5), fill = ink()),
                GameArtLayer(path = "M30 50 C30 34 70 34 70 50 Z", fill = accent, stroke = 5.0),
                GameArtLayer(path = "M38 37 V28 M50 35 V24 M62 37 V28", stroke = 5.0),
                GameArtLayer(path = "M22 56 Q17 49 22 42 M78 56 Q83 49 78 42", stroke = 3.0, alpha = 0.6),
            )
            CopycatPad.WAVE -> listOf(
                GameArtLayer(path = "M36 84 V52 Q36 44 43 44 Q43 26 51 26 Q59 26 59 40 Q67 36 69 45 L69 70 Q69 84 55 84 Z",
                    fill = accent, stroke = 5.0),
                GameArtLayer(path = "M51 30 V48", stroke = 3.0),
                GameArtLayer(path = "M20 34 Q15 42 20 50 M82 30 Q87 38 82 46", stroke = 4.0),
                GameArtLayer(path = "M36 78 H69", stroke = 4.0),
            )
        }
        // The tile comes first so the pictograph lies over it. Lit tiles get width 6 instead of 4
        // and shadow = false, which are the only tile fields that depend on lit besides the
        // colour.
        var layers = listOf(
            GameArtLayer(
                path = tile,
                fill = Color(if (lit) litFill else idleFill),
                stroke = if (lit) 6.0 else 4.0,
                shadow = !lit,
            ),
        ) + pictograph
        if (lit) {
            // every layer shifts by (3, 4) after its own transform, then the shine marks go on top
            layers = layers.map { layer ->
                val shifted = Matrix()
                // Shifted starts as the identity, so a layer with no transform of its own ends up
                // with only the (3, 4) offset.
                val own = layer.transform
                if (own != null) shifted *= own
                // Runs after any own transform has been folded in, matching the comment above. The
                // Smooch heart keeps its scale and placement and then moves with everything else.
                shifted *= Matrix().apply { translate(3f, 4f) }
                // Copy keeps every other field of the layer, so fills, widths and clips are
                // unchanged when a pad lights.
                layer.copy(transform = shifted)
            } + listOf(
                GameArtLayer(
                    path = "M18 32 C18 22 22 17 30 16",
                    stroke = 6.0,
                    strokeColor = accent,
                ),
                GameArtLayer(
                    path = "M76 18 L82 13 M80 27 L87 26",
                    stroke = 4.0,
                    strokeColor = accent,
                ),
            )
        }
        return GameArtPic(size = Size(100f, 100f), layers = layers)
    }

    /** One filled dot of radius [r] in [fill] per point. */
    private fun dots(pts: List<Pair<Double, Double>>, r: Double, fill: Color): List<GameArtLayer> =
        pts.map { (x, y) -> GameArtLayer(path = circle(x, y, r), fill = fill) }

    /**
     * Each branch lists layers in stacking order. Dots are added between the body and the shine
     * stroke so the shine stays topmost. Any n outside 0..6 falls through to the pretzel.
     */
    private fun snackLayers(n: Int): List<GameArtLayer> = when (n) {
        // strawberry
        0 -> listOf(
            GameArtLayer(path = "M50 88 C26 80 18 52 28 38 C36 28 64 28 72 38 C82 52 74 80 50 88 Z",
                fill = Color(0xFFFF4D3D), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M32 36 L40 18 L50 30 L60 18 L68 36 Z", fill = Color(0xFF3DDC97), stroke = 3.0),
            GameArtLayer(path = "M50 30 L50 12", stroke = 3.0),
        ) + dots(
            listOf(40.0 to 50.0, 58.0 to 52.0, 48.0 to 64.0, 62.0 to 68.0, 38.0 to 70.0),
            2.5,
            Color(0xFFFFD23F),
        ) + listOf(
            GameArtLayer(path = "M32 50 C32 43 35 39 40 37", stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
        )
        // frosted donut with sprinkles
        1 -> listOf(
            GameArtLayer(path = circle(50.0, 54.0, 36.0), fill = Color(0xFFC9B89D), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M20 50 C20 28 80 28 80 50 C82 58 74 62 70 57 C64 64 56 60 51 65 C45 60 38 65 32 59 C26 63 18 58 20 50 Z",
                fill = Color(0xFFFF5FA2), stroke = 3.0),
            GameArtLayer(path = circle(50.0, 52.0, 10.0), fill = Color(0xFFFFF4F8), stroke = 3.0),
            GameArtLayer(path = "M30 44 L36 41", stroke = 4.0, strokeColor = Color(0xFF2F4BFF)),
            GameArtLayer(path = "M44 33 L48 37", stroke = 4.0, strokeColor = Color(0xFF3DDC97)),
            GameArtLayer(path = "M60 35 L66 33", stroke = 4.0, strokeColor = Color(0xFFFFD23F)),
            GameArtLayer(path = "M68 46 L72 50", stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
            GameArtLayer(path = "M34 55 L38 59", stroke = 4.0, strokeColor = Color(0xFFFFD23F)),
        )
        // chocolate-chip cookie
        2 -> listOf(
            GameArtLayer(path = circle(50.0, 52.0, 36.0), fill = Color(0xFFC9B89D), stroke = 4.0, shadow = true),
            GameArtLayer(path = circle(50.0, 52.0, 28.0), stroke = 2.0, alpha = 0.35,
                dashes = listOf(3.0, 5.0)),
        ) + dots(
            listOf(36.0 to 40.0, 60.0 to 36.0, 44.0 to 60.0, 66.0 to 58.0, 52.0 to 74.0, 30.0 to 62.0),
            4.0,
            ink(),
        ) + listOf(
            GameArtLayer(path = "M24 44 C26 34 32 28 40 25", stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
        )
        // cup of cream with a cherry
        3 -> listOf(
            GameArtLayer(path = "M26 56 L74 56 L66 90 L34 90 Z", fill = Color(0xFFFF5FA2), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M38 58 L41 89 M50 58 L50 89 M62 58 L59 89", stroke = 3.0),
            GameArtLayer(path = "M20 58 C14 48 24 38 32 40 C32 26 46 20 54 26 C62 18 80 28 76 40 C86 40 88 54 80 58 Z",
                fill = Color(0xFFFFF4F8), stroke = 4.0, shadow = true),
            GameArtLayer(path = circle(54.0, 20.0, 7.0), fill = Color(0xFFFF4D3D), stroke = 3.0),
            GameArtLayer(path = "M54 13 C56 8 60 5 65 4", stroke = 3.0),
            GameArtLayer(path = "M34 48 L38 46", stroke = 3.0, strokeColor = Color(0xFFFFD23F)),
            GameArtLayer(path = "M64 46 L68 48", stroke = 3.0, strokeColor = Color(0xFF2F4BFF)),
        )
        // cherry pair
        4 -> listOf(
            GameArtLayer(path = circle(34.0, 70.0, 16.0), fill = Color(0xFFFF4D3D), stroke = 4.0, shadow = true),
            GameArtLayer(path = circle(66.0, 72.0, 16.0), fill = Color(0xFFFF4D3D), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M34 54 C38 34 48 22 58 14 M66 56 C64 38 61 26 58 14", stroke = 3.0),
            GameArtLayer(path = "M58 14 C68 6 82 9 85 18 C75 23 65 21 58 14 Z", fill = Color(0xFF3DDC97), stroke = 3.0),
            GameArtLayer(path = "M26 66 C26 61 29 58 33 57", stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
            GameArtLayer(path = "M58 68 C58 63 61 60 65 59", stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
        )
        // cheese wedge
        5 -> listOf(
            GameArtLayer(path = "M12 70 L80 32 C86 38 88 46 88 52 L88 84 L12 84 Z",
                fill = Color(0xFFFFD23F), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M12 70 L88 52", stroke = 3.0),
            GameArtLayer(path = circle(34.0, 76.0, 5.0), fill = Color(0xFFFFF4C8), stroke = 3.0),
            GameArtLayer(path = circle(60.0, 70.0, 7.0), fill = Color(0xFFFFF4C8), stroke = 3.0),
            GameArtLayer(path = circle(77.0, 78.0, 4.0), fill = Color(0xFFFFF4C8), stroke = 3.0),
            GameArtLayer(path = "M26 64 L60 46", stroke = 4.0, strokeColor = Color(0xFFFFF4F8)),
        )
        // wrapped candy
        6 -> listOf(
            GameArtLayer(path = "M34 50 L12 34 L17 50 L12 66 Z", fill = Color(0xFFFFD23F), stroke = 3.0),
            GameArtLayer(path = "M66 50 L88 34 L83 50 L88 66 Z", fill = Color(0xFFFFD23F), stroke = 3.0),
            GameArtLayer(path = circle(50.0, 50.0, 18.0), fill = Color(0xFF2F4BFF), stroke = 4.0, shadow = true),
            GameArtLayer(path = "M38 40 L58 64 M46 34 L64 54", stroke = 4.0, strokeColor = Color(0xFFFFF4F8),
                clip = circle(50.0, 50.0, 18.0)),
        )
        // pretzel: offset shadow, dark outline, then the dough on top
        else -> listOf(
            GameArtLayer(path = "M28 80 C8 64 12 28 36 26 C56 24 60 48 50 58 C40 48 44 24 64 26 C88 28 92 64 72 80 M30 78 L62 52 M70 78 L38 52",
                stroke = 18.0, transform = Matrix().apply { translate(3f, 4f) }),
            GameArtLayer(path = "M28 80 C8 64 12 28 36 26 C56 24 60 48 50 58 C40 48 44 24 64 26 C88 28 92 64 72 80 M30 78 L62 52 M70 78 L38 52",
                stroke = 18.0),
            GameArtLayer(path = "M28 80 C8 64 12 28 36 26 C56 24 60 48 50 58 C40 48 44 24 64 26 C88 28 92 64 72 80 M30 78 L62 52 M70 78 L38 52",
                stroke = 11.0, strokeColor = Color(0xFFC9B89D)),
            GameArtLayer(path = "M30 40 L33 38 M66 36 L69 38 M48 70 L51 68 M78 56 L80 59", stroke = 3.0,
                strokeColor = Color(0xFFFFF4F8)),
        )
    }

    /** One of eight snack pictures; any index, negative too, wraps around. */
    fun snack(i: Int): GameArtPic = snackDesigns[(i % 8 + 8) % 8]

    /** Lane catcher cup; lit turns it yellow and adds a shine line. */
    fun laneCatcher(lit: Boolean): GameArtPic = GameArtPic(
        size = Size(100f, 40f),
        layers = buildList {
            // The cup body comes before the rim stroke, so the rim sits over the body's top edge.
            // The 100×40 canvas fits the cup, which spans y 6 to 38.
            add(
                GameArtLayer(
                    path = "M8 12 H92 C90 30 72 38 50 38 C28 38 10 30 8 12 Z",
                    fill = Color(if (lit) 0xFFFFD23F else 0xFFFFF4F8),
                    stroke = 4.0,
                    shadow = true,
                ),
            )
            add(GameArtLayer(path = "M8 12 C8 6 92 6 92 12", stroke = 3.0))
            // The shine stroke exists only in the lit state, so a lit catcher has three layers and
            // an unlit one has two.
            if (lit) add(
                GameArtLayer(
                    path = "M22 20 C32 28 68 28 78 20",
                    stroke = 4.0,
                    strokeColor = Color(0xFFFFF4F8),
                ),
            )
        },
    )

    // ── confetti ──────────────────────────────────────────────────
    enum class ConfettiShape { RECT, STAR, HEART }

    fun confetti(shape: ConfettiShape, color: Color): GameArtPic {
        // The when covers every ConfettiShape without an else, so a new shape fails to compile
        // until it is given a layer here.
        val path = when (shape) {
            ConfettiShape.RECT -> GameArtLayer(
                path = "M4 7 H16 V13 H4 Z", fill = color, stroke = 2.0,
            )
            ConfettiShape.STAR -> GameArtLayer(
                path = "M10 2 Q11 9 18 10 Q11 11 10 18 Q9 11 2 10 Q9 9 10 2 Z",
                fill = color, stroke = 2.0,
            )
            // Maps the heart's pivot (50, 48) to (10, 10) at 0.18 scale, giving a heart about 18
            // units wide centred in the 20×20 piece.
            ConfettiShape.HEART -> GameArtLayer(
                path = balloonBody, fill = color, stroke = 2.0,
                transform = Matrix().apply { translate(10f, 10f); scale(0.18f, 0.18f); translate(-50f, -48f) },
            )
        }
        // The 20×20 canvas matches the rectangle and star coordinates, which stay within 2–18.
        return GameArtPic(size = Size(20f, 20f), layers = listOf(path))
    }
}
