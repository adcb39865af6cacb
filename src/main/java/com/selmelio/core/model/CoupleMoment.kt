/*
 * Holds one serializable moment whose type string decides how its display title is built: day
 * moments show their own title, together moments count the days apart, and any other type gets the
 * fallback title.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CoupleMoment(
    val type: String,
    val daysApart: Int? = null,
    val scene: String? = null,
    @SerialName("title") val dayTitle: String? = null,
    val emoji: String? = null,
    val count: Int? = null,
    val unit: String? = null,
) {
    val isTogether: Boolean get() = type == TOGETHER
    val isDay: Boolean get() = type == DAY

    val title: String get() = when {
        // A missing or empty day title falls back to FALLBACK_TITLE.
        isDay -> dayTitle?.takeIf { it.isNotEmpty() } ?: FALLBACK_TITLE
        isTogether -> {
            val days = daysApart ?: 0
            // For example, daysApart 1 gives "together again after 1 day 💞", while null, 0 or
            // negative drops the count.
            if (days > 0) "together again after $days ${if (days == 1) "day" else "days"} 💞"
            else "together again 💞"
        }
        else -> FALLBACK_TITLE
    }

    companion object {
        const val TOGETHER = "together"
        const val DAY = "day"
        const val FALLBACK_TITLE = "a little moment"
    }
}
