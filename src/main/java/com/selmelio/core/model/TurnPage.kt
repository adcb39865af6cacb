/*
 * Serializable page pairing a `today` string with a list of turn days.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TurnPage(
    val today: String,
    val turns: List<TurnDay>,
) {
    companion object {
        const val PAGE_SIZE = 30
    }
}
