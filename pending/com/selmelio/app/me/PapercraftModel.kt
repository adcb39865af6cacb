package com.selmelio.app.me

import android.graphics.Typeface
import com.selmelio.core.zine.PapercraftPdf
import java.io.File

/** The real writer: writes the PDF with the given typeface. */
internal fun realPaperWriter(typeface: Typeface) = PaperPdfWriter { prepared, names, out ->
    out.outputStream().use { PapercraftPdf.write(prepared.layout, prepared.geometry, names, typeface, it) }
}

/** Whether a print job counts: queued, started or completed. */
internal fun printJobCounts(queued: Boolean, started: Boolean, completed: Boolean): Boolean =
    queued || started || completed
