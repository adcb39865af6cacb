/*
 * Turns small integer souvenir and place ids into player-facing text and vector art, and decides
 * from a pet's recent gestures whether it is asleep. Ids are plain list indexes. souvenirNames
 * lines up with the souvenirs portrait list, and placeNames, placePhrases and placeTrips line up
 * with the places postcard list. Any id outside a list falls back to generic wording or art. Every
 * picture is a list of GameArtLayer path strings built with the helpers at the bottom; each is
 * computed lazily on first use and then reused. Every postcard scene is passed through
 * postcardFrame, so all of them share the same card, sky and stamp.
 */
package com.selmelio.core.model

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import com.selmelio.core.art.ArtPaths
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.GameArtLayer
import com.selmelio.core.art.pal
import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sin

/** Adventures: the souvenirs and places a pet brings back, their lines and their art.
 *  Portraits are authored in a 100×100 box, places in a 160×110 box. */
object Adventures {

    // ── Catalogue data ──

    val souvenirNames = listOf(
        "moon pebble", "lost mitten", "star crumb", "snail shell", "pinecone", "button", "feather",
        "clover", "bottle cap", "seashell", "tiny key", "marble", "acorn", "ticket stub", "rubber duck",
        "dandelion", "sea glass", "bell", "ribbon", "pencil stub", "odd sock", "sugar cube", "leaf", "starfish",
    )

    /**
     * The place id indexes this list, placePhrases, placeTrips and the places art list in the same
     * order, so a new place must go at the same position in all four. In the same way,
     * souvenirNames must stay aligned with the 24 portraits in souvenirs.
     */
    val placeNames = listOf("pond", "moon", "bakery", "beach", "attic", "clouds")

    /**
     * This is the tail that postcard appends after the souvenir; for example, id 5 gives "in the
     * clouds".
     */
    private val placePhrases = listOf(
        "by the pond", "on the moon", "at the bakery", "at the beach", "in the attic", "in the clouds",
    )
    /**
     * Each entry is the whole predicate used by placeLine. Ids past the end fall back to "went
     * exploring".
     */
    private val placeTrips = listOf(
        "went to the pond", "went to the moon", "went to the bakery", "went to the beach",
        "went up to the attic", "went up in the clouds",
    )

    /**
     * Portrait coordinates below run from 0 to 100 on both axes; the bundle and every souvenir are
     * drawn in this box.
     */
    val SOUVENIR_VIEW_BOX = Size(100f, 100f)
    /**
     * Postcards are wider: postcardFrame's card outline spans 4..156 across and 4..106 down inside
     * this box.
     */
    val PLACE_VIEW_BOX = Size(160f, 110f)

    // ── Pure decisions ──

    /** The adventure to tease, unless it was already seen or the pet is asleep. */
    fun teaser(adventure: Adventure?, seen: Boolean, asleep: Boolean): Adventure? =
        if (adventure == null || seen || asleep) null else adventure

    /**
     * Because of getOrNull, any id outside 0..23, negatives included, gives null instead of
     * throwing.
     */
    fun souvenirName(id: Int): String? = souvenirNames.getOrNull(id)
    fun placeName(id: Int): String? = placeNames.getOrNull(id)

    /**
     * The fallback wording matches the bundle art that souvenirLayers returns for the same unknown
     * ids.
     */
    fun souvenirLabel(id: Int): String = souvenirName(id) ?: "a wrapped bundle"
    /**
     * Example: placeLabel(1) gives "postcard from the moon", and placeLabel(9) gives "a postcard".
     */
    fun placeLabel(id: Int): String = placeName(id)?.let { "postcard from the $it" } ?: "a postcard"

    /**
     * Blank or whitespace-only names become "your pet". Other names are trimmed and lowercased, so
     * every sentence starts in lowercase; for example, "  Pip " becomes "pip".
     */
    private fun voice(pet: String) = pet.trim().lowercase().ifEmpty { "your pet" }

    /**
     * Builds the souvenir sentence and degrades in two steps. An unknown souvenir gives the bundle
     * line whatever the place is. A known souvenir with an unknown place drops the place phrase.
     */
    fun postcard(pet: String, souvenir: Int, place: Int): String {
        val me = voice(pet)
        // The early return means a valid place id is ignored whenever the souvenir id is out of
        // range.
        val thing = souvenirName(souvenir) ?: return "$me brought back a little bundle!"
        // The article depends only on the first letter, and "sea glass" is singled out to get
        // "some". Example: souvenir 12 "acorn" gets "an", and souvenir 5 "button" gets "a".
        val article = when { thing == "sea glass" -> "some"; thing.first() in "aeiou" -> "an"; else -> "a" }
        // Example: postcard("Pip", 12, 9) stops here with "pip found an acorn!".
        val where = placePhrases.getOrNull(place) ?: return "$me found $article $thing!"
        // Example: postcard(" Pip", 16, 3) gives "pip found some sea glass at the beach!".
        return "$me found $article $thing $where!"
    }

    fun placeLine(pet: String, place: Int): String {
        val line = placeTrips.getOrNull(place)
        // Example: placeLine("Pip", 4) gives "pip went up to the attic!", and place 6 gives "pip
        // went exploring!".
        return if (line != null) "${voice(pet)} $line!" else "${voice(pet)} went exploring!"
    }

    /** Asleep after my latest NIGHT gesture until the next 05:00 in [timeZone]; a later MORNING gesture wakes me. */
    fun amAsleep(recent: List<GestureEvent>, myId: String, timeZone: String, now: Instant = Instant.now()): Boolean {
        // Only this pet's NIGHT and MORNING gestures count; other kinds and other senders are
        // ignored. The latest of them by createdAt decides the result. If there is no such
        // gesture, the pet is awake.
        val lastNight = recent
            .filter { it.fromId == myId && (it.moment == Moment.Gesture(GestureKind.NIGHT) || it.moment == Moment.Gesture(GestureKind.MORNING)) }
            .maxByOrNull { it.createdAt } ?: return false
        // A MORNING gesture newer than every NIGHT gesture means awake, whatever the hour.
        if (lastNight.moment != Moment.Gesture(GestureKind.NIGHT)) return false
        // ZoneId.of throws DateTimeException for an unknown or malformed id. Falling back to the
        // device zone keeps the check answering instead of failing.
        val zone = try { ZoneId.of(timeZone) } catch (e: DateTimeException) { ZoneId.systemDefault() }
        val d = lastNight.createdAt.atZone(zone).toLocalDate()
        // The wake time is 05:00 on the local date of the NIGHT gesture, moved to the next day
        // when the gesture came at or after 05:00. Example: NIGHT at 23:30 wakes at 05:00 the
        // following day; NIGHT at 02:10 wakes at 05:00 the same date.
        var morning = d.atTime(5, 0).atZone(zone)
        if (!morning.toInstant().isAfter(lastNight.createdAt)) morning = d.plusDays(1).atTime(5, 0).atZone(zone)
        // The check is strict, so at exactly the wake instant the pet already counts as awake.
        // Because now is a parameter, a caller can evaluate any moment, not just the present.
        return now.isBefore(morning.toInstant())
    }

