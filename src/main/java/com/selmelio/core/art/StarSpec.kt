/*
 * Internal immutable value of four Doubles, compared field by field.
 */
package com.selmelio.core.art

internal data class StarSpec(
  val x: Double,
  val y: Double,
  val r: Double,
  val w: Double,
)
