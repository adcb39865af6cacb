/*
 * Builds the immutable state the Poke widget draws from a snapshot. The pet card is always filled
 * in, and the poke button appears only when a PokeTarget resolves for the bond.
 */
package com.selmelio.app.widget

import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.model.Gear
import java.time.Instant

internal data class PokeWidgetState(
    val card: WidgetState,
    /**
     * Non-null when signed in and a poke target exists for the bond. It
     * carries the pet's name; the label itself is rendered at draw time
     * (see [PokeText]).
     */
    val poke: PokeButton?,
    /** Whether the poke has been sent; picks the button's label and art. */
    val sent: Boolean = false,
) {
    companion object {
        fun from(
            snapshot: WidgetSnapshot?,
            now: Instant,
            signedIn: Boolean = true,
            bondId: String? = null,
            hasArt: (Gear) -> Boolean = { gear -> GearArtLibrary.art(gear) != null },
        ): PokeWidgetState {
            // Signed-out users never get a target, so poke is null and the widget shows the card
            // alone.
            val target = if (signedIn) PokeTarget.of(snapshot, bondId) else null
            return PokeWidgetState(
                card = WidgetState.from(snapshot, now, signedIn, hasArt, bondId = bondId),
                poke = target?.let { PokeButton(madeName = it.made.petName) },
                sent = false,
            )
        }
    }
}