    // ── Authored art ──

    /** Wrapped bundle — the portrait for a souvenir id with no art of its own. */
    val bundle: List<GameArtLayer> by lazy {
        // Seven vertical strips, 16 units apart starting at offset 4 (4, 20, …, 100), each 8 wide
        // and the full 100 tall. bandX is the same grid turned horizontal. Both are clipped to the
        // sack shapes, so only the part inside each outline shows, crossing into a check at 28%
        // alpha.
        val bandY = (0 until 7).joinToString(" ") { i -> ArtPaths.rect(i * 16 + 4, 0, 8, 100) }
        val bandX = (0 until 7).joinToString(" ") { i -> ArtPaths.rect(0, i * 16 + 4, 100, 8) }
        val cream = pal(0xFFFFE3EE); val ribbon = pal(0xFFFF5FA2); val bow = pal(0xFFFF4D3D)
        // The order is: sack body, its bands, the gathered top, its bands, and the top's outline
        // again after its bands. Then come the fold lines, the cord through tube, and last the bow
        // and its tails, which sit over the cord.
        listOf(
            // Sack body with a shadow, banded both ways inside its outline.
            GameArtLayer("M20 84 Q14 50 34 38 L44 30 H56 L66 38 Q86 50 80 84 Q50 92 20 84 Z", cream, stroke = 4.0, shadow = true),
            GameArtLayer(bandY, ribbon, alpha = 0.28, clip = "M20 84 Q14 50 34 38 L44 30 H56 L66 38 Q86 50 80 84 Q50 92 20 84 Z"),
            GameArtLayer(bandX, ribbon, alpha = 0.28, clip = "M20 84 Q14 50 34 38 L44 30 H56 L66 38 Q86 50 80 84 Q50 92 20 84 Z"),
            // Gathered top, banded the same way.
            GameArtLayer("M38 42 Q28 28 34 14 Q44 16 50 30 Q56 16 66 14 Q72 28 62 42 Z", cream, stroke = 3.0),
            GameArtLayer(bandY, ribbon, alpha = 0.28, clip = "M38 42 Q28 28 34 14 Q44 16 50 30 Q56 16 66 14 Q72 28 62 42 Z"),
            GameArtLayer(bandX, ribbon, alpha = 0.28, clip = "M38 42 Q28 28 34 14 Q44 16 50 30 Q56 16 66 14 Q72 28 62 42 Z"),
            GameArtLayer("M38 42 Q28 28 34 14 Q44 16 50 30 Q56 16 66 14 Q72 28 62 42 Z", stroke = 3.0),
            // Fold lines on the gathered top.
            GameArtLayer("M42 26 Q44 32 46 38 M58 26 Q56 32 54 38", stroke = 2.0, alpha = 0.4),
        ) + tube("M30 40 Q50 48 70 40", bow) + listOf(
            // The bow tied on the cord.
            GameArtLayer("M50 33 C42 24 34 29 39 36 C43 40 48 37 50 33 Z M50 33 C58 24 66 29 61 36 C57 40 52 37 50 33 Z",
                bow, stroke = 2.5),
            GameArtLayer("M48 35 L42 46 M52 35 L58 46", stroke = 2.5),
            ArtPaths.dot(50, 33, 2.2, pal(0xFF2B1236)),
            ArtPaths.shine("M26 66 Q26 54 34 46"),
        )
    }

    // The 24 portraits, in souvenir id order.
    private val souvenirs: List<List<GameArtLayer>> by lazy {
        // Lazy so that this list can reference the portrait properties declared below it; a plain
        // val here would read them before they are initialised. Position in this list is the
        // souvenir id.
        listOf(
            moonPebble, lostMitten, starCrumb, snailShell, pinecone, button, feather,
            clover, bottleCap, seashell, tinyKey, marble, acorn, ticketStub, rubberDuck,
            dandelion, seaGlass, bell, ribbon, pencilStub, oddSock, sugarCube, leaf, starfish,
        )
    }

    /**
     * Each portrait is its own lazy value, so its path strings are built only when that souvenir
     * is first needed, and then kept.
     */
    private val moonPebble by lazy {
        val body = pal(0xFFC8D2FF); val glim = pal(0xFFFFD23F)
        // An oval pebble with a crescent highlight on its left and two small four-point glints.
        listOf(
            GameArtLayer(ArtPaths.ell(50, 56, 32, 24), body, stroke = 4.0, shadow = true),
            GameArtLayer("M44 44 C34 48 34 64 46 68 C40 60 40 52 44 44 Z", glim, stroke = 2.5),
            GameArtLayer(ArtPaths.star4(64, 48, 0.6), glim, stroke = 2.0),
            GameArtLayer(ArtPaths.star4(70, 62, 0.45), glim, stroke = 2.0),
            ArtPaths.shine("M26 50 Q30 38 42 34"),
        )
    }

    private val lostMitten by lazy {
        val knit = pal(0xFFFF5FA2); val cuff = pal(0xFFFFF4F8)
        // The body path runs up the left side, over the top, out to the thumb and back down. The
        // cuff rectangle is listed after it so it covers the body's lower end.
        listOf(
            // Mitten body with its thumb, cuff, cuff ribs and a heart.
            GameArtLayer("M30 86 V44 Q30 22 50 22 Q68 22 68 42 V50 Q74 40 80 44 Q86 50 76 60 L68 70 V86 Z",
                knit, stroke = 4.0, shadow = true),
            GameArtLayer(ArtPaths.rect(28, 76, 42, 14, 4), cuff, stroke = 3.0),
            GameArtLayer("M36 78 V88 M44 78 V88 M52 78 V88 M60 78 V88", stroke = 2.0, alpha = 0.4),
            GameArtLayer(ArtPaths.heart(48, 50, 0.22), cuff, stroke = 2.0),
            ArtPaths.shine("M36 44 Q36 32 46 28"),
        )
    }

    private val starCrumb by lazy {
        val gold = pal(0xFFFFD23F)
        // A five-point star with three trailing crumbs to its lower right, and a small pale star
        // set inside it as a highlight.
        listOf(
            GameArtLayer(ArtPaths.star5(46, 50, 30), gold, stroke = 4.0, shadow = true),
            ArtPaths.dot(76, 76, 3.5, gold, 2.0),
            ArtPaths.dot(84, 66, 2.5, gold, 2.0),
            ArtPaths.dot(70, 86, 2.5, gold, 2.0),
            GameArtLayer(ArtPaths.star4(40, 46, 0.5), pal(0xFFFFF4F8)),
        )
    }

