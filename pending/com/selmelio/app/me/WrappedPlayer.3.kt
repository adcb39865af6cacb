/*
 * Spare copies: the card-step helpers of WrappedPlayer as first found. They repeat the local step
 * function inside WrappedPlayerContent and write the two state holders directly; nothing
 * calls them.
 */
package com.selmelio.app.me

import androidx.compose.runtime.MutableIntState
import com.selmelio.core.rules.RecapCard

/*
 * Backs a paged recap player. The current card index and the last step direction live in two
 * MutableIntState holders, read through small helpers and changed only by a clamped step. The
 * header lays out a close button, an optional centred period title and a share button that fades
 * in once the recap is ready and a share model exists.
 */

private fun wrappedPlayerContentDirection(state: MutableIntState): Int = state.intValue

private fun wrappedPlayerContentIndex(state: MutableIntState): Int = state.intValue

// Moves the current card by `direction`, clamped to the card list, and records the direction taken.
private fun wrappedPlayerContentStep(
    currentIndex: Int,
    contentCards: List<RecapCard>,
    currentDirection: MutableIntState,
    currentIndexState: MutableIntState,
    direction: Int
) {
    // The upper bound is raised to at least 0 so an empty list gives the range 0..0 instead of an
    // invalid one. With five cards, index 4 and direction +1, the sum 5 is clamped back to 4.
    val next = (currentIndex + direction).coerceIn(0, (contentCards.size - 1).coerceAtLeast(0))
    // A step blocked at either end, like the 4 to 4 case, changes neither state, so the stored
    // direction always reflects the last move that happened.
    if (next != currentIndex) {
        currentDirection.intValue = direction
        currentIndexState.intValue = next
    }
}

