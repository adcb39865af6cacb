package com.selmelio.core.model

import kotlinx.serialization.Serializable

/** A pack question; [text] maps locale tags to its text. */
@Serializable
data class QuestionPackItem(
    val id: Int,
    val category: String,
    val text: Map<String, String>,
)