    private val snailShell by lazy {
        val shell = pal(0xFFFFE4CF); val rim = pal(0xFFFF4D3D)
        // Three arcs with growing radii 5, 11 and 17 wind outward from (50,54) into a spiral. It
        // is drawn twice, first a 6-wide default stroke and then a 3-wide rim-coloured stroke,
        // which gives an outlined coloured line like tube.
        val spiral = "M50 54 A5 5 0 1 1 56 58 A11 11 0 1 1 40 46 A17 17 0 1 1 72 62"
        listOf(
            GameArtLayer(circle(50, 54, 30), shell, stroke = 4.0, shadow = true),
            GameArtLayer(spiral, stroke = 6.0),
            GameArtLayer(spiral, stroke = 3.0, strokeColor = rim),
            GameArtLayer("M20 70 Q30 84 50 84", stroke = 3.0),
            ArtPaths.shine("M30 40 Q34 32 42 28"),
        )
    }

    private val pinecone by lazy {
        val cone = pal(0xFFC9B89D); val tip = pal(0xFF8E9C63)
        // Four rows of scales from top to bottom. Each row has its own baseline, scale centres and
        // half-width, so the widest row sits in the middle of the cone.
        val rows = listOf(
            Row(30.0, listOf(42.0, 58.0), 8.0),
            Row(44.0, listOf(30.0, 44.0, 58.0, 72.0), 7.5),
            Row(58.0, listOf(26.0, 40.0, 54.0, 68.0, 78.0), 7.0),
            Row(72.0, listOf(34.0, 48.0, 62.0), 7.5),
        )
        // Each scale centre x hangs a U-shaped scallop from the row baseline. For row y 30 with x
        // 42 and w 8, it runs from (34,30) with control (34,42) to (42,43), then with control
        // (50,42) back up to (50,30).
        val flat = rows.flatMap { row -> row.xs.map { x ->
            "M${ArtPaths.n(x - row.w)} ${ArtPaths.n(row.y)} Q${ArtPaths.n(x - row.w)} ${ArtPaths.n(row.y + 12)} " +
                "${ArtPaths.n(x)} ${ArtPaths.n(row.y + 13)} Q${ArtPaths.n(x + row.w)} ${ArtPaths.n(row.y + 12)} " +
                "${ArtPaths.n(x + row.w)} ${ArtPaths.n(row.y)}"
        } }.joinToString(" ")
        // Adds a small V inside each scale. For x 42 and y 30 its points are (39,38), (42,41) and
        // (45,38).
        val seam = rows.flatMap { row -> row.xs.map { x ->
            "M${ArtPaths.n(x - 3)} ${ArtPaths.n(row.y + 8)} L${ArtPaths.n(x)} ${ArtPaths.n(row.y + 11)} " +
                "L${ArtPaths.n(x + 3)} ${ArtPaths.n(row.y + 8)}"
        } }.joinToString(" ")
        val body = "M50 14 C72 20 80 50 74 70 Q66 90 50 90 Q34 90 26 70 C20 50 28 20 50 14 Z"
        // The scales and seams are clipped to body, and the body outline is stroked again after
        // them, so scale lines that reach the edge are trimmed and then covered by the outline.
        listOf(
            GameArtLayer(body, cone, stroke = 4.0, shadow = true),
            GameArtLayer(flat, stroke = 2.5, clip = body),
            GameArtLayer(seam, stroke = 2.0, strokeColor = tip, clip = body),
            GameArtLayer(body, stroke = 4.0),
            GameArtLayer(ArtPaths.rect(47, 6, 6, 10, 2), tip, stroke = 2.5),
            ArtPaths.shine("M34 34 Q38 24 46 20"),
        )
    }

    private val button by lazy {
        val coat = pal(0xFFFF4D3D); val thread = pal(0xFFFFFBEA)
        // A coin with a faint inner rim and four holes. The thread is an X through the hole
        // centres, listed after the holes so it crosses over them.
        listOf(
            GameArtLayer(circle(50, 52, 32), coat, stroke = 4.0, shadow = true),
            GameArtLayer(circle(50, 52, 24), stroke = 2.0, alpha = 0.5),
            ArtPaths.dot(42, 44, 4), ArtPaths.dot(58, 44, 4),
            ArtPaths.dot(42, 60, 4), ArtPaths.dot(58, 60, 4),
            GameArtLayer("M42 44 L58 60 M58 44 L42 60", stroke = 2.5, strokeColor = thread),
            ArtPaths.shine("M28 44 Q32 34 42 28"),
        )
    }

    private val feather by lazy {
        val vane = pal(0xFFDFF0FF); val quill = pal(0xFF2F4BFF)
        val body = "M70 14 C88 34 72 70 34 86 C30 60 44 28 70 14 Z"
        // A quill-coloured circle centred near the tip is clipped to the vane, so it only tints
        // the vane's upper end. The vane outline is then restroked and the shaft drawn across it.
        listOf(
            GameArtLayer(body, vane, stroke = 4.0, shadow = true),
            GameArtLayer(circle(72, 18, 14), quill, alpha = 0.8, clip = body),
            GameArtLayer(body, stroke = 4.0),
            GameArtLayer("M26 92 Q48 56 70 14", stroke = 3.0),
            GameArtLayer("M56 40 L64 36 M48 54 L58 52 M40 68 L50 68", stroke = 2.0),
            ArtPaths.shine("M42 40 Q48 30 56 24"),
        )
    }

    private val clover by lazy {
        val green = pal(0xFF3DDC97)
        // The four leaf centres sit 16 units above, right of, below and left of (50,50).
        val centers = listOf(Pair(50.0, 34.0), Pair(66.0, 50.0), Pair(50.0, 66.0), Pair(34.0, 50.0))
        // The stem comes first so the leaves sit over its top. One layer holding all four circles
        // carries the shadow, so the clover casts a single shadow. Each circle is then filled and
        // stroked on its own, which gives every leaf a full outline.
        tube("M50 62 Q54 80 66 90", green) +
            listOf(GameArtLayer(centers.joinToString(" ") { (x, y) -> circle(x, y, 13) }, green, stroke = 4.0, shadow = true)) +
            centers.map { (x, y) -> GameArtLayer(circle(x, y, 13), green, stroke = 4.0) } +
            listOf(ArtPaths.dot(50, 50, 3), ArtPaths.shine("M40 28 Q44 22 52 22"))
    }

    private val bottleCap by lazy {
        val cap = pal(0xFF2F4BFF); val seat = pal(0xFFFFF4F8); val star = pal(0xFFFFD23F)
        // crimp(50,52,32,28,12) makes 24 points alternating between radius 32 and radius 28, which
        // gives 12 teeth. A pale seat and a star sit inside.
        listOf(
            GameArtLayer(crimp(50, 52, 32, 28, 12), cap, stroke = 4.0, shadow = true),
            GameArtLayer(circle(50, 52, 22), seat, stroke = 2.5),
            GameArtLayer(ArtPaths.star5(50, 52, 10), star, stroke = 2.0),
        )
    }

