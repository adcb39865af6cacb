/*
 * Serializable profile with a required name, where a missing location decodes as null.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val name: String,
    val location: Place? = null,
)
