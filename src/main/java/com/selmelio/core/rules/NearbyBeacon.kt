/*
 * Turns a couple key and couple id into a rotating uppercase UUID string. window buckets a time
 * into 15-minute slots, and id feeds the window number into the HKDF info. accepted lists the ids
 * of recent windows so a receiver can match a beacon from either partner.
 */
package com.selmelio.core.rules

import com.google.crypto.tink.subtle.Hkdf
import com.selmelio.core.crypto.CoupleKey
import java.nio.ByteBuffer
import java.time.Instant
import java.util.UUID

/**
 * Derives per-window beacon identifiers from a couple key and couple id.
 *
 * Both partners feed this the same key and couple id, so each arrives at the same id per time
 * window of [WINDOW_SECONDS]. The last [ACCEPTED_WINDOWS] windows (the current one included) are
 * accepted when recognising a beacon.
 */
object NearbyBeacon {

    const val WINDOW_SECONDS = 15 * 60L
    const val ACCEPTED_WINDOWS = 7

    /**
     * floorDiv keeps instants before the epoch in negative windows rather than rounding toward
     * zero. For example, epochSecond 1800 gives window 2.
     */
    internal fun window(at: Instant): Long = Math.floorDiv(at.epochSecond, WINDOW_SECONDS)

    internal fun id(key: CoupleKey, coupleId: String, window: Long): String {
        val info = "selmelio nearby v1".encodeToByteArray() + coupleId.encodeToByteArray() +
            ByteBuffer.allocate(8).putLong(window).array()
        val okm = Hkdf.computeHkdf("HMACSHA256", key.rawRepresentation, ByteArray(0), info, 32)
        // Only the first 16 of the 32 derived bytes are read, as two big-endian longs that form
        // the UUID.
        val bb = ByteBuffer.wrap(okm, 0, 16)
        return UUID(bb.long, bb.long).toString().uppercase()
    }

    /** The beacon id for [at]. */
    fun id(key: CoupleKey, coupleId: String, at: Instant): String =
        id(key, coupleId, window(at))

    /** Accepted ids, current window first, skipping windows before the epoch. */
    fun accepted(key: CoupleKey, coupleId: String, at: Instant): List<String> {
        val now = window(at)
        // The filter drops offsets larger than the current window. At window 3 only offsets 0 to 3
        // remain, giving four ids.
        return (0 until ACCEPTED_WINDOWS).filter { now >= it }.map { id(key, coupleId, now - it) }
    }
}
