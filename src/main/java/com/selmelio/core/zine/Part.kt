package com.selmelio.core.zine

/** One polygon region, as a list of points. */
class Part(
    val points: List<Pair<Double, Double>>,
    /** The vertex radius of this region. */
    val radius: Double,
    /** `false` for a region that is not filled. */
    val filled: Boolean,
)
