/*
 * One immutable snapshot that HatchFilmJob replaces whole; a non-null progress alone marks a
 * render as running.
 */
package com.selmelio.app.pet

import java.io.File

// State of one hatch film render: in progress, finished with a file, or failed.
data class FilmState(
    // null means not rendering.
    val progress: Float? = null,
    val failed: Boolean = false,
    val file: File? = null,
) {
    val rendering: Boolean get() = progress != null
}
