/*
 * Builds SVG-style path strings for ellipses, rectangles, stars and a heart, formatting every
 * coordinate through n so it has two decimals and no exponent. dot and shine wrap shapes into
 * GameArtLayer values with a fill or a stroke.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object ArtPaths {
  /** Round to 2 decimals, written without an exponent */
  fun n(v: Number): String = BigDecimal(v.toDouble()).setScale(2, RoundingMode.HALF_EVEN).toPlainString()

  /**
   * Two half-ellipse arcs go from the left point to the right and back, because an SVG arc whose
   * endpoints coincide draws nothing.
   */
  fun ell(cx0: Number, cy0: Number, rx0: Number, ry0: Number): String {
    val cx = cx0.toDouble(); val cy = cy0.toDouble(); val rx = rx0.toDouble(); val ry = ry0.toDouble()
    return "M${n(cx - rx)} ${n(cy)} A${n(rx)} ${n(ry)} 0 1 0 ${n(cx + rx)} ${n(cy)} A${n(rx)} ${n(ry)} 0 1 0 ${n(cx - rx)} ${n(cy)} Z"
  }
  fun rect(x0: Number, y0: Number, w0: Number, h0: Number, r0: Number = 0): String {
    val x = x0.toDouble(); val y = y0.toDouble(); val w = w0.toDouble(); val h = h0.toDouble(); val r = r0.toDouble()
    if (r == 0.0) return "M${n(x)} ${n(y)} H${n(x + w)} V${n(y + h)} H${n(x)} Z"
    // Straight edges are shortened by r at each end, and each corner is a quadratic curve whose
    // control point is the sharp corner.
    return "M${n(x + r)} ${n(y)} H${n(x + w - r)} Q${n(x + w)} ${n(y)} ${n(x + w)} ${n(y + r)} V${n(y + h - r)} Q${n(x + w)} ${n(y + h)} ${n(x + w - r)} ${n(y + h)} H${n(x + r)} Q${n(x)} ${n(y + h)} ${n(x)} ${n(y + h - r)} V${n(y + r)} Q${n(x)} ${n(y)} ${n(x + r)} ${n(y)} Z"
  }
  fun star4(cx0: Number, cy0: Number, s0: Number): String {
    val cx = cx0.toDouble(); val cy = cy0.toDouble(); val s = s0.toDouble()
    // Tips lie 8·s from the centre, and control points at (±s, ±s) pull the sides in tight; with
    // s=2 at (0,0) the tips are at ±16.
    return "M${n(cx)} ${n(cy - s * 8)} Q${n(cx + s)} ${n(cy - s)} ${n(cx + s * 8)} ${n(cy)} Q${n(cx + s)} ${n(cy + s)} ${n(cx)} ${n(cy + s * 8)} Q${n(cx - s)} ${n(cy + s)} ${n(cx - s * 8)} ${n(cy)} Q${n(cx - s)} ${n(cy - s)} ${n(cx)} ${n(cy - s * 8)} Z"
  }
  /** Five-point star: outer points at angles
   *  −90°, −18°, 54°, 126°, 198°, inner points (radius × [inner]) between them. */
  fun star5(cx0: Number, cy0: Number, r0: Number, inner: Double = 0.45): String {
    val cx = cx0.toDouble(); val cy = cy0.toDouble(); val r = r0.toDouble()
    val pts = (0 until 10).map { i ->
      val rr = if (i % 2 == 0) r else r * inner
      // i steps by 36°: even i use radius r for the tips, odd i use r·inner, so i=1 sits at −54°
      // and 0.45r.
      val a = -PI / 2 + i * PI / 5
      "${n(cx + rr * cos(a))} ${n(cy + rr * sin(a))}"
    }
    return "M" + pts.joinToString(" L") + " Z"
  }
  /** Heart path centred on (50,48), moved to (cx, cy) and scaled by s. */
  fun heart(cx0: Number, cy0: Number, s0: Number): String {
    val cx = cx0.toDouble(); val cy = cy0.toDouble(); val s = s0.toDouble()
    val p = "M50 84 C30 70 12 56 12 36 C12 22 22 12 34 12 C42 12 47 17 50 23 C53 17 58 12 66 12 C78 12 88 22 88 36 C88 56 70 70 50 84 Z"
    val out = StringBuilder()
    // numeric tokens are alternating x y
    var idx = 0; var num = ""
    // Even tokens are x, moved so 50 lands on cx, and odd tokens are y, with 48 on cy, then scaled
    // by s; with s=2 and cx=100, x 12 becomes 24.
    fun flush() { if (num.isNotEmpty()) { val parsed = num.toDoubleOrNull(); if (parsed != null) { val even = idx % 2 == 0; val v = if (even) cx + (parsed - 50) * s else cy + (parsed - 48) * s; out.append(n(v)).append(' '); idx++; num = "" } } }
    for (ch in p) {
      // A letter ends the current number and is copied, while a space only ends it.
      if (ch.isDigit() || ch == '.' || ch == '-') num += ch else { flush(); if (ch.isLetter()) out.append(ch) }
    }
    flush()
    return out.toString()
  }
  fun dot(x: Number, y: Number, r: Number, fill: Color = pal(0xFF2B1236), line: Double = 0.0) =
    GameArtLayer(GameArt.circle(x.toDouble(), y.toDouble(), r.toDouble()), fill = fill, stroke = line)
  fun shine(d: String) = GameArtLayer(d, strokeColor = pal(0xFFFFF4F8), stroke = 4.0)
}