    private val seashell by lazy {
        val shell = pal(0xFFFFE3EE); val rib = pal(0xFFFF5FA2)
        val scallop = "M18 62 Q22 22 50 18 Q78 22 82 62 Q66 70 50 66 Q34 70 18 62 Z"
        // Five ribs fan out from (50,64). They are drawn first wide in rib colour at 60% alpha and
        // then narrow in the default colour, both clipped to the scallop, and the hinge rectangle
        // covers their meeting point.
        val ribs = "M50 64 V22 M50 64 L34 26 M50 64 L66 26 M50 64 L24 42 M50 64 L76 42"
        listOf(
            GameArtLayer(scallop, shell, stroke = 4.0, shadow = true),
            GameArtLayer(ribs, stroke = 4.0, strokeColor = rib, alpha = 0.6, clip = scallop),
            GameArtLayer(ribs, stroke = 2.0, clip = scallop),
            GameArtLayer(ArtPaths.rect(40, 62, 20, 14, 4), shell, stroke = 3.0),
            ArtPaths.shine("M28 50 Q30 36 40 28"),
        )
    }

    private val tinyKey by lazy {
        val brass = pal(0xFFFFD23F); val bow = pal(0xFFFFF4F8)
        // A single matrix is shared by every key layer, so all the parts turn −20° together about
        // (50,50), the portrait centre.
        val spin = rotated(-20.0, 50.0, 50.0)
        val halo = circle(32, 40, 16); val shaft = ArtPaths.rect(46, 36, 38, 8, 3)
        // The shadow layer joins the ring and the shaft, so the key casts one shadow. The parts
        // are then filled one by one, and the teeth path adds two notches under the shaft's end.
        listOf(
            GameArtLayer(halo + " " + shaft, brass, stroke = 4.0, shadow = true, transform = spin),
            GameArtLayer(halo, brass, stroke = 4.0, transform = spin),
            GameArtLayer(circle(32, 40, 6), bow, stroke = 2.5, transform = spin),
            GameArtLayer(shaft, brass, stroke = 3.0, transform = spin),
            GameArtLayer("M68 44 V54 H74 V44 Z M78 44 V51 H83 V44 Z", brass, stroke = 3.0, transform = spin),
            GameArtLayer("M24 32 Q28 26 34 25", stroke = 3.0, strokeColor = bow, transform = spin),
        )
    }

    private val marble by lazy {
        val glass = pal(0xFFDFF0FF); val streakA = pal(0xFFFF5FA2); val streakB = pal(0xFFFFD23F)
        // The ball path is reused three ways: shadowed fill, clip for the two streaks, and an
        // outline restroked over the streak ends.
        val ball = circle(50, 52, 30)
        listOf(
            GameArtLayer(ball, glass, stroke = 4.0, shadow = true),
            GameArtLayer("M28 58 C38 40 54 70 72 44", stroke = 6.0, strokeColor = streakA, clip = ball),
            GameArtLayer("M30 44 C44 36 52 56 70 62", stroke = 4.0, strokeColor = streakB, clip = ball),
            GameArtLayer(ball, stroke = 4.0),
            ArtPaths.shine("M34 40 Q38 32 46 30"),
        )
    }

    private val acorn by lazy {
        val nut = pal(0xFFFFE4CF); val cap = pal(0xFFC9B89D)
        // Two sets of six diagonals, 12 units apart and leaning opposite ways, cross into a
        // lattice that is clipped to the cap. At i=0 the lines are M18 20 L4 50 and M18 50 L32 20.
        val rings = (0 until 6).joinToString(" ") { i -> "M${18 + i * 12} 20 L${4 + i * 12} 50" } + " " +
            (0 until 6).joinToString(" ") { i -> "M${18 + i * 12} 50 L${32 + i * 12} 20" }
        val rim = "M20 46 Q20 22 50 22 Q80 22 80 46 Z"
        listOf(
            GameArtLayer("M26 46 H74 Q74 78 50 90 Q26 78 26 46 Z", nut, stroke = 4.0, shadow = true),
            GameArtLayer(rim, cap, stroke = 4.0),
            GameArtLayer(rings, stroke = 2.0, alpha = 0.4, clip = rim),
            GameArtLayer(ArtPaths.rect(47, 12, 6, 12, 3), cap, stroke = 3.0),
            ArtPaths.shine("M32 58 Q34 68 40 74"),
        )
    }

    private val ticketStub by lazy {
        val paper = pal(0xFFFFD23F); val hole = pal(0xFFFFF4F8)
        // A −8° tilt about the centre, shared by all ticket layers. The two pale circles on the
        // short ends read as punched notches, and the dashed line marks the tear.
        val spin = rotated(-8.0, 50.0, 50.0)
        listOf(
            GameArtLayer(ArtPaths.rect(14, 30, 72, 40, 6), paper, stroke = 4.0, shadow = true, transform = spin),
            GameArtLayer(circle(14, 50, 6), hole, stroke = 4.0, transform = spin),
            GameArtLayer(circle(86, 50, 6), hole, stroke = 4.0, transform = spin),
            GameArtLayer("M64 32 V68", stroke = 2.0, dashes = listOf(3.0, 3.0), transform = spin),
            GameArtLayer(ArtPaths.star5(38, 50, 9), pal(0xFFFF4D3D), stroke = 2.0, transform = spin),
            GameArtLayer("M24 38 H50", stroke = 4.0, strokeColor = hole, transform = spin),
        )
    }

    private val rubberDuck by lazy {
        val duck = pal(0xFFFFD23F); val beak = pal(0xFFFF4D3D)
        val body = ArtPaths.ell(46, 64, 30, 20)
        val head = circle(58, 38, 15)
        // As with the key, body and head are joined for a single shadow, then each is filled and
        // outlined so the head's outline shows over the body.
        listOf(
            GameArtLayer(body + " " + head, duck, stroke = 4.0, shadow = true),
            GameArtLayer(body, duck, stroke = 4.0),
            GameArtLayer(head, duck, stroke = 4.0),
            GameArtLayer("M70 38 Q84 36 82 44 Q76 46 70 44 Z", beak, stroke = 3.0),
            ArtPaths.dot(62, 35, 2.2),
            GameArtLayer("M30 62 Q42 54 54 64", stroke = 3.0),
            ArtPaths.shine("M48 30 Q52 24 58 24"),
        )
    }

