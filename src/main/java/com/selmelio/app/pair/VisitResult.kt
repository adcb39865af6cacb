/*
 * Three possible outcomes of a visit, and only a successful one carries a DoubleDate.
 */
package com.selmelio.app.pair

import com.selmelio.core.model.DoubleDate

/** Outcome of a visit. */
sealed interface VisitResult {
    data class Visited(val double: DoubleDate) : VisitResult

    data object Failed : VisitResult

    data object TooSoon : VisitResult
}
