/*
 * Mixes two parents into a baby: their hue palettes blend evenly, blush and left ears come from
 * the first, right ears from the second.
 */
package com.selmelio.core.art

import com.selmelio.core.model.Ears
import com.selmelio.core.model.PetDesign

/** How a baby looks: body colors mixed from both parents, blush from the first, one ear style from each. */
data class BabyLook(
  val body: Rgb,
  val inner: Rgb,
  val belly: Rgb,
  val blush: Rgb,
  val leftEars: Ears,
  val rightEars: Ears,
) {
  companion object {
    fun mix(parentA: PetDesign?, parentB: PetDesign?): BabyLook {
      // A missing parent is replaced by the other, so one parent stands in for both, and with
      // neither the default design is used.
      val a = parentA ?: parentB ?: PetDesign()
      val b = parentB ?: parentA ?: PetDesign()
      val pa = huePalette(a.hue)
      val pb = huePalette(b.hue)
      return BabyLook(
        body = pa.body.mixed(pb.body, 0.5),
        inner = pa.inner.mixed(pb.inner, 0.5),
        belly = pa.belly.mixed(pb.belly, 0.5),
        blush = pa.blush,
        leftEars = a.ears,
        rightEars = b.ears,
      )
    }
  }
}
