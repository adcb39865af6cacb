/*
 * Holds one point on the paper, in paper points, as the end of a fold guide or a cut line.
 */
package com.selmelio.core.zine

/** A plain point in paper points, kept free of Android types. */
data class PaperPoint(val x: Double, val y: Double)
