/*
 * Binds every argument of wrappedContentStep ahead of time, so the caller supplies only the step
 * direction.
 */
package com.selmelio.app.me

import androidx.compose.runtime.MutableIntState
import com.selmelio.core.rules.RecapCard

/**
 * The card step function bound to the current index, the cards and the
 * direction and index state; invoked with the step direction.
 */
private class WrappedContentStep(
    private val index: Int,
    private val cards: List<RecapCard>,
    private val direction: MutableIntState,
    private val rawIndex: MutableIntState,
) : (Int) -> Unit {
    /**
     * index is a value fixed at construction, not re-read from rawIndex at call time.
     */
    override fun invoke(dir: Int) {
        wrappedContentStep(index, cards, direction, rawIndex, dir)
    }
}
