package com.selmelio.core.model

/**
 * The ink names available for doodles, in order. `ink` is at index 0.
 */
val DOODLE_INKS: List<String> = listOf(
    "ink", "bubblegum", "strawberryMilk", "butter",
    "melon", "cobalt", "tomato", "swamp",
)
