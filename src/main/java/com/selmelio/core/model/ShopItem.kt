/*
 * Models one shop entry. Its serialized form is handled entirely by ShopItemSerializer, so these
 * constructor defaults apply only when items are built in code.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// One thing on a shelf. Outfits always carry a Gear piece; treats may leave
/// it empty.

@Serializable(with = ShopItemSerializer::class)
data class ShopItem(
    val id: String,
    val name: String,
    val kind: Kind,
    val price: Int,
    val gear: Gear?,
    val rare: Boolean = false,
    /// Limited-time availability window, if any.
    val limitedFrom: Instant? = null,
    val limitedUntil: Instant? = null,
    val glow: Double? = null,
) {
    @Serializable
    enum class Kind {
        /**
         * Kind values are encoded as the lowercase names outfit and treat.
         */
        @SerialName("outfit") OUTFIT,
        @SerialName("treat") TREAT,
    }
}
