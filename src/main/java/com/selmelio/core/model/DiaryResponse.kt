package com.selmelio.core.model

import kotlinx.serialization.Serializable

/** Serializable wrapper around a list of diary entries. */
@Serializable
data class DiaryResponse(val pages: List<DiaryEntry>)
