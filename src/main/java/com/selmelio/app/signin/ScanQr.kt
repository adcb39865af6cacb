/*
 * Reads one QR code with the Google code scanner (no camera permission needed): the code's text
 * goes to onResult, and a closed or failed scan to onCancel.
 */
package com.selmelio.app.signin

import android.content.Context
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/** Scans one QR code and reports its text, or that no code was read. */
fun scanQr(context: Context, onResult: (String) -> Unit, onCancel: () -> Unit) {
    GmsBarcodeScanning.getClient(context).startScan().addOnCompleteListener { task ->
        // A code without text counts as no code.
        val raw = if (task.isSuccessful) task.result?.rawValue else null
        if (raw != null) onResult(raw) else onCancel()
    }
}
