package com.selmelio.core.model

import java.time.Instant

import kotlinx.serialization.Serializable

/** Wire format for a catalogue entry. */
@Serializable
internal class ShopItemWire(
    public val id: String,
    public val name: String,
    public val kind: ShopItem.Kind,
    public val price: Int,
    public val gear: String? = null,
    public val rare: Boolean = false,
    @Serializable(with = EpochSecondsSerializer::class)
    public val limitedFrom: Instant? = null,
    @Serializable(with = EpochSecondsSerializer::class)
    public val limitedUntil: Instant? = null,
    public val glow: Double? = null,
)
