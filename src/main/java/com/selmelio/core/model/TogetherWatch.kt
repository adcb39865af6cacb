/*
 * Serializable record of whether the pair were apart and since when, with the distance threshold
 * for apartness.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TogetherWatch(
    // when you were last apart, null when unset
    val apartSince: String? = null,
    val wasApart: Boolean = false,
) {
    companion object {
        // the two count as apart when they are further apart than this
        const val APART_KM = 50.0
    }
}
