/*
 * Carries a letter's text and optional photo and voice keys, plus a declared text limit.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LetterContent(
    val text: String,
    val photoKey: String? = null,
    val voiceKey: String? = null
) {
    companion object {
        const val TEXT_LIMIT = 1000
    }
}
