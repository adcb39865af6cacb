package com.selmelio.app.me

import java.io.File

/** Hands a sheet to the print service. */
fun interface PaperPrinter {
    /** Returns whether the print job could be started. */
    fun print(file: File, letter: Boolean, onFinished: (accepted: Boolean) -> Unit): Boolean
}
