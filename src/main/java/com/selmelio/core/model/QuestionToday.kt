/*
 * Serializable per-day record of a question id with mine and partner flags.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable data class QuestionToday(
    val day: String, val questionId: Int, val mine: Boolean, val partner: Boolean,
)
