/*
 * Converts ShopItem to and from ShopItemWire by copying fields across. On the way in, the raw gear
 * is resolved with Gear.of; on the way out, rawValue is written. Decoding rejects any gear-less
 * item unless it is a treat whose id Treats recognizes, and fails with SerializationException.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/// Goes through ShopItemWire so the raw gear value can be resolved and
/// checked by hand.
object ShopItemSerializer : KSerializer<ShopItem> {
    /**
     * Reusing the wire descriptor keeps the serialized shape identical to ShopItemWire's.
     */
    override val descriptor: SerialDescriptor = ShopItemWire.serializer().descriptor

    override fun deserialize(decoder: Decoder): ShopItem {
        val wire = decoder.decodeSerializableValue(ShopItemWire.serializer())
        val g: Gear? = if (wire.gear != null) {
            // A gear value that Gear.of cannot resolve rejects the whole item instead of dropping
            // just the gear.
            Gear.of(wire.gear) ?: throw SerializationException("unknown gear ${wire.gear}")
        } else {
            // An outfit without gear fails here, before the treat id check runs.
            if (wire.kind != ShopItem.Kind.TREAT) {
                throw SerializationException("outfit without gear")
            }
            // A treat without gear must still be a known treat.
            if (!Treats.isKnown(wire.id)) {
                throw SerializationException("unknown treat ${wire.id}")
            }
            null
        }
        return ShopItem(
            id = wire.id,
            name = wire.name,
            kind = wire.kind,
            price = wire.price,
            gear = g,
            rare = wire.rare,
            limitedFrom = wire.limitedFrom,
            limitedUntil = wire.limitedUntil,
            glow = wire.glow,
        )
    }

    /**
     * Encoding writes missing gear as null and skips every check that decoding applies.
     */
    override fun serialize(encoder: Encoder, value: ShopItem) {
        encoder.encodeSerializableValue(
            ShopItemWire.serializer(),
            ShopItemWire(
                id = value.id,
                name = value.name,
                kind = value.kind,
                price = value.price,
                gear = value.gear?.rawValue,
                rare = value.rare,
                limitedFrom = value.limitedFrom,
                limitedUntil = value.limitedUntil,
                glow = value.glow,
            ),
        )
    }
}
