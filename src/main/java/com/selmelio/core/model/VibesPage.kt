/*
 * Serializable wrapper holding one page as a list of VibeEntry values.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable data class VibesPage(val vibes: List<VibeEntry>) {
}
