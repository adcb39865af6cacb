/*
 * Stand-in for ML Kit's Google code scanner (com.google.mlkit.vision.codescanner, from
 * play-services-code-scanner, which needs a camera and Play services). There is no camera
 * here: the "code in front of the camera" is the text in the system property
 * `selmelio.standin.qr`, which a test or the start command sets. With nothing in front of it the
 * scan fails, as when the user closes the scanner.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

/** Opens the scanner UI and reads one code. */
class GmsBarcodeScanner internal constructor() {
    /** Reads the code in front of the camera; the task fails when there is none. */
    fun startScan(): Task<Barcode> {
        val text = System.getProperty(IN_FRONT)
        return if (text != null) Task(Barcode(text), null)
        else Task(null, IllegalStateException("no code in front of the scanner"))
    }

    internal companion object {
        /** System property holding the text of the code in front of the camera. */
        const val IN_FRONT = "selmelio.standin.qr"
    }
}

/** Entry point of the code scanner. */
object GmsBarcodeScanning {
    /** A scanner bound to [context]. */
    @JvmStatic
    fun getClient(context: Context): GmsBarcodeScanner = GmsBarcodeScanner()
}