    private val dandelion by lazy {
        val seedhead = pal(0xFFFFF4F8); val stem = pal(0xFF3DDC97); val seed = pal(0xFFFFF4C8)
        // Three short strokes fanning out from (tx, ty) around angle a.
        fun tuft(tx: Double, ty: Double, a: Double, len: Double = 4.0) =
            "M${ArtPaths.n(tx)} ${ArtPaths.n(ty)} L${ArtPaths.n(tx + len * cos(a - 0.5))} ${ArtPaths.n(ty + len * sin(a - 0.5))} " +
            "M${ArtPaths.n(tx)} ${ArtPaths.n(ty)} L${ArtPaths.n(tx + len * cos(a + 0.5))} ${ArtPaths.n(ty + len * sin(a + 0.5))} " +
            "M${ArtPaths.n(tx)} ${ArtPaths.n(ty)} L${ArtPaths.n(tx + len * cos(a))} ${ArtPaths.n(ty + len * sin(a))}"
        // Eighteen points 20° apart on a circle of radius 26 around (50,38); point 0 is (76,38).
        val head = (0 until 18).map { i -> Pair(50.0 + 26 * cos(i * 2 * Math.PI / 18), 38 + 26 * sin(i * 2 * Math.PI / 18)) }
        // The path moves to point 0 and arcs to each next point. At i=18, i % 18 wraps back to
        // point 0 and closes the ring. The small radius-3.6 arcs give the head a scalloped edge.
        val headPath = "M${ArtPaths.n(head[0].first)} ${ArtPaths.n(head[0].second)} " +
            (1..18).joinToString(" ") { i -> "A3.6 3.6 0 0 1 ${ArtPaths.n(head[i % 18].first)} ${ArtPaths.n(head[i % 18].second)}" } + " Z"
        // Twelve spokes 30° apart, shifted by 0.26 rad so that none is exactly horizontal or
        // vertical.
        val threads = (0 until 12).joinToString(" ") { i ->
            val a = i * Math.PI / 6 + 0.26
            // Even spokes span radius 12 to 18 and odd spokes 7 to 13, and each ends in a tuft.
            // Example: at i=0, a is 0.26 and the spoke runs from about (61.6,41.1) to (67.4,42.6).
            val r0 = if (i % 2 == 0) 18.0 else 13.0
            "M${ArtPaths.n(50 + (r0 - 6) * cos(a))} ${ArtPaths.n(38 + (r0 - 6) * sin(a))} " +
                "L${ArtPaths.n(50 + r0 * cos(a))} ${ArtPaths.n(38 + r0 * sin(a))} ${tuft(50 + r0 * cos(a), 38 + r0 * sin(a), a)}"
        }
        // Two loose seeds drift to the upper right, each a short line ending in a 3.5-long tuft.
        // The dots listed later at (80,22) and (86,34) mark where each line starts.
        val puffs = "M80 22 L84 16 " + tuft(84.0, 16.0, -1.0, 3.5) + " M86 34 L91 29 " + tuft(91.0, 29.0, -0.8, 3.5)
        // The stem is listed before the head so the head covers its top. The seed-coloured centre
        // dot sits over the spoke starts.
        tube("M50 62 Q46 76 50 92", stem) +
            listOf(
                GameArtLayer(headPath, seedhead, stroke = 3.0, shadow = true),
                GameArtLayer(threads, stroke = 1.6, alpha = 0.45),
                ArtPaths.dot(50, 38, 4.5, seed, 2.0),
                GameArtLayer(puffs, stroke = 1.5, alpha = 0.6),
                ArtPaths.dot(80, 22, 1.6, seedhead, 1.2),
                ArtPaths.dot(86, 34, 1.6, seedhead, 1.2),
                ArtPaths.shine("M32 26 Q36 18 44 16"),
            )
    }

    private val seaGlass by lazy {
        val sea = pal(0xFFC9F5DF); val deep = pal(0xFF3DDC97)
        val chunk = "M24 40 Q30 20 54 22 Q78 24 80 46 Q82 72 56 80 Q30 84 22 64 Q18 52 24 40 Z"
        // No outline is restroked here. Instead, a translucent deeper oval inside the chunk and
        // two highlights suggest frosted glass.
        listOf(
            GameArtLayer(chunk, sea, stroke = 4.0, shadow = true),
            GameArtLayer(ArtPaths.ell(52, 52, 18, 14), deep, alpha = 0.35),
            ArtPaths.shine("M30 40 Q34 30 44 28"),
            ArtPaths.shine("M66 66 Q60 72 54 72"),
        )
    }

    private val bell by lazy {
        val body = pal(0xFFFFD23F); val clapper = pal(0xFFFF4D3D)
        val shell = "M26 72 Q28 34 50 26 Q72 34 74 72 Z"
        val plank = ArtPaths.rect(20, 70, 60, 10, 5)
        // The hanging loop is listed first so the shell covers its lower half. Shell and plank are
        // joined for one shadow, then outlined separately, and the clapper goes last under the
        // rim.
        listOf(
            GameArtLayer(circle(50, 22, 5), stroke = 3.0),
            GameArtLayer(shell + " " + plank, body, stroke = 4.0, shadow = true),
            GameArtLayer(shell, body, stroke = 4.0),
            GameArtLayer(plank, body, stroke = 4.0),
            GameArtLayer(circle(50, 84, 6), clapper, stroke = 3.0),
            ArtPaths.shine("M36 62 Q36 44 46 36"),
        )
    }

    private val ribbon by lazy {
        val bow = pal(0xFFFF5FA2)
        // Two loops that meet at (50,46). The tail pair is added to the shadow layer too, so knot
        // and tails cast one shape.
        val knot = "M50 46 C30 24 14 34 20 50 C24 62 40 58 50 46 Z M50 46 C70 24 86 34 80 50 C76 62 60 58 50 46 Z"
        listOf(
            GameArtLayer(knot + " M46 50 L34 86 L42 80 L46 88 Z M54 50 L66 86 L58 80 L54 88 Z", bow, stroke = 4.0, shadow = true),
            GameArtLayer("M46 50 L34 86 L42 80 L46 88 Z M54 50 L66 86 L58 80 L54 88 Z", bow, stroke = 3.0),
            GameArtLayer(knot, bow, stroke = 3.0),
            GameArtLayer(ArtPaths.rect(43, 40, 14, 14, 4), bow, stroke = 3.0),
            ArtPaths.shine("M28 36 Q24 42 28 48"),
        )
    }

    private val pencilStub by lazy {
        val metal = pal(0xFFD9CDD3); val barrel = pal(0xFFFFD23F)
        val lead = pal(0xFF2B1236); val eraser = pal(0xFFFF5FA2)
        // A −25° tilt about (50,50). The pencil is built left to right over a full-length metal
        // base that carries the shadow: eraser, ferrule, barrel, wood cone and then the lead tip.
        val spin = rotated(-25.0, 50.0, 50.0)
        listOf(
            GameArtLayer(ArtPaths.rect(16, 40, 66, 20), metal, stroke = 4.0, shadow = true, transform = spin),
            GameArtLayer(ArtPaths.rect(16, 40, 10, 20, 3), eraser, stroke = 3.0, transform = spin),
            GameArtLayer(ArtPaths.rect(24, 40, 6, 20), metal, stroke = 3.0, transform = spin),
            GameArtLayer(ArtPaths.rect(30, 40, 34, 20), barrel, stroke = 3.0, transform = spin),
            GameArtLayer("M64 40 L82 50 L64 60 Z", pal(0xFFFFE4CF), stroke = 3.0, transform = spin),
            GameArtLayer("M76 47 L82 50 L76 53 Z", lead, stroke = 2.0, transform = spin),
            GameArtLayer("M34 44 H58", stroke = 4.0, strokeColor = pal(0xFFFFF4F8), transform = spin),
        )
    }

