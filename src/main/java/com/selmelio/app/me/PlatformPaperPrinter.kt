/*
 * Hands an existing PDF file to the system print framework unchanged, with paper size, orientation
 * and page count taken from a PrintSpec. printDocument builds a PrintDocumentAdapter whose layout
 * step declares the document, whose write step copies the file's bytes into the spooler's
 * descriptor, and whose finish step reports the job's state to the caller's callback. The adapter
 * reads the local printJob variable, which is assigned only once manager.print returns, so the
 * finish step sees whatever job that call produced.
 */
package com.selmelio.app.me

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Prints the supplied PDF as-is through the system print dialog. On the finished callback,
 * [onFinished] receives whether the job was accepted by the spooler (queued/started/completed)
 * — false for a cancelled or failed-to-spool job.
 */
internal class PlatformPaperPrinter(private val context: Context) : PaperPrinter {
    /**
     * Converts the boolean paper choice into a PrintSpec with every other field at its default.
     */
    override fun print(file: File, letter: Boolean, onFinished: (Boolean) -> Unit): Boolean =
        printDocument(file, PrintSpec(letter = letter), onFinished)

    fun printDocument(file: File, spec: PrintSpec, onFinished: (Boolean) -> Unit): Boolean {
        // If the print service cannot be obtained as a PrintManager, nothing is started,
        // onFinished is never called, and the result is false.
        val manager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            ?: return false
        var printJob: PrintJob? = null
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback.onLayoutCancelled()
                    return
                }
                // The page count is declared from spec.pageCount rather than read from the PDF,
                // and true marks the layout as changed on every pass.
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder(spec.documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(spec.pageCount)
                        .build(),
                    true,
                )
            }

            // The pages argument is ignored: the whole file is always copied, and ALL_PAGES is
            // reported as written.
            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback,
            ) {
                try {
                    file.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            input.copyTo(output)
                        }
                    }
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (failure: Exception) {
                    // Any exception from opening or copying is passed on as a write failure, with
                    // a message that may be null.
                    callback.onWriteFailed(failure.message)
                }
            }

            override fun onFinish() {
                // Only queued/started/completed counts as the print actually
                // happening; anything else is a cancel or a failure, reported as such.
                val accepted = printJob?.let {
                    // If printJob is still unset when this runs, the let is skipped and the result
                    // falls back to false.
                    printJobCounts(it.isQueued, it.isStarted, it.isCompleted)
                } ?: false
                onFinished(accepted)
            }
        }
        // For example, letter = true with landscape = true gives NA_LETTER turned to landscape,
        // while the defaults give ISO_A4 in portrait.
        val mediaSize = if (spec.letter) {
            PrintAttributes.MediaSize.NA_LETTER
        } else {
            PrintAttributes.MediaSize.ISO_A4
        }
        val attributes = PrintAttributes.Builder()
            .setMediaSize(
                if (spec.landscape) {
                    mediaSize.asLandscape()
                } else {
                    mediaSize.asPortrait()
                },
            )
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        printJob = manager.print(spec.jobName, adapter, attributes)
        // True means only that the job was handed to the print framework; whether it actually
        // printed arrives later through onFinished.
        return true
    }
}
