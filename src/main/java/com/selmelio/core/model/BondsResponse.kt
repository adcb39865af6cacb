/*
 * Holds the bonds list, which is decoded through BondListSerializer rather than the default list
 * serializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class BondsResponse(
    @Serializable(with = BondListSerializer::class) val bonds: List<Bond>,
)
