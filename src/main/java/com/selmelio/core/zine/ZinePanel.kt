package com.selmelio.core.zine

/** Position of a single panel inside the printed sheet. */
data class ZinePanel(
    val pageIndex: Int,
    val frame: PaperRect,
    val rotation: Double,
)
