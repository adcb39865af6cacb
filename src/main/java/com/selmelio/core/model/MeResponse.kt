/*
 * Current user with an optional couple and invite, each null when absent from the JSON.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: User,
    val couple: CoupleState? = null,
    val invite: Invite? = null,
)
