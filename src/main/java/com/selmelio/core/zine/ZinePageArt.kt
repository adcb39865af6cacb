/*
 * Renders one zine page into a Compose DrawScope sized to the paper and collects a ZineTextBox for
 * each recorded line of text. Every length is given in units of a 210-unit-wide page and
 * multiplied by scale, so the same numbers work for any paper size. Drawing runs in a fixed order:
 * striped paper, the shadowed card and its rim, a clip to the page, the page number, then the art
 * chosen by the page's type. Local helpers share the boxes list, the native canvas and the margin
 * geometry. Text and bitmaps use platform Paint on the same canvas that DrawScope transforms, so
 * text drawn inside rotate blocks turns with its frame or tag.
 */
package com.selmelio.core.zine

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas

import com.selmelio.core.art.ShareCards
import com.selmelio.core.art.fourPointStar
import com.selmelio.core.model.Mood

import java.text.BreakIterator

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Draws one page of the zine and returns the [ZineTextBox]es it wrote. */
fun DrawScope.drawZinePage(
    page: ZinePage,
    index: Int,
    doc: ZineDoc,
    size: PaperSize,
    strings: ZineStrings,
    fonts: ZineFonts,
): List<ZineTextBox> {
    // one dated entry on the big-days page
    class Row(
        val day: String,
        val dayFont: Typeface,
        val dayPx: Float,
        val titlePx: Float,
        val lines: List<String>,
        val height: Float,
    )

    // one note tag on the notes page
    class Tag(val font: Typeface, val px: Float, val lines: List<String>, val height: Float)

    // Page width divided by 210; every literal length below is multiplied by it, e.g. a 420-wide
    // page gives scale 2 and a 26-unit margin of 52.
    val scale = (size.width / 210.0).toFloat()
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    // accent is a packed ARGB Long, wrapped in Color where Compose needs it and passed raw to star
    // and text.
    val accent = ZineRender.accent(index)
    val ink = Color(0xFF2B1236)
    val boxes = ArrayList<ZineTextBox>()
    // Text and bitmaps go through this native canvas; it is the canvas DrawScope draws on, so its
    // transforms and clips apply to both.
    val canvas = drawContext.canvas.nativeCanvas

    val margin = 26f * scale
    val inner = w - 2 * margin
    val bottom = h - margin
    // cxu and cy are the centre of the area inside the margins; sparkle offsets and most centring
    // are relative to them.
    val cxu = margin + inner / 2f
    val cy = (margin + bottom) / 2f

    // ---- text ------------------------------------------------------------------------

    fun paintOf(typeface: Typeface, px: Float, color: Long, alpha: Int = 255): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = typeface
        paint.textSize = px
        paint.color = color.toInt()
        paint.alpha = alpha
        return paint
    }

    /** Largest size ≤ [maxPx] at which [s] fits [maxw]. */
    fun fitSize(s: String, typeface: Typeface, maxPx: Float, maxw: Float): Float {
        // Measures once at maxPx; if too wide, jumps to the proportional size, then trims 2% at a
        // time, at most 200 times, since glyph widths do not scale exactly. Example: width 200 at
        // 40 px against maxw 100 starts at 20 px. A zero width or a string that already fits
        // returns maxPx.
        val paint = paintOf(typeface, maxPx, 0xFF2B1236)
        val tw = paint.measureText(s)
        if (tw > maxw && tw > 0f) {
            var px = maxPx * maxw / tw
            paint.textSize = px
            var guard = 0
            while (paint.measureText(s) > maxw && guard++ < 200) {
                px *= 0.98f; paint.textSize = px
            }
            return px
        }
        return maxPx
    }

    fun lineHeight(typeface: Typeface, px: Float): Float {
        // Ascent to descent, the same step text() returns, so stacked lines sit flush.
        val fm = paintOf(typeface, px, 0xFF2B1236).fontMetrics
        return fm.descent - fm.ascent
    }

    /** Draws one line shrunk to fit [maxw], optionally records its box, and returns its line height. */
    fun text(
        s: String,
        typeface: Typeface,
        px: Float,
        x: Float,
        y: Float,
        maxw: Float,
        color: Long = 0xFF2B1236,
        alpha: Int = 255,
        center: Boolean = true,
        record: Boolean = true,
        shift: Float = 0f,
    ): Float {
        // The drawn size may be smaller than px; the recorded box keeps the fitted size.
        val fit = fitSize(s, typeface, px, maxw)
        val paint = paintOf(typeface, fit, color, alpha)
        val fm = paint.fontMetrics
        val tw = paint.measureText(s)
        // y is the top of the line, not the baseline: subtracting the negative ascent moves the
        // baseline down. shift moves the glyphs right and down and is left out of the recorded
        // box.
        canvas.drawText(s, (if (center) x - tw / 2f else x) + shift, y - fm.ascent + shift, paint)
        if (record) {
            // The box spans the whole allowed width maxw, placed by the same centring rule, while
            // tw keeps the real ink width.
            val left = if (center) x - maxw / 2f else x
            boxes.add(ZineTextBox(s, typeface, fit, PaperRect(left.toDouble(), y.toDouble(), maxw.toDouble(), (fm.descent - fm.ascent).toDouble()), tw.toDouble()))
        }
        return fm.descent - fm.ascent
    }

    /** Splits [s] into lines no wider than [maxw], breaking over-long words between characters. */
    fun wrap(s: String, typeface: Typeface, px: Float, maxw: Float): List<String> {
        val paint = paintOf(typeface, px, 0xFF2B1236)
        val lines = ArrayList<String>()
        var line = ""
        // Splitting on single spaces and dropping empty pieces collapses runs of spaces; an empty
        // or all-space string yields an empty list.
        for (word0 in s.split(' ').filter { it.isNotEmpty() }) {
            var pending = line
            var word = word0
            // A word wider than maxw is chopped into full-width pieces, each its own line, until
            // the rest fits; the line being built is flushed first so it keeps its place.
            while (paint.measureText(word) > maxw) {
                if (pending.isNotEmpty()) {
                    lines.add(pending)
                    pending = ""
                }
                // breakText counts how many chars fit; max(1, ...) keeps the loop moving even when
                // not one char fits.
                var cut = max(1, paint.breakText(word, true, maxw, null))
                if (cut < word.length) {
                    val chars = BreakIterator.getCharacterInstance()
                    chars.setText(word)
                    // The cut is pulled back to a grapheme boundary so a surrogate pair or
                    // combining mark is never split; if that leaves nothing, the first whole
                    // grapheme is taken, or the whole word when there is no next boundary.
                    if (!chars.isBoundary(cut)) cut = chars.preceding(cut)
                    if (cut <= 0) {
                        cut = chars.following(0)
                        if (cut == -1) cut = word.length
                    }
                }
                lines.add(word.substring(0, cut))
                word = word.substring(cut)
            }
            // The leftover of a chopped word starts a fresh line, since pending was cleared.
            val joined = if (pending.isEmpty()) word else "$pending $word"
            // A word that does not fit after the current line closes that line and starts the
            // next. Example: with room for about ten chars, "big red balloon" gives "big red" then
            // "balloon".
            if (pending.isNotEmpty() && paint.measureText(joined) > maxw) {
                lines.add(pending)
                line = word
                continue
            }
            line = joined
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    // ---- pieces ----------------------------------------------------------------------

    /** One of those four-point stars — the book's confetti. */
    fun star(x: Float, y: Float, r: Float, fill: Long, stroke: Float) {
        // The star path is drawn with its origin moved to (x, y), filled first and then outlined
        // in ink with round ends and joints.
        withTransform({ translate(x, y) }) {
            val within = fourPointStar(r.toDouble())
            drawPath(within, Color(fill))
            drawPath(within, ink, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }

    fun sparkle(rMm: Float, dx: Float, dy: Float) {
        // Offsets are unscaled units from the content centre; the outline is 1.2 units wide.
        star(cxu + dx * scale, cy + dy * scale, rMm * scale, accent, scale * 1.2f)
    }

    /** An accent oval the pets stand on; [y] is its bottom edge. */
    fun blob(x: Float, y: Float, wMm: Float, hMm: Float) {
        // The oval is centred on x and its bottom edge sits on y, so a pet whose feet are near y
        // appears to stand on it.
        val bw = wMm * scale
        val bh = hMm * scale
        val topLeft = Offset(x - bw / 2f, y - bh)
        drawOval(Color(accent), topLeft, Size(bw, bh))
        drawOval(ink, topLeft, Size(bw, bh), style = Stroke(width = 2f * scale))
    }

    /** The pet itself, feet at ([x], [y]). No mood argument leaves its own face. */
    fun pet(uid: String?, x: Float, y: Float, mm: Float, mood: Mood? = null) {
        // uid may be null; the look doc.look returns is used as is, with only its mood replaced
        // when one is given.
        val look = doc.look(uid)
        val shown = if (mood != null) look.copy(mood = mood) else look
        with(ShareCards) {
            val px = mm * scale
            // petIn fills a square of side px whose top-left is chosen so x is its horizontal
            // centre and y its bottom.
            petIn(shown, (x - px / 2f).toDouble(), (y - px).toDouble(), px.toDouble())
        }
    }

    /** Two pets side by side, the first a little raised; fewer than two draws one. */
    fun petPair(list: List<String>, x: Float, y: Float, eachMm: Float, singleMm: Float) {
        if (list.size >= 2) {
            // The two squares overlap by 15 units, so the pair is 2 * eachMm - 15 wide and centred
            // on x; e.g. eachMm 100 spans 185 units and the second starts 85 units after the
            // first.
            val left = x - (2f * eachMm - 15f) * scale / 2f
            with(ShareCards) {
                val px = eachMm * scale
                val top = y - px
                // The first pet is 6 units higher and drawn first, so the second overlaps it.
                petIn(doc.look(list[0]), left.toDouble(), (top - 6f * scale).toDouble(), px.toDouble())
                petIn(doc.look(list[1]), (left + (eachMm - 15f) * scale).toDouble(), top.toDouble(), px.toDouble())
            }
            return
        }
        // Zero or one id draws a single, larger pet, with a null id when the list is empty.
        pet(list.firstOrNull(), x, y, singleMm)
    }

    /** The page heading with a drop shadow and a curved underline; returns the y below it. */
    fun title(label: String, mm: Float, dy: Float = 0f): Float {
        val gap = 4f * scale
        // dy lets a page push the heading lower; the cover uses 10.
        val top = margin + gap + dy * scale
        // Fitted once here so the shadow and colour passes share one size and lh matches them.
        val px = fitSize(label, fonts.shoutFont, mm * scale, inner)
        val lh = lineHeight(fonts.shoutFont, px)
        val shadow = scale * 1.5f
        // An ink pass shifted 1.5 units down-right as a shadow and not recorded, so only the
        // accent pass below yields a text box.
        text(label, fonts.shoutFont, px, cxu, top, inner, 0xFF2B1236, record = false, shift = shadow)
        text(label, fonts.shoutFont, px, cxu, top, inner, accent)
        val rule = 2f * scale
        val below = top + lh + rule
        // The underline sits one rule below below; with its control point 6 units up, the curve
        // bows up 3 units at the middle over an 80-unit span.
        val underline = rule + below
        val u = Path()
        val half = 40f * scale
        u.moveTo(cxu - half, underline)
        u.quadraticTo(cxu, underline - 6f * scale, half + cxu, underline)
        drawPath(u, ink, style = Stroke(width = shadow, cap = StrokeCap.Round))
        // Callers lay out from this y: 4 units past below, which is 2 units under the underline's
        // ends.
        return below + gap
    }

    // ---- paper: white, striped in the accent -----------------------------------------
    drawRect(Color.White, Offset.Zero, Size(w, h))
    // The page is split into 24 columns; even columns and even rows get an 18% accent wash,
    // doubled where both cross, for a gingham look. Each loop stops at the first start past the
    // edge, so the last row may be cut by the page edge.
    val cell = w / 24f
    var i = 0
    while (i * cell < w) {
        if (i % 2 == 0) drawRect(Color(accent).copy(alpha = 0.18f), Offset(i * cell, 0f), Size(cell, h))
        i++
    }
    var j = 0
    while (j * cell < h) {
        if (j % 2 == 0) drawRect(Color(accent).copy(alpha = 0.18f), Offset(0f, j * cell), Size(w, cell))
        j++
    }

    // ---- the card ---------------------------------------------------------------------
    val corner = 14f * scale
    // shadowDx and shadowDy also serve below as small 3- and 4-unit spacers in the layouts.
    val shadowDx = 3f * scale
    val shadowDy = 4f * scale
    // The sheet keeps a 14-unit (corner) margin on each side.
    val sheetW = w - 28f * scale
    val sheetH = h - 28f * scale

    /** A rounded sheet with uneven corners; [inset] shrinks every radius. */
    fun card(x: Float, y: Float, cw: Float, ch: Float, inset: Float): Path {
        // RoundRect takes radii in the order top-left, top-right, bottom-right, bottom-left, so
        // the corners are 18, 10, 16 and 12 units at inset 0; inset lowers each radius and clamps
        // at zero.
        val small = 2f * scale
        val big = 4f * scale
        return Path().apply {
            fun c(r: Float): CornerRadius {
                val v = max(0f, r - inset)
                return CornerRadius(v, v)
            }
            addRoundRect(
                RoundRect(x, y, x + cw, y + ch, c(corner + big), c(corner - big), c(corner + small), c(corner - small)),
            )
        }
    }

    // shadow first, then the card over it
    drawPath(card(corner + shadowDx, corner + shadowDy, sheetW, sheetH, 0f), ink)
    // The card has the same size offset by (3, 4) over the ink shadow, so only a sliver of shadow
    // shows at the right and bottom.
    drawPath(card(corner, corner, sheetW, sheetH, 0f), Color(0xFFFFF4F8))
    val pad = 15f * scale
    val pad2 = 30f * scale
    val rim = 2f * scale
    // The rim sits 1 unit inside the sheet on each side, each radius reduced by 1 unit (scale) to
    // follow the smaller outline.
    drawPath(
        card(pad, pad, w - pad2, h - pad2, scale),
        ink,
        style = Stroke(width = rim, join = StrokeJoin.Round),
    )
    // Set on the native canvas, this clip holds for every later draw on this page.
    canvas.clipRect(0f, 0f, w, h) // nothing spills past the page

    // ---- page numbers, on the outside corner of the pages ---------------------------
    if (index in 1..6) {
        // Index k shows k + 1; indexes outside 1..6 get no number. Even indexes put it in the
        // right corner, odd ones in the left.
        val n = (index + 1).toString()
        val font = fonts.hand(n)
        val numPx = 10f * scale
        val nw = paintOf(font, numPx, 0xFF2B1236).measureText(n)
        val nx = if (index % 2 == 0) w - 20f * scale - nw else 20f * scale
        // maxw is the measured width plus 1 so fitSize never shrinks the number; it is drawn at
        // 140 alpha and left out of the boxes, its bottom 20 units above the page edge.
        text(n, font, numPx, nx, h - 20f * scale - lineHeight(font, numPx), nw + 1f, alpha = 140, center = false, record = false)
    }

    // The cover's pet ids, used as fallbacks by later pages; empty when the first page is not a
    // cover.
    val petIds = (doc.pages.firstOrNull()?.page as? ZinePage.Cover)?.petIds ?: emptyList()

    // Must match frameH in polaroid: a 6-unit inset, a 4:3 photo of width wMm - 12 and an 18-unit
    // bottom strip. Example: wMm 100 gives 6 + 66 + 18 = 90 units.
    fun cardH(wMm: Float) = 6f * scale + (wMm - 12f) * 0.75f * scale + 18f * scale

    /** One polaroid: ink shadow, white frame, photo (or the pet on a tint), and a strip of tape. */
    fun polaroid(slot: ZineSlot, wMm: Float, tilt: Float, dx: Float, tapeTilt: Float, top: Float) {
        val cardW = wMm * scale
        val photoMm = wMm - 12f
        val photoW = photoMm * scale
        val photoH = photoMm * 0.75f * scale
        val inset = 6f * scale
        val frameH = inset + photoH + 18f * scale
        val half = cardW / 2f
        val x = cxu + dx * scale - half
        val mid = half + x
        // Shadow, frame, photo and tape all rotate by tilt about the frame's centre.
        rotate(tilt, Offset(mid, top + frameH / 2f)) {
            // The ink shadow is offset by (2, 3) units.
            drawRect(ink, topLeft = Offset(2f * scale + x, top + 3f * scale), size = Size(cardW, frameH))
            drawRect(Color.White, topLeft = Offset(x, top), size = Size(cardW, frameH))
            drawRect(ink, topLeft = Offset(x, top), size = Size(cardW, frameH), style = Stroke(width = scale * 1.5f))

            val ix = x + inset
            val iy = top + inset
            val entryId = (slot as? ZineSlot.Photo)?.entryId
            // A photo is looked up only for photo slots; doodle slots, and photo slots whose
            // lookup gives null, draw a pet instead.
            val photo = if (entryId != null) usablePhoto(doc.photos[entryId]) else null
            val right = ix + photoW
            val bottomY = iy + photoH
            clipRect(ix, iy, right, bottomY) {
                if (photo != null) {
                    // Crop to fill: k is the larger ratio, so the source rectangle has the hole's
                    // 4:3 shape and comes from the bitmap's centre. Example: an 88x66 hole on a
                    // 1000x1000 bitmap gives k 0.088, a 1000x750 source and sy 125. coerceIn keeps
                    // the source at least 1 pixel and inside the bitmap.
                    val k = max(photoW / photo.width, photoH / photo.height)
                    val sw = (photoW / k).toInt().coerceIn(1, photo.width)
                    val sh = (photoH / k).toInt().coerceIn(1, photo.height)
                    val sx = (photo.width - sw) / 2
                    val sy = (photo.height - sh) / 2
                    canvas.drawBitmap(
                        photo, Rect(sx, sy, sw + sx, sh + sy),
                        RectF(ix, iy, right, bottomY), Paint(Paint.FILTER_BITMAP_FLAG),
                    )
                } else {
                    // The pet comes from the doodle slot, or from the matching entry on this Snaps
                    // page; on any other page, or with no match, it is null.
                    val petId = when (slot) {
                        is ZineSlot.Doodle -> slot.petId
                        is ZineSlot.Photo -> (page as? ZinePage.Snaps)?.entries?.find { it.id == slot.entryId }?.petId
                    }
                    drawRect(Color(ZineRender.tint(index)), Offset(ix, iy), Size(photoW, photoH))
                    // The pet is 78% of the photo height, its feet set half its size below the
                    // centre, so it sits centred in the hole.
                    val petMm = 0.78f * photoMm * 0.75f
                    pet(petId, ix + photoW / 2f, iy + photoH / 2f + petMm * scale / 2f, petMm)
                }
            }

            // The tape turns by -tapeTilt about the top centre on top of the card's tilt and
            // straddles the top edge: 40 units wide, half of its 10-unit height above the frame.
            rotate(-tapeTilt, Offset(mid, top)) {
                drawRect(
                    Color(0xFF2F4BFF).copy(alpha = 0.45f),
                    topLeft = Offset(mid - 20f * scale, top - 5f * scale), size = Size(40f * scale, 10f * scale),
                )
            }
        }
    }

    when (page) {
        is ZinePage.Cover -> {
            // The cover title is at most 40 units tall and moved down 10.
            title(strings.coverTitle(page.year), 40f, 10f)
            val ground = bottom - 20f * scale
            blob(cxu, ground, 150f, 34f)
            // Pets are raised 4 units (shadowDy) so their feet sit inside the 34-unit oval rather
            // than on its bottom edge; two pets are 100 units each, a lone pet 130.
            petPair(page.petIds, cxu, ground - shadowDy, 100f, 130f)
            sparkle(9f, -55f, -30f)
            sparkle(6f, 60f, -40f)
            sparkle(5f, 62f, -75f)
        }

        is ZinePage.Started -> {
            val tBot = title(strings.pageName(1), 26f)
            // Distinct pet ids of hatched entries, falling back to the cover's pets; at most two
            // are shown.
            val hatchedIds = page.hatched.map { it.petId }.distinct()
            val pets = hatchedIds.ifEmpty { petIds }.take(2)
            // since wins over the first hatched date; with neither there is no caption and the
            // block is shorter.
            val day = (page.since ?: page.hatched.firstOrNull()?.createdAt)?.let(strings::date)
            val typeface = day?.let { fonts.hand(it) } ?: fonts.bodyFont
            val captionH = if (day != null) lineHeight(typeface, fitSize(day, typeface, 18f * scale, inner)) else 0f
            val petH = 90f * scale
            val gap = 8f * scale
            val caption = 6f * scale
            // Centres the block between the heading and the bottom margin: 90 units of pets, an 8
            // gap, a 6-unit zigzag, and with a date another gap plus the caption height.
            val top = (bottom - tBot - (petH + gap + caption + (if (day != null) gap + captionH else 0f))) / 2f + tBot
            petPair(pets, cxu, top + petH, 90f, 90f)
            // a gold zigzag under the pets
            val zigzagTop = 98f * scale + top
            val path = Path()
            val left = cxu - 60f * scale
            val zigzagBottom = caption + zigzagTop
            path.moveTo(left, zigzagBottom)
            // Six teeth 20 units wide across 120 units: each peak at a tooth's middle on
            // zigzagTop, each valley at its end on zigzagBottom.
            for (k in 1 until 7) {
                val span = 120f * scale
                val zx = k * span / 6f + left
                path.lineTo(zx - span / 6f / 2f, zigzagTop)
                path.lineTo(zx, zigzagBottom)
            }
            // Drawn twice, a 3.5-unit ink stroke under a 2.5-unit gold one, leaving a thin ink
            // outline.
            drawPath(path, ink, style = Stroke(width = scale * 3.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, Color(0xFFFFD23F), style = Stroke(width = scale * 2.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // corner (14) is the 6-unit zigzag plus the 8 gap, matching the caption slot in the
            // centring sum.
            val dayY = zigzagTop + corner
            if (day != null) {
                text(day, typeface, 18f * scale, cxu, dayY, inner)
            }
        }

        is ZinePage.BigDays -> {
            val heading = title(strings.pageName(2), 26f)
            // Only the last four entries are shown.
            val days = page.entries.takeLast(4)
            // The column is at most 170 units and centred; its first 18 units hold the star, so
            // text gets colW - 18.
            val colW = min(170f * scale, inner)
            val xt = cxu - colW / 2f
            val indent = 18f * scale
            val tWidth = colW - indent
            var rowY = 16f * scale + heading

            fun wrapBody(s: String, px: Float): List<String> = wrap(s, fonts.bodyFont, px, tWidth)

            // mul scales both sizes; each title then shrinks 5% at a time until it wraps to two
            // lines or fewer, and every row is at least 15 units tall.
            fun rowLayout(mul: Float): List<Row> =
                days.map { entry ->
                    val day = strings.dayMonth(entry.createdAt)
                    val font = fonts.hand(day)
                    val dayPx = fitSize(day, font, 12f * scale * mul, tWidth)
                    var pxt = 13f * scale * mul
                    var lines = wrapBody(entry.title, pxt)
                    var guard = 0
                    while (lines.size > 2 && guard++ < 200) {
                        pxt *= 0.95f; lines = wrapBody(entry.title, pxt)
                    }
                    val body = lines.size * lineHeight(fonts.bodyFont, pxt)
                    Row(day, font, dayPx, pxt, lines, max(15f * scale, lineHeight(font, dayPx) + body))
                }

            // shrink the rows until they fit above the bottom margin
            var mul = 1f
            var rows = rowLayout(mul)
            val stepY = 8f * scale
            var iter = 0
            // Each pass shrinks every row by 5%, up to 100 times, until the rows plus 8-unit gaps
            // end above bottom; rows that still overflow are drawn at the last size.
            while (iter++ < 100 && rowY + rows.sumOf { it.height.toDouble() } + (stepY * (rows.size - 1)) > bottom) {
                mul *= 0.95f
                rows = rowLayout(mul)
            }

            for (row in rows) {
                val r = 6f * scale
                // The star's centre is 6 units in and 9 down from the row top, so it lines up with
                // the date.
                star(xt + r, rowY + shadowDx + r, 5f * scale, accent, 1f * scale)
                val tx = xt + indent
                // The date is drawn at alpha 153 and lineY moves past its line height.
                var lineY = rowY + text(row.day, row.dayFont, row.dayPx, tx, rowY, tWidth, alpha = 153, center = false)
                val step = lineHeight(fonts.bodyFont, row.titlePx)
                for (line in row.lines) {
                    text(line, fonts.bodyFont, row.titlePx, tx, lineY, tWidth, center = false)
                    lineY += step
                }
                // Advancing by the stored height keeps the spacing the fit loop measured.
                rowY += row.height + stepY
            }
        }

        is ZinePage.Snaps -> {
            // a page already laid out keeps its slots; otherwise lay it out again from the usable photos
            val slots = doc.pages.getOrNull(index)?.takeIf { it.page == page }?.slots ?: run {
                // A fresh layout only offers ZineRender.slots photos whose usablePhoto is
                // non-null.
                val usable = doc.photos.filterValues { usablePhoto(it) != null }
                ZineRender.slots(page, usable.keys, petIds, index)
            }

            // 48 units at the top stay free on every Snaps page; only the page at index 3 fills
            // them with a title.
            val stickerGap = 48f * scale
            if (index == 3) {
                title(strings.pageName(3), 26f)
            }

            val avail = sheetH - 24f * scale - stickerGap
            val wMax = min(170f * scale, inner) / scale
            // wNorm solves 2 * cardH(w) + 10 = avail, since cardH(w) = 15 + 0.75w. Example: a
            // 210x297 page gives avail 197 and wNorm about 104.7, then clamped to 60..150.
            val wNorm = ((avail / scale - 40f) / 1.5f).coerceIn(60f, 150f)
            // top and room bound the space under the reserved strip; the cards are centred
            // vertically in it.
            val top = stickerGap + margin + shadowDy
            val room = bottom - top

            if (slots.size == 1) {
                // A single slot gets the widest card, tilted -2 degrees.
                polaroid(slots[0], wMax, -2f, 0f, -2f, top + (room - cardH(wMax)) / 2f)
            } else if (slots.size >= 2) {
                val pairH = cardH(wNorm) * 2f
                val gap = 10f * scale
                var ty = top + (room - (pairH + gap)) / 2f
                for ((k, slot) in slots.take(2).withIndex()) {
                    // The two cards lean opposite ways, sit 10 units either side of centre, and
                    // their tapes turn against them.
                    val tilt = if (k == 0) -3f else 2.5f
                    val dx = if (k == 0) -10f else 10f
                    val tapeTilt = if (k == 0) 3f else -2.5f
                    polaroid(slot, wNorm, tilt, dx, tapeTilt, ty)
                    ty += cardH(wNorm) + gap
                }
            }
        }

        is ZinePage.Notes -> {
            val heading = title(strings.pageName(5), 26f)
            // At most three notes, one angle each from flairs.
            val notes = page.notes.take(3)
            val flairs = listOf(-2f, 1.5f, -1f)
            val tagW = min(170f * scale, inner)
            val half = tagW / 2f
            val tagX = cxu - half
            val notch = 6f * scale
            // Text starts 14 units in (corner), clearing the 6-unit notch, and loses both from its
            // width.
            val wText = tagW - corner - notch
            val step = 8f * scale
            var tagY = heading + notch + step

            // Each note shrinks 5% at a time until it wraps to three lines or fewer; a tag is its
            // lines plus 10 units of padding.
            fun tagLayout(mul: Float): List<Tag> =
                notes.map {
                    val typeface = fonts.hand(it.text)
                    var pxt = 16f * scale * mul
                    var lines = wrap(it.text, typeface, pxt, wText)
                    var guard = 0
                    while (lines.size > 3 && guard++ < 200) {
                        pxt *= 0.95f; lines = wrap(it.text, typeface, pxt, wText)
                    }
                    Tag(typeface, pxt, lines, lines.size * lineHeight(typeface, pxt) + 10f * scale)
                }

            // shrink the tags until they fit above the bottom margin
            var tags = tagLayout(1f)
            var iter = 0
            var mul = 1f
            // The same fit loop as on the big-days page: the whole set shrinks 5% per pass, at
            // most 100 passes, until it ends above bottom.
            while (iter++ < 100 && tagY + tags.sumOf { it.height.toDouble() } + ((tags.size - 1) * step) > bottom) {
                mul *= 0.95f
                tags = tagLayout(mul)
            }

            tags.forEachIndexed { k, tag ->
                val centerY = tag.height / 2f + tagY
                val shape = Path()
                // A rectangle with a notch cut 6 units into its left edge, the notch's mouth 9.6
                // units tall and centred on the tag.
                shape.moveTo(tagX, tagY)
                val right = tagX + tagW
                shape.lineTo(right, tagY)
                shape.lineTo(right, tag.height + tagY)
                shape.lineTo(tagX, tag.height + tagY)
                val cut = 4.8f * scale
                shape.lineTo(tagX, centerY + cut)
                shape.lineTo(tagX + notch, centerY)
                shape.lineTo(tagX, centerY - cut)
                shape.close()

                // each tag hangs at its own slight angle
                rotate(flairs[k], Offset(tagX + half, centerY)) {
                    drawPath(shape, Color(0xFFFFF4F8))
                    drawPath(shape, ink, style = Stroke(width = scale * 1.5f, join = StrokeJoin.Round))
                    // A small filled circle of radius rim (2 units), 3 units in from the left edge
                    // inside the notch.
                    drawCircle(Color(0xFFFF5FA2), rim, Offset(tagX + shadowDx, centerY))
                    val tagStep = lineHeight(tag.font, tag.px)
                    // Lines start 5 units below the tag top, half of the 10-unit padding.
                    var lineY = 5f * scale + tagY
                    for (line in tag.lines) {
                        text(line, tag.font, tag.px, tagX + corner, lineY, wText, center = false)
                        lineY += tagStep
                    }
                }
                tagY += tag.height + step
            }
        }

        is ZinePage.Doodle -> {
            // Slots are requested with no photos; if the first is not a doodle slot, petId is
            // null.
            val slot = ZineRender.slots(page, emptySet(), petIds, index).firstOrNull() as? ZineSlot.Doodle
            val petId = slot?.petId
            // Index 6 always shows RADIANT; otherwise the pet's own mood if doc.looks holds it,
            // else HAPPY.
            val mood = if (index == 6) {
                Mood.RADIANT
            } else if (petId != null && doc.looks[petId] != null) {
                doc.look(petId).mood
            } else {
                Mood.HAPPY
            }

            // The blob bottom is at cy + 82 units; the pet's feet at cy + 69 stand inside the
            // 24-unit oval.
            blob(cxu, cy + 70f * scale + 12f * scale, 120f, 24f)
            pet(petId, cxu, cy - 6f * scale + 75f * scale, 150f, mood)
            sparkle(7f, -60f, -75f)
            sparkle(5f, 62f, -65f)
        }

        is ZinePage.Gross -> {
            val heading = title(strings.pageName(6), 26f)

            // The caption wraps at full width, shrinking 5% at a time until it takes two lines or
            // fewer.
            val line = strings.grossLine()
            val typeface = fonts.hand(line)
            var linePx = 17f * scale
            var rows = wrap(line, typeface, linePx, inner)
            var iter = 0
            while (rows.size > 2 && iter++ < 200) {
                linePx *= 0.95f
                rows = wrap(line, typeface, linePx, inner)
            }
            val step = lineHeight(typeface, linePx)
            val arrow = 8f * scale
            // The text block sits at the bottom, ending 8 units (the arrow length) above the
            // bottom margin.
            val textTop = bottom - arrow - rows.size * step
            var baseline = textTop
            for (row in rows) {
                text(row, typeface, linePx, cxu, baseline, inner)
                baseline += step
            }

            val artTop = heading + shadowDy
            // The art fills the space between the heading and the text, 4 units clear of each, and
            // is at least 1 unit tall so the pet sizes stay positive.
            val artHeight = max(1f, textTop - shadowDy - artTop)

            // ax and ay map fractions 0..1 of the art box to page coordinates; e.g. ax(0.5) is
            // cxu.
            fun ax(t: Float) = margin + inner * t
            fun ay(t: Float) = artTop + artHeight * t

            val petId = page.entry.petId
            // The big pet is up to 120 units, never taller than the art box; adding half its size
            // to ay centres it vertically on its point.
            val bigMm = min(120f * scale, artHeight) / scale
            pet(petId, ax(0.4f), ay(0.5f) + bigMm * scale / 2f, bigMm, mood = page.mood)
            val smallMm = min(56f * scale, artHeight) / scale
            // A smaller RADIANT copy of the same pet sits to the right and lower.
            pet(petId, ax(0.84f), ay(0.72f) + smallMm * scale / 2f, smallMm, mood = Mood.RADIANT)

            star(ax(0.95f), ay(0.52f), 5f * scale, 0xFFFF4D3D, scale * 1.2f)
            val poop = Offset(ax(0.84f), ay(0.52f))
            val wind = Offset(ax(0.86f), ay(0.34f))
            val arc = Path()
            arc.moveTo(ax(0.58f), ay(0.45f))
            // The arc ends at poop with wind as its last control point, so it arrives along the
            // direction from wind to poop.
            arc.cubicTo(ax(0.7f), ay(0.3f), wind.x, wind.y, poop.x, poop.y)
            // arrowhead points back along the curve's last segment
            val back = atan2(poop.y - wind.y, poop.x - wind.x) + Math.PI.toFloat()
            for (deg in listOf(28f, -28f)) {
                val a = Math.toRadians(deg.toDouble()).toFloat() + back
                arc.moveTo(poop.x, poop.y)
                arc.lineTo(poop.x + cos(a) * arrow, poop.y + sin(a) * arrow)
            }
            drawPath(arc, ink, style = Stroke(width = rim, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }

        is ZinePage.BackCover -> {
            val plea = strings.backLine()
            val pleaFont = fonts.hand(plea)
            // The plea's size limit is pad, 15 units; the same value is passed when it is drawn.
            val pleaH = lineHeight(pleaFont, fitSize(plea, pleaFont, pad, inner))
            val byFont = fonts.bodyFont
            val byPx = 10f * scale
            val byH = lineHeight(byFont, byPx)
            val mug = 60f * scale
            val gap = 6f * scale
            // The heart block is the 22-unit drawing plus 24 units and a gap before the faces.
            val heart = 22f * scale + 24f * scale + gap
            // cursor starts so the stack of heart, faces, plea and byline, with their gaps, is
            // centred on cy; each block then moves it down.
            var cursor = cy - (heart + mug + gap + pleaH + gap + byH) / 2f
            // Centres the 22-unit heart on cxu.
            val heartLeft = cxu - 11f * scale
            // a heart drawn on a 22 mm grid
            val heartPath = Path().apply {
                // pt maps fractions of the 22-unit square to page points from the current cursor.
                fun pt(fx: Float, fy: Float): Offset =
                    Offset(heartLeft + fx * 22f * scale, cursor + fy * 22f * scale)

                fun cub(a: Offset, b: Offset, c: Offset) = cubicTo(a.x, a.y, b.x, b.y, c.x, c.y)

                // From the bottom tip up the left lobe to the dip at (0.5, 0.25), then down the
                // right lobe back to the tip.
                moveTo(pt(0.5f, 0.95f).x, pt(0.5f, 0.95f).y)
                cub(pt(0.2f, 0.8f), pt(0.02f, 0.6f), pt(0.02f, 0.35f))
                cub(pt(0.02f, 0.1f), pt(0.4f, 0.05f), pt(0.5f, 0.25f))
                cub(pt(0.6f, 0.05f), pt(0.98f, 0.1f), pt(0.98f, 0.35f))
                cub(pt(0.98f, 0.6f), pt(0.8f, 0.8f), pt(0.5f, 0.95f))
                close()
            }
            drawPath(heartPath, Color(0xFFFF5FA2))
            drawPath(heartPath, ink, style = Stroke(width = scale * 1.5f, join = StrokeJoin.Round))
            cursor += heart

            // up to two faces from the cover; with none, a single default pet
            val faces = petIds.take(2).ifEmpty { listOf<String?>(null) }
            // The row's width: 60 units per face plus 8 between.
            val cells = faces.size * 60 * scale + (faces.size - 1) * 8 * scale
            for ((k, face) in faces.withIndex()) {
                // pad2 is 30 units, half a 60-unit cell, so fx is cell k's centre; two faces sit
                // at cxu - 34 and cxu + 34.
                val fx = cxu - cells / 2f + pad2 + k * 68 * scale
                blob(fx, cursor + mug, 60f, 14f)
                // Each pet is 56 units, its feet 4 units above the blob bottom.
                pet(face, fx, cursor + mug - shadowDy, 56f)
            }

            cursor += mug + gap
            text(plea, pleaFont, pad, cxu, cursor, inner)
            cursor += pleaH + gap
            // The byline is a fixed string at 10 units and alpha 153.
            text("petpages.example", fonts.bodyFont, byPx, cxu, cursor, inner, alpha = 153)
        }
    }
    // Only text drawn with record left true is here, so title shadows and page numbers are absent.
    return boxes
}
