/*
 * Wraps a list of DoubleDate values under a doubles key for kotlinx serialization.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DoublesResponse(
    val doubles: List<DoubleDate>,
)
