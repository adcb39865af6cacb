/*
 * Validates a room layout, seals its UTF-8 JSON under the couple key with the room context and
 * couple id, and returns an sm1.-prefixed base64url token.
 */
package com.selmelio.core.crypto

import com.selmelio.core.api.ApiError
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.problems

object RoomSeal {
    /** Upper bound on a sealed room's length. */
    const val MAX_SEALED = 4096

    /** Seals a room layout; invalid or oversized rooms throw [ApiError]. */
    fun seal(layout: RoomLayout, key: CoupleKey, coupleId: String): String {
        if (layout.problems().isNotEmpty()) {
            throw ApiError(422, "invalid_input", "That room doesn’t fit together.")
        }
        val token = "sm1." + key.seal(layout.toJson().toByteArray(Charsets.UTF_8), SealContext.ROOM, coupleId).base64Url()
        // The limit counts the prefix too: 4092 base64url characters hold about 3069 sealed bytes.
        if (token.length > MAX_SEALED) {
            throw ApiError(422, "invalid_input", "That room is too big to save.")
        }
        return token
    }
}
