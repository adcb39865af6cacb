/*
 * Serializable page of questions by day, with SIZE fixed at 30.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class QuestionPage(
    val today: String,
    val questions: List<QuestionDay>,
) {
    companion object {
        const val SIZE = 30
    }
}
