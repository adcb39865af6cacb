/*
 * Holds recap counts of days shown up and longest run.
 */
package com.selmelio.core.rules

data class RecapShowingUp(val days: Int, val longestRun: Int)
