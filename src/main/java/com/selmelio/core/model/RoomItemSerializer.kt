/*
 * Maps RoomItem to and from the RoomItemWire shape and shares its descriptor, so the wire form is
 * what gets encoded.
 */
package com.selmelio.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Goes through [RoomItemWire], whose width is optional.
 */
internal object RoomItemSerializer : KSerializer<RoomItem> {
    override val descriptor: SerialDescriptor = RoomItemWire.serializer().descriptor

    /**
     * Encoding always writes the width, so decoding the result gives back the same item.
     */
    override fun serialize(encoder: Encoder, value: RoomItem) =
        encoder.encodeSerializableValue(
            RoomItemWire.serializer(),
            RoomItemWire(value.id, value.kind, value.price, value.rare, value.width, value.on),
        )

    /**
     * Example: a wire floor with no w decodes to width 6, and a furniture piece with no w decodes
     * to width 1.
     */
    override fun deserialize(decoder: Decoder): RoomItem {
        val wire = decoder.decodeSerializableValue(RoomItemWire.serializer())
        // A missing width means one column for furniture, a full row otherwise.
        val width = wire.w ?: if (wire.kind == RoomKind.FURNITURE) 1 else RoomCatalog.COLUMNS
        return RoomItem(wire.id, wire.kind, wire.price, wire.rare, width, wire.on)
    }
}
