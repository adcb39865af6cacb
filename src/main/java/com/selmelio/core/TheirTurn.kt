/*
 * Four states for the partner's turn; only Open carries a TurnEntry, and the rest are singletons.
 */
package com.selmelio.core

import com.selmelio.core.model.TurnEntry

sealed interface TheirTurn {
    class Open(val entry: TurnEntry) : TheirTurn

    data object Withheld : TheirTurn

    data object Locked : TheirTurn

    data object NotYet : TheirTurn
}
