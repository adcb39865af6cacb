/*
 * Serializable snapshot of a couple's streak days, level and pets.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * Serialized nested inside the couple field of DoubleDate.
 */
@Serializable
data class DoubleCouple(
    val streakDays: Int,
    val level: Int,
    val pets: List<DoublePet>,
)