    private val oddSock by lazy {
        val sock = pal(0xFFC9F5DF); val toe = pal(0xFFFFD23F)
        val body = "M36 16 H60 V54 Q60 62 66 66 L80 74 Q90 82 82 90 Q76 94 66 88 L40 74 Q34 70 36 60 Z"
        val stripes = ArtPaths.rect(30, 24, 40, 6) + " " + ArtPaths.rect(30, 36, 40, 6)
        // The two stripe rectangles are wider than the sock and are clipped to body, so they take
        // its outline. The heel oval is clipped the same way, and body is restroked afterwards.
        listOf(
            GameArtLayer(body, sock, stroke = 4.0, shadow = true),
            GameArtLayer(stripes, pal(0xFFFF4D3D), clip = body),
            GameArtLayer(ArtPaths.ell(44, 66, 9, 7), toe, stroke = 2.5, clip = body),
            GameArtLayer(body, stroke = 4.0),
            GameArtLayer(ArtPaths.rect(34, 14, 28, 8, 3), pal(0xFFFFF4F8), stroke = 3.0),
            ArtPaths.shine("M40 36 V50"),
        )
    }

    private val sugarCube by lazy {
        val frost = pal(0xFFFFF4F8); val leftFace = pal(0xFFFFFBEA)
        val rightFace = pal(0xFFFFE3EE)
        // Seven speck positions spread over the cube's faces. Each dot gets 40% alpha through copy
        // of the layer returned by ArtPaths.dot.
        val crinkle = listOf(Pair(40.0, 60.0), Pair(32.0, 52.0), Pair(44.0, 72.0), Pair(62.0, 62.0),
            Pair(70.0, 54.0), Pair(66.0, 74.0), Pair(50.0, 36.0))
        // A hexagonal silhouette first carries the shadow. Then the top, left and right faces are
        // laid over it, meeting at (50,50).
        listOf(
            GameArtLayer("M50 22 L78 36 V68 L50 82 L22 68 V36 Z", frost, stroke = 4.0, shadow = true),
            GameArtLayer("M50 22 L78 36 L50 50 L22 36 Z", frost, stroke = 3.0),
            GameArtLayer("M22 36 L50 50 V82 L22 68 Z", leftFace, stroke = 3.0),
            GameArtLayer("M78 36 L50 50 V82 L78 68 Z", rightFace, stroke = 3.0),
        ) +
            crinkle.map { (x, y) -> ArtPaths.dot(x, y, 1.5, pal(0xFF2B1236)).copy(alpha = 0.4) } +
            listOf(ArtPaths.shine("M34 34 L46 28"))
    }

    private val leaf by lazy {
        val green = pal(0xFF3DDC97)
        val body = "M20 82 C20 40 50 18 84 18 C84 54 60 82 20 82 Z"
        // A leaf blade with a midrib running from the stem corner to the tip, four short veins,
        // and a stem stub poking out at the lower left.
        listOf(
            GameArtLayer(body, green, stroke = 4.0, shadow = true),
            GameArtLayer("M20 82 Q50 56 78 24", stroke = 3.0),
            GameArtLayer("M40 66 L38 52 M52 56 L52 40 M62 46 L72 44 M34 72 L24 62", stroke = 2.0),
            GameArtLayer("M20 82 L12 90", stroke = 4.0),
            ArtPaths.shine("M30 56 Q34 44 46 36"),
        )
    }

    private val starfish by lazy {
        val arm = pal(0xFFFF4D3D); val dots = pal(0xFFFFF4F8)
        val spots = mutableListOf<GameArtLayer>()
        for (i in 0 until 5) {
            // Arm angles start at −π/2, which points up because y grows downward, and advance by
            // 72°.
            val a = -Math.PI / 2 + i * 2 * Math.PI / 5
            for (r in listOf(16.0, 26.0)) {
                // Two spots per arm, at radius 16 and radius 26. For i=0 they land at (50,36) and
                // (50,26), giving ten spots in all.
                spots += ArtPaths.dot(50 + r * cos(a), 52 + r * sin(a), 2, dots)
            }
        }
        // The star body comes first, with the spots over it and the highlight last.
        listOf(GameArtLayer(ArtPaths.star5(50, 52, 36, 0.55), arm, stroke = 4.0, shadow = true)) +
            spots +
            listOf(ArtPaths.shine("M38 44 Q40 38 44 36"))
    }

    /**
     * Lazy for the same reason as souvenirs. The position here is the place id and must match
     * placeNames.
     */
    private val places by lazy {
        listOf(pond, moonPlace, bakery, beach, attic, clouds)
    }

    // ── Postcard shared pieces ──

    private val window = ArtPaths.rect(12, 12, 96, 86, 6)

    /**
     * Wraps a scene into a postcard. The list order is: card base with shadow, sky inside the
     * window, the scene, then the frame pieces. The window border and stamp therefore come after
     * anything the scene drew near them. accent fills the stamp.
     */
    private fun postcardFrame(scene: List<GameArtLayer>, accent: Color): List<GameArtLayer> {
        val gold = pal(0xFFFFD23F); val paper = pal(0xFFFFF4F8)
        // The card spans 4..156 across and 4..106 down, which leaves a 4-unit margin in the
        // 160×110 place box.
        val outline = ArtPaths.rect(4, 4, 152, 102, 10)
        // The sky fills the window, and its scattered stars are clipped to it so none spill onto
        // the card.
        val sky = listOf(
            GameArtLayer(window, pal(0xFFC8D2FF)),
            GameArtLayer(ArtPaths.star4(26, 24, 0.5) + " " + ArtPaths.star4(60, 18, 0.6) +
                " " + ArtPaths.star4(98, 30, 0.4) + " " + ArtPaths.star4(44, 36, 0.4),
                gold, stroke = 1.5, clip = window),
            ArtPaths.dot(36, 20, 1.5, paper), ArtPaths.dot(82, 22, 1.5, paper),
        )
        // The window border is repeated over the scene. To its right sit a stamp with a dashed
        // edge, an accent inner panel and a heart, then a postmark circle with wavy cancel lines,
        // and three address lines at 30% alpha.
        val frame = listOf(
            GameArtLayer(window, stroke = 3.0),
            GameArtLayer(ArtPaths.rect(118, 14, 30, 34, 3), paper, dashes = listOf(3.0, 2.5), stroke = 2.5),
            GameArtLayer(ArtPaths.rect(122, 18, 22, 26, 2), accent, stroke = 1.5),
            GameArtLayer(ArtPaths.heart(133, 31, 0.16), paper, stroke = 1.5),
            GameArtLayer(circle(116, 46, 12), stroke = 2.0, alpha = 0.5),
            GameArtLayer("M100 40 Q106 36 112 40 T124 40 M100 48 Q106 44 112 48 T124 48", stroke = 2.0, alpha = 0.5),
            GameArtLayer("M118 68 H148 M118 80 H148 M118 92 H138", stroke = 2.0, alpha = 0.3),
        )
        return listOf(GameArtLayer(outline, pal(0xFFFFFBEA), stroke = 4.0, shadow = true)) + sky + scene + frame
    }

