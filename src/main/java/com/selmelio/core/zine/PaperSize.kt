/*
 * Holds the width and height of a sheet or panel in paper points, kept free of Android types.
 */
package com.selmelio.core.zine

/** A plain size in paper points: a whole sheet, a zine panel or a papercraft page. */
data class PaperSize(val width: Double, val height: Double)
