/*
 * Response body whose letters list is decoded and encoded by LetterListSerializer.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LettersResponse(
    @Serializable(with = LetterListSerializer::class) val letters: List<Letter>,
)
