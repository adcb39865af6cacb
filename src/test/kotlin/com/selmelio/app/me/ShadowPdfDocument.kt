/*
 * Stands in for PdfDocument under Robolectric. startPage builds a real Page reflectively, records
 * a white bitmap of the page's size, and files that bitmap's canvas in a shared map that
 * ShadowPage.getCanvas reads, so drawing lands on the bitmap. finishPage only drops the canvas;
 * the bitmap stays listed. writeTo turns every listed page into a minimal PDF with its bitmap as
 * one JPEG filling the page, and close empties the list.
 */
package com.selmelio.app.me

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's part for android.graphics.pdf.PdfDocument, whose native document Robolectric lacks (a new
 * document reads as closed): each page is drawn on a bitmap of the page's size in points, and writeTo
 * writes a plain PDF with one full-page image per page.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject lateinit var real: PdfDocument
    /**
     * Pages in start order, each with its bitmap; writeTo numbers objects from this order.
     */
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // Page's own constructor, with no native canvas: the shadow page hands out the bitmap's.
        val make = PdfDocument.Page::class.java.declaredConstructors.single { PdfDocument.PageInfo::class.java in it.parameterTypes }.apply { isAccessible = true }
        // Passes info for the PageInfo parameter and null for every other one, such as the native
        // canvas.
        val page = make.newInstance(*make.parameterTypes.map { if (it == PdfDocument.PageInfo::class.java) info else null }.toTypedArray()) as PdfDocument.Page
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // Keyed by the Page object, so getCanvas finds the canvas for whichever page it is called
        // on.
        canvases[page] = Canvas(bitmap)
        pages += info to bitmap
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        canvases.remove(page)
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val body = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        // Each object's number is its position in offsets: the catalog is 1, the page tree 2.
        fun obj(text: String, stream: ByteArray? = null) {
            offsets += body.size()
            body.write("${offsets.size} 0 obj\n$text\n".toByteArray())
            if (stream != null) { body.write("stream\n".toByteArray()); body.write(stream); body.write("\nendstream\n".toByteArray()) }
            body.write("endobj\n".toByteArray())
        }
        body.write("%PDF-1.4\n".toByteArray())
        // Each page uses three objects (page 3+3i, contents 4+3i, image 5+3i), so two pages give
        // "3 0 R 6 0 R".
        val kids = pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        for ((i, pair) in pages.withIndex()) {
            val (info, bitmap) = pair
            val w = info.pageWidth
            val h = info.pageHeight
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // Scales the image's unit square to w by h points from the origin, so it covers the
            // whole MediaBox.
            val draw = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + i * 3} 0 R >> >> /Contents ${4 + i * 3} 0 R >>")
            obj("<< /Length ${draw.size} >>", draw)
            obj("<< /Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
        }
        val xref = body.size()
        // Entry 0 is the free list head, so n objects give n+1 entries; each offset is padded to
        // ten digits.
        body.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { body.write("%010d 00000 n \n".format(it).toByteArray()) }
        body.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(body.toByteArray())
    }

    @Implementation
    protected fun close() {
        pages.clear()
    }

    /** The page's canvas: the bitmap canvas its document made for it. */
    @Implements(PdfDocument.Page::class)
    class ShadowPage {
        @RealObject lateinit var real: PdfDocument.Page

        @Implementation
        protected fun getCanvas(): Canvas = canvases.getValue(real)
    }

    companion object {
        /**
         * In the companion because a ShadowPage instance must reach canvases made by the
         * document's shadow; weak keys let pages that are never finished be collected.
         */
        private val canvases = WeakHashMap<PdfDocument.Page, Canvas>()
    }
}
