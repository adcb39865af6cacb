/*
 * Converts an Instant to and from epoch seconds, written as a whole number when there are no
 * nanoseconds and as a fractional double otherwise.
 */
package com.selmelio.core.model

import java.time.Instant

import kotlin.math.floor
import kotlin.math.roundToLong

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object EpochSecondsSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EpochSeconds", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Instant) {
        if (value.nano == 0) {
            encoder.encodeLong(value.epochSecond)
        } else {
            // For example, 10 seconds and 500,000,000 nanos encode as 10.5.
            encoder.encodeDouble(value.epochSecond + value.nano / 1_000_000_000.0)
        }
    }

    override fun deserialize(decoder: Decoder): Instant {
        val value = decoder.decodeDouble()
        // Flooring keeps negative values right: -1.25 gives whole -2 and nanos 750,000,000, which
        // is -1.25 again. Rounding can give 1,000,000,000 nanos, which ofEpochSecond carries into
        // the seconds.
        val whole = floor(value)
        val nanos = ((value - whole) * 1_000_000_000.0).roundToLong()
        return Instant.ofEpochSecond(whole.toLong(), nanos)
    }

}
