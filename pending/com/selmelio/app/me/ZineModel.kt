/*
 * Builds a ZineWriter that renders a ZineDoc to PDF bytes in memory, either as the fold layout or
 * the reading layout. Both paths hand the same page drawer, built once per writer, to ZinePdf.
 * Each call collects the output in its own new byte stream, so no buffer is shared between
 * renders.
 */
package com.selmelio.app.me

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.zine.PaperSize
import com.selmelio.core.zine.ZineDoc
import com.selmelio.core.zine.ZineFonts
import com.selmelio.core.zine.ZinePageModel
import com.selmelio.core.zine.ZinePdf
import com.selmelio.core.zine.ZineStrings
import java.io.ByteArrayOutputStream

/**
 * A [ZineWriter] backed by [ZinePdf]; the page drawer is built once from the
 * given fonts and strings and shared by both layouts.
 */
internal fun realZineWriter(strings: ZineStrings, fonts: ZineFonts): ZineWriter = object : ZineWriter {
    private val draw: (DrawScope, ZineDoc, ZinePageModel, PaperSize) -> Unit = ZinePdf.pages(fonts, strings)

    private fun render(doc: ZineDoc): ByteArray {
        val out = ByteArrayOutputStream()
        ZinePdf.fold(doc, out, draw)
        return out.toByteArray()
    }

    override fun fold(doc: ZineDoc) = render(doc)
    override fun reading(doc: ZineDoc): ByteArray {
        val out = ByteArrayOutputStream()
        ZinePdf.reading(doc, out, draw)
        return out.toByteArray()
    }
}
