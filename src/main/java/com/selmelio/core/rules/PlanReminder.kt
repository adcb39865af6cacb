package com.selmelio.core.rules

import java.time.Instant

/**
 * A scheduled reminder: its id, when it fires, and its body text.
 */
data class PlanReminder(val id: String, val fire: Instant, val body: String)
