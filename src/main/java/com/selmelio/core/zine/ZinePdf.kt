package com.selmelio.core.zine

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.io.OutputStream
import kotlin.math.roundToInt

/**
 * Renders a zine to PDF, either as one fold-out sheet or as one page per
 * reading panel. The paint functions only need an android.graphics.Canvas;
 * [fold] and [reading] wrap them in a PdfDocument written to a stream.
 */
object ZinePdf {

    /** A single page the size of the whole sheet. */
    fun foldPageInfo(paper: ZinePaper): PdfDocument.PageInfo =
        PdfDocument.PageInfo.Builder(
            paper.size.width.roundToInt(), paper.size.height.roundToInt(), 1,
        ).create()

    /** A page the size of one panel, numbered [number]. */
    fun readingPageInfo(paper: ZinePaper, number: Int): PdfDocument.PageInfo =
        PdfDocument.PageInfo.Builder(
            paper.panelSize.width.roundToInt(),
            paper.panelSize.height.roundToInt(),
            number,
        ).create()

    /**
     * A stand-in page: tinted panel, a card with a hard shadow, an accent
     * rule, the page name, the title on the cover and page numbers inside.
     */
    fun placeholder(typeface: Typeface? = null): DrawScope.(ZineDoc, ZinePageModel, PaperSize) -> Unit =
        { doc, page, size ->
            val s = (size.width / 210.0).toFloat() // scale relative to a 210-wide page
            val w = size.width.toFloat()
            val h = size.height.toFloat()
            val n = page.index
            drawRect(Color(page.tint), Offset.Zero, Size(w, h))
            val content = Offset(14 * s, 14 * s)
            val contentSize = Size(w - 28 * s, h - 28 * s)
            val corner = CornerRadius(14 * s)
            // Hard offset shadow behind the card.
            drawRoundRect(
                Color(0xFF2B1236),
                content + Offset(3 * s, 4 * s),
                contentSize,
                corner,
            )
            drawRoundRect(Color(0xFFFFF4F8), content, contentSize, corner)
            drawRoundRect(
                Color(0xFF2B1236), content, contentSize, corner,
                style = Stroke(2 * s, join = StrokeJoin.Round),
            )
            // Accent rule above the name.
            drawLine(
                Color(page.accent),
                Offset(content.x + contentSize.width * 0.28f, h / 2 - 8 * s),
                Offset(content.x + contentSize.width * 0.72f, h / 2 - 8 * s),
                4 * s, StrokeCap.Round,
            )
            // Centered labels shrink to fit inside the card's margins.
            val maxWidth = contentSize.width - 24 * s
            fun text(
                value: String,
                base: Float,
                x: Float,
                y: Float,
                alpha: Int,
                align: Paint.Align,
            ) {
                // A fresh Paint is built per label, so a shrink applied to one label never carries
                // into the next.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = 0xFF2B1236.toInt()
                    this.alpha = alpha
                    textAlign = align
                    // A null typeface given to placeholder falls back to the platform default.
                    this.typeface = typeface ?: Typeface.DEFAULT
                    textSize = base * s
                }
                if (paint.textAlign == Paint.Align.CENTER) {
                    val width = paint.measureText(value)
                    // Only centered labels shrink, scaled by maxWidth over the measured width: a
                    // 300-wide label with maxWidth 200 at size 16 ends up at 16 × 200 / 300 ≈
                    // 10.7. Left- and right-aligned page numbers keep their size.
                    if (width > maxWidth) paint.textSize = paint.textSize * maxWidth / width
                }
                // Text goes straight to the underlying Android canvas because DrawScope has no
                // text call; x and y give the baseline anchor, read according to the paint's
                // alignment.
                drawContext.canvas.nativeCanvas.drawText(value, x, y, paint)
            }
            val cx = w / 2
            val cy = h / 2
            text(page.name, 16f, cx, cy + 6 * s, 0xFF, Paint.Align.CENTER)
            // The title only goes on the cover.
            if (n == 0) {
                // The title's baseline sits 20 × s above the name's, so the two centered labels do
                // not overlap on the cover.
                text(doc.title, 20f, cx, cy - 14 * s, 0xFF, Paint.Align.CENTER)
            }
            // Page numbers on the inner pages, in the bottom outer corner.
            if (n in 1..6) {
                // The printed number is one more than the index, so index 1 shows 2 and index 6
                // shows 7.
                val running = (n + 1).toString()
                // Even indexes put the number in the bottom-right corner and odd ones in the
                // bottom-left; for example, index 2 shows 3 at the right.
                if (n % 2 == 0) {
                    text(
                        running, 10f,
                        content.x + contentSize.width - 6 * s,
                        content.y + contentSize.height - 6 * s,
                        0x8C, Paint.Align.RIGHT,
                    )
                } else {
                    text(
                        running, 10f,
                        content.x + 6 * s,
                        content.y + contentSize.height - 6 * s,
                        0x8C, Paint.Align.LEFT,
                    )
                }
            }
        }

    /** The real page art for every panel. */
    fun pages(
        fonts: ZineFonts = ZineFonts(),
        strings: ZineStrings = EnglishZineStrings,
    ): DrawScope.(ZineDoc, ZinePageModel, PaperSize) -> Unit =
        { doc, model, size -> drawZinePage(model.page, model.index, doc, size, strings, fonts) }

    /** One fold-out sheet. */
    fun foldInfos(doc: ZineDoc): List<PdfDocument.PageInfo> =
        listOf(foldPageInfo(doc.paper))

    /** One page per zine page, numbered from 1. */
    fun readingInfos(doc: ZineDoc): List<PdfDocument.PageInfo> =
        doc.pages.map { readingPageInfo(doc.paper, it.index + 1) }

    /**
     * Lets Compose drawing calls and direct native calls target the same canvas, so transforms set
     * on the native canvas also apply to the DrawScope output.
     */
    private fun scope(canvas: Canvas, w: Int, h: Int, body: DrawScope.() -> Unit) {
        val scope = CanvasDrawScope()
        // With a density of 1, a dp equals a pixel, so paper units pass to the draw lambdas
        // unscaled.
        val density = Density(1f)
        scope.draw(
            density, LayoutDirection.Ltr,
            androidx.compose.ui.graphics.Canvas(canvas), Size(w.toFloat(), h.toFloat()),
            block = body,
        )
    }

    /** Draws every panel in place on the sheet, then the fold guides and the cut line. */
    internal fun paintFold(
        native: Canvas,
        doc: ZineDoc,
        draw: DrawScope.(ZineDoc, ZinePageModel, PaperSize) -> Unit = pages(),
    ) {
        val info = foldPageInfo(doc.paper)
        val panel = doc.paper.panelSize
        scope(native, info.pageWidth, info.pageHeight) {
            // Each frame gives a panel's position, its rotation and which page fills it.
            for (frame in ZineLayout.panels(doc.paper)) {
                // The save and restore pair stops one panel's translation, rotation and clip from
                // reaching the next panel or the guides drawn afterward.
                native.save()
                // Only an exact 180 turns the panel; any other rotation value is drawn upright.
                // Moving to the frame's far corner before rotating makes the panel's local origin
                // land there, so the page is drawn upside down inside the same rectangle.
                if (frame.rotation == 180.0) {
                    native.translate(
                        (frame.frame.x + panel.width).toFloat(),
                        (frame.frame.y + panel.height).toFloat(),
                    )
                    native.rotate(180f)
                } else {
                    native.translate(frame.frame.x.toFloat(), frame.frame.y.toFloat())
                }
                // Keep each page inside its panel.
                native.clipRect(0f, 0f, panel.width.toFloat(), panel.height.toFloat())
                // The frame's pageIndex is used as a list position, so it must lie within
                // doc.pages.
                draw(this, doc, doc.pages[frame.pageIndex], panel)
                native.restore()
            }
        }
        // Builds the stroke paints for the guides and the cut line. Butt caps make each line stop
        // exactly at its endpoints.
        fun paint(color: Int, alpha: Int, width: Float, dash: FloatArray?): Paint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.BUTT
                this.color = color
                this.alpha = alpha
                strokeWidth = width
                // A phase of 0 starts each dash pattern at the line's first point.
                if (dash != null) pathEffect = DashPathEffect(dash, 0f)
            }
        // The guides use a thin 6-on, 4-off dash at alpha 115 (114.75 rounded), fainter than the
        // fully opaque cut line.
        val guide = paint(0xFF2B1236.toInt(), 114.75f.roundToInt(), 0.75f, floatArrayOf(6f, 4f))
        // The guides are drawn after every panel, so they sit on top of the page art.
        for ((a, b) in ZineLayout.foldGuides(doc.paper)) {
            native.drawLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(), guide)
        }
        val (cutA, cutB) = ZineLayout.cutLine(doc.paper)
        native.drawLine(
            cutA.x.toFloat(), cutA.y.toFloat(), cutB.x.toFloat(), cutB.y.toFloat(),
            paint(0xFF2B1236.toInt(), 0xFF, 1.25f, floatArrayOf(8f, 4f)),
        )
        // Short ticks marking both ends of the cut.
        val tick = paint(0xFF2B1236.toInt(), 0xFF, 1.25f, null)
        // The ticks are vertical strokes 8 units long centered on each end, whichever direction
        // the cut runs.
        for (end in listOf(cutA, cutB)) {
            native.drawLine(
                end.x.toFloat(), (end.y - 4.0).toFloat(), end.x.toFloat(), (end.y + 4.0).toFloat(), tick,
            )
        }
    }

    /** Draws page [index] at panel size. */
    internal fun paintReading(
        native: Canvas,
        doc: ZineDoc,
        index: Int,
        draw: DrawScope.(ZineDoc, ZinePageModel, PaperSize) -> Unit = pages(),
    ) {
        // The page info is built only for its width and height, so the painted area matches the
        // page that readingInfos produced.
        val info = readingPageInfo(doc.paper, index + 1)
        scope(native, info.pageWidth, info.pageHeight) {
            draw(this, doc, doc.pages[index], doc.paper.panelSize)
        }
    }

    /**
     * Writes the fold-out sheet to [out], which is left open, and returns
     * the infos of the pages that were written.
     */
    fun fold(
        doc: ZineDoc,
        out: OutputStream,
        draw: DrawScope.(ZineDoc, ZinePageModel, PaperSize) -> Unit = pages(),
    ): List<PdfDocument.PageInfo> = write(out, foldInfos(doc)) { canvas, _ ->
        paintFold(canvas, doc, draw)
    }

    /**
     * Writes one page per zine page, each at panel size. pageNumber minus one turns the number
     * back into the page's index, so this assumes each page's index equals its position in
     * doc.pages.
     */
    fun reading(
        doc: ZineDoc,
        out: OutputStream,
        draw: DrawScope.(ZineDoc, ZinePageModel, PaperSize) -> Unit = pages(),
    ): List<PdfDocument.PageInfo> = write(out, readingInfos(doc)) { canvas, info ->
        paintReading(canvas, doc, info.pageNumber - 1, draw)
    }

    /**
     * Shared PDF writer: it paints every info in order and only then writes the finished document
     * to out, so a failed paint leaves out untouched.
     */
    private fun write(
        out: OutputStream,
        infos: List<PdfDocument.PageInfo>,
        paint: (Canvas, PdfDocument.PageInfo) -> Unit,
    ): List<PdfDocument.PageInfo> {
        val pdf = PdfDocument()
        try {
            for (info in infos) {
                // Each page is finished before the next is started, because PdfDocument allows
                // only one open page at a time.
                val page = pdf.startPage(info)
                paint(page.canvas, info)
                pdf.finishPage(page)
            }
            // The page list is copied before writing, so the returned infos stay available after
            // the document closes.
            return pdf.pages.toList().also { pdf.writeTo(out) }
        } finally {
            // The document is closed even when painting or writing throws; out itself stays open
            // for the caller to close.
            pdf.close()
        }
    }
}
