/*
 * Serializable pair of a session string and its user, both required.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val session: String,
    val user: User,
)
