package com.selmelio.core.model

import kotlinx.serialization.Serializable

/** One entry of the adventures page. */
@Serializable
data class Adventure(val id: String, val day: String, val souvenir: Int, val place: Int, val seen: Boolean)
