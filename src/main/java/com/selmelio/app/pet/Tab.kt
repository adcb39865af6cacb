/*
 * Each tab holds the string resource id for its label, and values() returns the tabs in declared
 * order, with Ears first.
 */
package com.selmelio.app.pet

import androidx.annotation.StringRes
import com.selmelio.app.R

/** The pet maker's editing tabs. */
internal enum class Tab(@StringRes val label: Int) {
    Ears(R.string.make_tab_ears),
    Colour(R.string.make_tab_colour),
    Extras(R.string.make_tab_extras),
    Voice(R.string.make_tab_voice),
}
