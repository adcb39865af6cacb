/*
 * Turns the widget's stored pick and the latest snapshot into the bond a poke button fires at,
 * with its pet, or returns null. BondPick.widget chooses between the partner, one bestie, or no
 * pick, based on the couple id and the besties' bond ids. The chosen pet must then be hatched.
 */
package com.selmelio.app.widget

import com.selmelio.core.model.Bond
import com.selmelio.core.model.PetPhase
import com.selmelio.core.rules.BondPick

/**
 * The bond a poke button fires at, and the pet shown for it.
 * [bondId] is null for the partner bond.
 */
data class PokeTarget(
    val bondId: String?,
    val kind: Bond.Kind,
    val made: WidgetSnapshot.Pet,
) {
    companion object {
        /** Resolves the widget's pick against the snapshot; null when nothing is picked or the pet hasn't hatched. */
        fun of(snapshot: WidgetSnapshot?, pick: String?): PokeTarget? {
            if (snapshot == null) return null
            val widget = BondPick.widget(pick, snapshot.coupleId, snapshot.besties.map { it.bondId })
            val (bondId, kind, made) = when (widget) {
                BondPick.Widget.PickAPet -> return null
                BondPick.Widget.Partner -> Triple(null, Bond.Kind.PARTNER, snapshot.made)
                is BondPick.Widget.Bestie -> {
                    val bestie = snapshot.besties.first { it.bondId == widget.id }
                    Triple(bestie.bondId, bestie.kind, bestie.made)
                }
            }
            // A missing pet, or one in any phase other than HATCHED, gives null, the same as
            // PickAPet.
            val hatched = made?.takeIf { it.phase == PetPhase.HATCHED } ?: return null
            return PokeTarget(bondId, kind, hatched)
        }
    }
}
