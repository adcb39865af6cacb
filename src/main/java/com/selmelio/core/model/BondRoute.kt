package com.selmelio.core.model

/**
 * Routing by bond id: an absent bond id means the partnership.
 */
object BondRoute {
    // true when the bond id is absent or equals the partner bond id
    fun isPartner(bondId: String?, partnerId: String?): Boolean = bondId == null || bondId == partnerId
}
