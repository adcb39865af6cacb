/*
 * Serializable wrapper for an optional season, which decodes to null when absent.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SeasonResponse(
    val season: Season? = null,
)
