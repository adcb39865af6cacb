/*
 * Path steps as sealed value types; every variant except Close carries an end point x, y.
 */
package com.selmelio.core.art

sealed interface Seg {
  data class Move(val x: Double, val y: Double) : Seg
  data class Line(val x: Double, val y: Double) : Seg
  data class Quad(val cx: Double, val cy: Double, val x: Double, val y: Double) : Seg
  data class Cubic(
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
    val x: Double,
    val y: Double,
  ) : Seg

  /**
   * Holds no coordinates, so one shared instance serves every use.
   */
  data object Close : Seg
}
