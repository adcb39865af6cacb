/*
 * Renders a PapercraftLayout as a single PDF page sized from the layout. It draws through a
 * Compose draw scope onto the page's Android canvas and writes the result to the caller's
 * OutputStream.
 */
package com.selmelio.core.zine

import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.io.OutputStream
import kotlin.math.roundToInt

/**
 * Writes the papercraft sheet as a one-page PDF through Android's PdfDocument.
 */
object PapercraftPdf {
    /**
     * The page size is the layout's size rounded to whole points, numbered as page 1.
     */
    fun pageInfo(layout: PapercraftLayout): PdfDocument.PageInfo =
        PdfDocument.PageInfo.Builder(
            layout.page.width.roundToInt(),
            layout.page.height.roundToInt(),
            1,
        ).create()

    internal fun write(
        layout: PapercraftLayout,
        geometry: PapercraftGeometry,
        names: List<String>,
        typeface: Typeface?,
        out: OutputStream,
    ) {
        val document = PdfDocument()
        try {
            val info = pageInfo(layout)
            val page = document.startPage(info)
            val scope = CanvasDrawScope()
            // Density 1 keeps one draw unit equal to one PDF point, so layout coordinates need no
            // scaling.
            val density = Density(1f)
            val direction = LayoutDirection.Ltr
            val canvas = Canvas(page.canvas)
            val size = Size(info.pageWidth.toFloat(), info.pageHeight.toFloat())
            scope.draw(density, direction, canvas, size) {
                drawPapercraftPage(layout, geometry, names, typeface)
            }
            document.finishPage(page)
            // The page must be finished before writeTo, which rejects a document with an open
            // page.
            document.writeTo(out)
        } finally {
            // Closing in finally releases the document even when drawing or writing throws.
            document.close()
        }
    }
}