    private val pond by lazy {
        val water = pal(0xFFDFF0FF); val reed = pal(0xFF8E9C63); val pad = pal(0xFF3DDC97)
        // The pool fills the bottom of the window and is clipped to it. The reeds use the same
        // wide-dark-under-narrow-coloured pair as tube, also clipped.
        val pool = ArtPaths.rect(12, 62, 96, 36)
        val rushes = ArtPaths.ell(20, 38, 3, 6) + " " + ArtPaths.ell(26, 44, 3, 6)
        val lilies = ArtPaths.ell(40, 74, 12, 5)
        val smallPad = ArtPaths.ell(76, 86, 10, 4)
        val doodle = ArtPaths.heart(38, 68, 0.14)
        postcardFrame(listOf(
            GameArtLayer(pool, water, stroke = 3.0, clip = window),
            GameArtLayer("M18 70 Q24 67 30 70 M60 92 Q68 89 76 92 M84 70 Q90 67 98 70", stroke = 2.0, strokeColor = pal(0xFF2F4BFF)),
            GameArtLayer("M20 62 V40 M26 62 V46", stroke = 8.0, clip = window),
            GameArtLayer("M20 62 V40 M26 62 V46", stroke = 4.0, strokeColor = reed, clip = window),
            GameArtLayer(rushes, pal(0xFFC9B89D), stroke = 2.0),
            GameArtLayer(lilies, pad, stroke = 2.5),
            GameArtLayer("M40 74 L52 70", stroke = 2.0, strokeColor = water),
            GameArtLayer(smallPad, pad, stroke = 2.5),
            GameArtLayer("M76 86 L86 83", stroke = 2.0, strokeColor = water),
            GameArtLayer(doodle, pal(0xFFFF5FA2), stroke = 1.5),
            ArtPaths.dot(88, 28, 8, pal(0xFFFFD23F), 2.0),
        ), pal(0xFFC9F5DF))
    }

    private val moonPlace by lazy {
        val moon = pal(0xFFFFF4C8); val gold = pal(0xFFFFD23F); val flag = pal(0xFFFF5FA2)
        // This circle is centred at (60,150) with radius 80, so it reaches up only to y 70.
        // Clipped to the window, it leaves a curved lunar horizon across the lower part of the
        // scene.
        val orb = circle(60, 150, 80)
        val crater = ArtPaths.ell(40, 82, 8, 3) + " " + ArtPaths.ell(70, 90, 10, 3.5) +
            " " + ArtPaths.ell(52, 94, 5, 2)
        val flecks = ArtPaths.star4(94, 32, 0.5) + " " + ArtPaths.star4(30, 50, 0.4)
        postcardFrame(listOf(
            GameArtLayer(orb, moon, stroke = 3.0, clip = window),
            GameArtLayer(crater, gold, stroke = 2.0),
            GameArtLayer("M84 80 V54", stroke = 2.5),
            GameArtLayer("M84 54 L98 59 L84 64 Z", flag, stroke = 2.0),
            GameArtLayer(flecks, gold, stroke = 1.5),
        ), gold)
    }

    private val bakery by lazy {
        val shop = pal(0xFFFFE4CF); val pink = pal(0xFFFF5FA2); val cream = pal(0xFFFFF4F8)
        val brick = pal(0xFFC9B89D)
        // Ten awning panels, each 8 wide, starting at x 22. Even-index panels go into stripesA in
        // pink and odd ones into stripesB in cream, giving alternating stripes over a cream
        // backing.
        val awning = (0 until 10).map { i -> ArtPaths.rect(22 + i * 8, 32, 8, 14) }
        val stripesA = (0 until 10 step 2).joinToString(" ") { i -> awning[i] }
        val stripesB = (1 until 10 step 2).joinToString(" ") { i -> awning[i] }
        // A scallop hangs under each panel; at i=0 it is M22 46 Q26 52 30 46.
        val fringe = (0 until 10).joinToString(" ") { i ->
            "M${22 + i * 8} 46 Q${26 + i * 8} 52 ${30 + i * 8} 46"
        }
        // The order is: shop wall, chimney, smoke clipped to the window, awning backing, stripes,
        // fringe, awning outline, shop window with bread, then the door and its knob.
        postcardFrame(listOf(
            GameArtLayer(ArtPaths.rect(26, 42, 68, 56), shop, stroke = 3.0),
            GameArtLayer(ArtPaths.rect(80, 24, 8, 20), brick, stroke = 2.5),
            GameArtLayer("M84 22 Q80 19 85 17 Q89 15 86 14", stroke = 2.0, strokeColor = cream, alpha = 0.7, clip = window),
            GameArtLayer(ArtPaths.rect(22, 32, 76, 14), cream),
            GameArtLayer(stripesA, pink),
            GameArtLayer(stripesB, cream),
            GameArtLayer(fringe, cream, stroke = 2.0),
            GameArtLayer(ArtPaths.rect(22, 32, 76, 14), stroke = 3.0),
            GameArtLayer(ArtPaths.rect(34, 56, 26, 22, 3), pal(0xFFFFF4C8), stroke = 3.0),
            GameArtLayer(ArtPaths.ell(47, 72, 8, 4), brick, stroke = 2.0),
            GameArtLayer(ArtPaths.rect(66, 60, 20, 38, 3), pal(0xFFFF4D3D), stroke = 3.0),
            ArtPaths.dot(82, 80, 1.8),
        ), shop)
    }

    private val beach by lazy {
        val sea = pal(0xFFDFF0FF); val gold = pal(0xFFFFD23F); val sand = pal(0xFFFFF4C8)
        val castle = pal(0xFFFFE4CF)
        val seaBand = ArtPaths.rect(12, 56, 96, 20)
        // Two tall tower rectangles and a low wall joined into one filled shape. The next-but-one
        // layer adds their pointed roofs.
        val towers = ArtPaths.rect(30, 74, 8, 12) + " " + ArtPaths.rect(46, 74, 8, 12) + " " + ArtPaths.rect(34, 80, 16, 8)
        // Sea band first, then its wavy top edge and dashed glints. The sand is listed after them,
        // so its curved top overlaps the bottom of the sea band, and the castle and sun sit on
        // top.
        postcardFrame(listOf(
            GameArtLayer(seaBand, sea),
            GameArtLayer("M12 58 Q20 52 28 58 T44 58 T60 58 T76 58 T92 58 T108 58", stroke = 2.5, strokeColor = pal(0xFF2F4BFF)),
            GameArtLayer("M80 64 H92 M82 68 H90", stroke = 2.0, strokeColor = gold, dashes = listOf(3.0, 2.0)),
            GameArtLayer("M12 74 Q60 66 108 76 V98 H12 Z", sand, stroke = 3.0, clip = window),
            GameArtLayer(towers, castle, stroke = 2.5),
            GameArtLayer("M30 74 L34 66 L38 74 Z M46 74 L50 66 L54 74 Z", castle, stroke = 2.5),
            ArtPaths.dot(86, 28, 8, gold, 2.0),
        ), sea)
    }

