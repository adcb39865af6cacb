package com.selmelio.app.home

import com.selmelio.core.rules.DayKeepsake
import kotlinx.serialization.Serializable

/** One couple's stored keepsake state. */
@Serializable
data class KeepsakeFile(
    val coupleId: String,
    val pending: DayKeepsake.Pending? = null,
    val sealed: String? = null,
    val queuedDay: String? = null,
) {
    /** Shows only whether a pending keepsake exists, not its contents. */
    override fun toString(): String =
        "KeepsakeFile(coupleId=" + coupleId + ", pending=" + (pending != null) + ")"
}
