/*
 * One touch on the thumb pad in stage coordinates, both axes from 0 to 1.
 */
package com.selmelio.app.visit

/** A point on the pad: [x] across, [y] down, each from 0 to 1. */
data class Point(val x: Double, val y: Double)
