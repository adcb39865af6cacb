/*
 * Holds a serializable idea text with its emoji, plus the text length limit callers can check
 * against.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * An idea for something to do together.
 */
@Serializable
data class PlanIdea(
    val text: String,
    val emoji: String,
) {
    companion object {
        /** Maximum length of [PlanIdea.text]. */
        const val TEXT_LIMIT = 80
    }
}
