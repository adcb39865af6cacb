/*
 * Turn-screen state in which every field has a default, so TurnUi() is the empty, idle state with
 * revealTick at zero.
 */
package com.selmelio.core

import com.selmelio.core.model.TurnDay

data class TurnUi(
    val today: TurnDay? = null,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val unavailable: Boolean = false,
    val busy: Boolean = false,
    val revealTick: Int = 0,
    val notice: TurnNotice? = null,
)
