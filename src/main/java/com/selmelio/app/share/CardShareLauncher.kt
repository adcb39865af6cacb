/*
 * Declares the single call that passes one built card file onward.
 */
package com.selmelio.app.share

import java.io.File

/**
 * Hands a built card file out through the system share sheet.
 */
interface CardShareLauncher {
    fun open(file: File)
}
