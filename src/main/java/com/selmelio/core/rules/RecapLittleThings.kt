/*
 * Groups three recap counts: reveals, letters and reunions.
 */
package com.selmelio.core.rules

data class RecapLittleThings(
    val reveals: Int,
    val letters: Int,
    val reunions: Int,
)
