/*
 * Holds a revision string with gear art and display names keyed by gear id; it is decoded only
 * through GearCatalogSerializer, which enforces the two ceilings below.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * The editable slice of the gear catalog with its own `rev`: [GearArt] plus
 * display names, keyed by gear id.
 */
@Serializable(with = GearCatalogSerializer::class)
data class GearCatalog(
    val rev: String,
    val arts: Map<String, GearArt>,
    /** Display names by gear id. */
    val names: Map<String, String> = emptyMap(),
) {
    companion object {
        /** Decode-time ceilings. */
        const val MAX_ITEMS = 500
        const val MAX_NAME_LENGTH = 40
    }
}
