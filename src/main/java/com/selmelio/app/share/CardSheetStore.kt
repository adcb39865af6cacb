/*
 * Keeps card sheets in a map scoped to a ViewModel and disposes each model when that ViewModel is
 * cleared.
 */
package com.selmelio.app.share

import androidx.lifecycle.ViewModel

/** Keeps the open card sheets, keyed, for as long as the ViewModel lives. */
internal class CardSheetStore : ViewModel() {
    /**
     * Callers add and remove entries. A holder overwritten under the same key leaves the map, so
     * onCleared never disposes it.
     */
    val open = mutableMapOf<String, CardSheetHolder>()

    /** Disposes every open sheet's model. */
    override fun onCleared() { for (h in open.values) h.model.dispose() }
}
