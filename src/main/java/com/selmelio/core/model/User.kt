/*
 * Serializable user record; decoding needs only id and timeZone, other fields default when absent.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val name: String = "",
    val timeZone: String,
    val city: String? = null,
    val publicKey: String? = null,
    val profile: String? = null,
    val location: Place? = null,
)
