/*
 * Abstracts writing a prepared papercraft sheet and its names to a PDF file.
 */
package com.selmelio.app.me

import java.io.File

/** Writes a prepared papercraft sheet as a PDF to [out]. */
internal fun interface PaperPdfWriter {
    fun write(prepared: PaperPrepared, names: List<String>, out: File)
}
