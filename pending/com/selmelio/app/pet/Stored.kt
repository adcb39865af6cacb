/*
 * Serializable snapshot of a saved pet design with its user id, voice clip keys and squeak
 * counters.
 */
package com.selmelio.app.pet

import com.selmelio.core.model.PetDesign
import kotlinx.serialization.Serializable

@Serializable
private class Stored(
    val design: PetDesign,
    val wrapped: Boolean,
    val userId: String,
    /** Voice clip keys kept with this design. Defaulted, so stored data without it still decodes. */
    val voiceKeys: List<String?> = emptyList(),
    val counted: Boolean = false,
    val squeakCount: Int = 0,
)
