/*
 * Serializable record with string id, kind and text, an integer glow and a done flag.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable data class Wish(
    val id: String,
    val kind: String,
    val text: String,
    val glow: Int,
    val done: Boolean,
) {
}