    private val attic by lazy {
        val walls = pal(0xFFFFE3EE); val roof = pal(0xFFFF4D3D); val glow = pal(0xFFFFF4C8)
        // Five coloured bulbs along the string. Each dot is drawn 4 units below its y, so it hangs
        // under the curve M24 68 Q60 82 96 68.
        val bulbs = listOf(Bulb(30.0, 71.0, pal(0xFFFFD23F)), Bulb(45.0, 74.0, pal(0xFFFF5FA2)),
            Bulb(60.0, 75.0, pal(0xFF3DDC97)), Bulb(75.0, 74.0, pal(0xFFFFD23F)), Bulb(90.0, 71.0, pal(0xFFFF5FA2)))
        // The roof line is drawn twice, 8-wide default under 4-wide roof colour, over the walls.
        // The round attic window with its cross panes follows, then the string, and the bulbs are
        // appended last.
        postcardFrame(listOf(
            GameArtLayer("M18 98 V60 L60 26 L102 60 V98 Z", walls, stroke = 3.0),
            GameArtLayer("M14 62 L60 22 L106 62", stroke = 8.0),
            GameArtLayer("M14 62 L60 22 L106 62", stroke = 4.0, strokeColor = roof),
            GameArtLayer(circle(60, 62, 14), glow, stroke = 3.0),
            GameArtLayer("M46 62 H74 M60 48 V76", stroke = 2.0),
            GameArtLayer("M24 68 Q60 82 96 68", stroke = 1.5),
        ) + bulbs.map { bulb -> ArtPaths.dot(bulb.x, bulb.y + 4, 2.5, bulb.color, 1.5) }, walls)
    }

    private val clouds by lazy {
        // A cloud bank: puffs along xs at height cy over a flat base, outlined then filled.
        fun bank(cy: Double, xs: List<Double>): List<GameArtLayer> {
            // Adds a circle of radius 12 at each x plus a 12-tall base rectangle from the first x
            // minus 4 to the last x plus 4, which flattens the bottom. xs must be non-empty,
            // because first() throws on an empty list. Example: bank(76, [24,40,56]) gives a base
            // starting at x 20 that is 40 wide.
            val puffs = xs.map { x -> circle(x, cy, 12) } + ArtPaths.rect(xs.first() - 4, cy, xs.last() - xs.first() + 8, 12)
            val joined = puffs.joinToString(" ")
            // One 6-wide stroke of all the shapes joined comes first, then each shape is filled
            // without a stroke on top of it. The fills hide the strokes wherever shapes overlap,
            // so only the outer silhouette stays outlined.
            return listOf(GameArtLayer(joined, stroke = 6.0, clip = window)) +
                puffs.map { p -> GameArtLayer(p, pal(0xFFFFF4F8), clip = window) }
        }
        val bankA = bank(76.0, listOf(24.0, 40.0, 56.0))
        val bankB = bank(88.0, listOf(58.0, 74.0, 92.0))
        val doodle = listOf(
            GameArtLayer("M80 44 L76 52 M80 44 L84 52", stroke = 1.5),
            GameArtLayer(ArtPaths.heart(80, 36, 0.3), pal(0xFFFF5FA2), stroke = 2.5),
            GameArtLayer(ArtPaths.rect(76, 52, 8, 6, 1.5), pal(0xFFC9B89D), stroke = 2.0),
            GameArtLayer(ArtPaths.star4(30, 50, 0.4) + " " + ArtPaths.star4(96, 54, 0.5),
                pal(0xFFFFD23F), stroke = 1.5),
        )
        // Bank B is listed after bank A, so where the two overlap its puffs cover A's. The heart
        // balloon with its basket and the stars come last.
        postcardFrame(bankA + bankB + doodle, pal(0xFFC8D2FF))
    }

    // ── Lookups ──

    fun souvenirLayers(id: Int): List<GameArtLayer> = souvenirs.getOrNull(id) ?: bundle
    /**
     * Unlike souvenirLayers, which falls back to the bundle, an unknown place id gives null here,
     * so callers must handle having no postcard art.
     */
    fun placeLayers(id: Int): List<GameArtLayer>? = places.getOrNull(id)

    // ── Path helpers — star5/star4/dot/shine live in ArtPaths ──

    private fun d(v: Number): Double = v.toDouble()

    // Bottle-cap outline: points alternating between outer and inner radius around the centre.
    private fun crimp(cx0: Number, cy0: Number, r0: Number, inner0: Number, teeth: Int): String {
        // d turns any Number into a Double, so callers can pass Int or Double literals.
        val cx = d(cx0); val cy = d(cy0); val outer = d(r0); val inner = d(inner0)
        // Makes teeth × 2 points, each π/teeth radians apart, with even indices on the outer
        // radius and odd ones on the inner. For the bottle cap, crimp(50,52,32,28,12) gives 24
        // points 15° apart; the first is (82,52) and the second about (77.0,59.2).
        val pts = (0 until teeth * 2).map { i ->
            val r = if (i % 2 == 0) outer else inner
            val a = i * Math.PI / teeth
            "${ArtPaths.n(cx + r * cos(a))} ${ArtPaths.n(cy + r * sin(a))}"
        }
        // The path is "M" followed by the points joined with " L", then closed with Z.
        return "M${pts.joinToString(" L")} Z"
    }

    /**
     * The Number parameters let the art above mix Int and Double coordinates; they are converted
     * before being passed to GameArt.circle.
     */
    private fun circle(cx: Number, cy: Number, r: Number): String =
        GameArt.circle(d(cx), d(cy), d(r))
    /**
     * Two strokes of the same path: an 8-wide one in the default stroke colour under a 4-wide one
     * in color. The result is a coloured line with a 2-unit border on each side, used for stems
     * and cords.
     */
    private fun tube(pathData: String, color: Color, clip: String? = null): List<GameArtLayer> = listOf(
        GameArtLayer(pathData, stroke = 8.0, clip = clip),
        GameArtLayer(pathData, stroke = 4.0, strokeColor = color, clip = clip),
    )
    /**
     * Moves to the pivot, rotates about Z by deg degrees, then moves back, so shapes turn about
     * (cx, cy) instead of the origin. Negative deg values tilt the key, ticket and pencil.
     */
    private fun rotated(deg: Double, cx: Double, cy: Double): Matrix =
        Matrix().apply { translate(cx.toFloat(), cy.toFloat()); rotateZ(deg.toFloat()); translate(-cx.toFloat(), -cy.toFloat()) }

    /** One row of pinecone scales: baseline y, scale centres and scale half-width. */
    class Row(val y: Double, val xs: List<Double>, val w: Double)

    /** A string-light bulb in the attic postcard. */
    class Bulb(val x: Double, val y: Double, val color: Color)
}
