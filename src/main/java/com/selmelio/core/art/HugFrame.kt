package com.selmelio.core.art

/** Everything for one frame of a hug: the two figures and where they stand. */
internal class HugFrame(
    val xLeft: Double,
    val xRight: Double,
    val left: HugFigure,
    val right: HugFigure,
    val bond: Double,
    val progress: Double,
    val hearts: Double,
)
