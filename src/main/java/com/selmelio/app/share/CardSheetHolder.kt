/*
 * Keeps a sheet model plus buzz and finish state that outlive recomposition.
 */
package com.selmelio.app.share

/**
 * Holds a card sheet's model together with the bookkeeping that has to outlive recomposition.
 */
internal class CardSheetHolder(build: (((String) -> Unit)) -> CardSheetModel) {
    private var buzzed: Int = 0
    var finished = false
    /**
     * Read at each report rather than at build time, so reassigning it redirects the model's later
     * reports.
     */
    var count: (String) -> Unit = {}

    /** The model the card sheet is built from; it reports through whatever [count] is now. */
    val model = build { count(it) }

    /** True only when [renders] is past every count seen so far, so each new card buzzes once. */
    fun freshCard(renders: Int): Boolean {
        // For example, with buzzed at 1, renders 1 gives false, while renders 3 gives true and
        // sets buzzed to 3.
        if (renders <= buzzed) return false
        buzzed = renders
        return true
    }
}
