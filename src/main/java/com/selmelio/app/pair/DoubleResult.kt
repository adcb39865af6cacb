/*
 * Linked may carry a url and a double date; Notice holds why not.
 */
package com.selmelio.app.pair

import com.selmelio.core.model.DoubleDate

/** Outcome of linking a double date: linked, or a notice why not. */
sealed interface DoubleResult {
    class Linked(
        val url: String? = null,
        val double: DoubleDate? = null,
    ) : DoubleResult {
        /**
         * Prints only the double date's id, or null, never the url.
         */
        override fun toString() = "Linked(double=${double?.id})"
    }
    data class Notice(val notice: DoubleNotice) : DoubleResult
}
