package com.selmelio.app.home

import com.selmelio.app.pair.BondResult

/** The bond tool's actions, injected as suspend closures. */
data class BondToolActions(
    val makeCode: suspend () -> BondResult<Pair<String, String>>,
    val accept: suspend (String) -> BondResult<*>,
    val setMuted: suspend (bondId: String, muted: Boolean) -> BondResult<Unit>,
    val leave: suspend (bondId: String) -> BondResult<Unit>,
)
