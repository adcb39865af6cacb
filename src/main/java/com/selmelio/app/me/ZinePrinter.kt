/*
 * Interface for printing a file with a PrintSpec and passing an ok flag to onFinished.
 */
package com.selmelio.app.me

import java.io.File

interface ZinePrinter {
    fun print(
        file: File,
        spec: PrintSpec,
        onFinished: (ok: Boolean) -> Unit,
    ): Boolean
}
