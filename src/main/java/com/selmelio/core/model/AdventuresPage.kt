package com.selmelio.core.model

import kotlinx.serialization.Serializable

/** A page of adventures. */
@Serializable
data class AdventuresPage(val adventures: List<Adventure>)
