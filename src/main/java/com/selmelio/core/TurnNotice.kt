/*
 * Four notices with no payload that a TurnUi can carry in its notice field.
 */
package com.selmelio.core

sealed interface TurnNotice {
    data object Failed : TurnNotice

    data object Closed : TurnNotice

    data object NoKey : TurnNotice

    data object Locked : TurnNotice
}
