/*
 * Wraps the identity list, which IdentityListSerializer encodes in place of the default list
 * serializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class IdentitiesResponse(
    @Serializable(with = IdentityListSerializer::class)
    val identities: List<Identity>,
)
