/*
 * Holds recap counts of rallies, best combo and hugs.
 */
package com.selmelio.core.rules

data class RecapRalliesAndHugs(val rallies: Int, val bestCombo: Int, val hugs: Int)
