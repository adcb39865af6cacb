/*
 * Declares a single-method callback that receives every file of a written set together.
 */
package com.selmelio.app.share

import java.io.File

/**
 * Hands a whole card set out at once.
 */
fun interface CardSetLauncher {
    fun open(files: List<File>)
}
