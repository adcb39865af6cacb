/*
 * Chooses what the home widget shows and which gesture to use when a bond doesn't allow the one
 * requested. Both are pure decisions made from ids, the saved list and the bond's gesture list.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Bond
import com.selmelio.core.model.BondRoute
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.gestures

/** Which pet the home-screen widget draws. */
object BondPick {
  /** What the home-screen widget shows. */
  sealed interface Widget {
    data object Partner : Widget
    data class Bestie(val id: String) : Widget
    data object PickAPet : Widget
  }

  /** The partner beats everything. The saved pick has to come off the saved list, or it isn't
   * a pick at all. */
  fun widget(bondId: String?, partnerId: String?, saved: List<String>): Widget = when {
    // Partner is checked first, so a partner bond never reaches the saved-list check.
    BondRoute.isPartner(bondId, partnerId) -> Widget.Partner
    // A null bondId, or one missing from saved, falls through to PickAPet.
    bondId != null && bondId in saved -> Widget.Bestie(bondId)
    else -> Widget.PickAPet
  }

  /** A gesture the bond allows in place of `kind`: `kind` itself, else its twin
   * (smooch and highfive), else the bond's first gesture, else `kind`. */
  fun standIn(kind: GestureKind, bond: Bond.Kind): GestureKind {
    if (kind in bond.gestures) return kind
    // For example, a SMOOCH on a bond that allows HIGHFIVE but not SMOOCH becomes HIGHFIVE.
    val twin = when (kind) {
      GestureKind.SMOOCH -> GestureKind.HIGHFIVE
      GestureKind.HIGHFIVE -> GestureKind.SMOOCH
      else -> kind
    }
    if (twin in bond.gestures) return twin
    // If the bond allows no gestures at all, the original kind comes back unchanged.
    return bond.gestures.firstOrNull() ?: kind
  }
}
