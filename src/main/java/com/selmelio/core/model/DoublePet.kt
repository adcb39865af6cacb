/*
 * Serializable pet record whose mood defaults to null, so input may omit it.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DoublePet(
    val id: String,
    val mood: Mood? = null,
)
