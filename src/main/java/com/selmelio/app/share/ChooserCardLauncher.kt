/*
 * Shares a single card file by wrapping it in a one-element list for ChooserSetLauncher, which
 * then takes its SEND branch.
 */
package com.selmelio.app.share

import android.content.Context
import java.io.File

/** Shares one card through the same chooser path as a set of cards. */
class ChooserCardLauncher(
    private val context: Context,
    private val mime: String = "image/png",
) : CardShareLauncher {
    /**
     * Builds a fresh ChooserSetLauncher on each call with this launcher's context and mime, so no
     * state carries between shares.
     */
    override fun open(file: File) {
        ChooserSetLauncher(context, mime).open(listOf(file))
    }
}
