package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * What one day banked: sprinkles and points.
 */
@Serializable
data class DailyTally(val sprinkles: Int, val points: Int)
