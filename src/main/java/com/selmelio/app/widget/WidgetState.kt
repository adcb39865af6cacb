/*
 * Turns the stored snapshot into one of five drawable states by checking, in order, the session,
 * then the snapshot, then which pet is pinned, then whether that pet has hatched. Only `from`
 * builds states. Every look it returns has already passed through `reconciled`, which swaps
 * dropped gear that has no art for `Gear.NONE`. The cuddle look is built only on the partner path
 * and only while the record reports cuddling.
 */
package com.selmelio.app.widget

import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetPhase
import com.selmelio.core.rules.BondPick
import com.selmelio.core.rules.SideBySideCuddle
import com.selmelio.core.rules.displayMood
import com.selmelio.core.rules.projectedGlow

import java.time.Instant

import kotlin.math.roundToInt

/**
 * What the widget should draw. Pure data, no Android types.
 */
sealed interface WidgetState {

    /** No session on this device. */
    data object SignedOut : WidgetState

    /** Signed in but no snapshot exists yet. */
    data object Loading : WidgetState

    /** Signed in but no pet has been chosen for this widget yet. */
    data object PickAPet : WidgetState

    /** No hatched pet to show (still an egg, or none at all), so only its colour is drawn. */
    data class NotHatched(val hue: Hue) : WidgetState

    /**
     * The rendered pet.
     *
     * [glow] is the projected glow, rounded. [look] has its gear already reconciled against
     * the art check.
     *
     * [cuddle], when non-null, is the look of the pet the user made, drawn cuddling next to
     * the partner's pet. It carries its own [look][com.selmelio.core.art.PetLook].
     */
    data class Pet(
        val name: String,
        val mood: Mood,
        val glow: Int,
        val look: PetLook,
        val cuddle: PetLook? = null,
    ) : WidgetState

    /**
     * Holds the single factory and the gear helper that every look passes through before it is
     * returned.
     */
    companion object {
        /**
         * Build the widget state from the stored snapshot. [hasArt] defaults to "gear has art in
         * [GearArtLibrary]".
         *
         * The pet drawn is NOT necessarily [WidgetSnapshot.pet]: [bondId] selects which pet is
         * pinned to this widget (see [BondPick]).
         *
         * The cuddle composite is only built for the partner's pet, against
         * [WidgetSnapshot.made], and only while [record] says the couple is cuddling.
         */
        fun from(
            snapshot: WidgetSnapshot?,
            now: Instant,
            signedIn: Boolean = true,
            hasArt: (Gear) -> Boolean = { GearArtLibrary.art(it) != null },
            record: SideBySideCuddle.Record? = null,
            bondId: String? = null,
        ): WidgetState {
            // The session is checked before the snapshot, so a signed-out device shows the sign-in
            // prompt even if an old snapshot is still stored.
            if (!signedIn) return SignedOut
            if (snapshot == null) return Loading

            // The choice depends on the pinned bond id, the couple id and the besties' bond ids,
            // and it decides which pet is drawn.
            val widget = BondPick.widget(bondId, snapshot.coupleId, snapshot.besties.map { it.bondId })

            // No pet chosen yet: say so (see PickAPet). A bestie is resolved by its bond id.
            val bestie = when (widget) {
                // This `return` leaves `from`, so `bestie` only ever holds a bestie or null.
                BondPick.Widget.PickAPet -> return PickAPet
                is BondPick.Widget.Bestie -> snapshot.besties.first { it.bondId == widget.id }
                // A null bestie picks `snapshot.pet` below, and it is also what allows the cuddle.
                BondPick.Widget.Partner -> null
            }

            val pet = if (bestie != null) bestie.pet else snapshot.pet

            // A missing pet and an unhatched one both end here.
            if (pet == null || pet.phase != PetPhase.HATCHED) {
                // An egg keeps its own hue, and a missing pet falls back to `PINK`.
                return NotHatched(pet?.hue ?: Hue.PINK)
            }

            val petState = pet.petState()
            // This one mood feeds both the look and the `Pet` state, so the drawing and the
            // caption always agree.
            val mood = displayMood(petState, now, pet.makerStatus)
            // Reconciling after `look` means the art check sees the gear the look actually ended
            // up with.
            val look = petState.look(mood).reconciled(hasArt)
            val name = pet.petName

            // Only the partner's own pet ever cuddles, never a bestie.
            val cuddle = if (
                bestie == null &&
                snapshot.made != null &&
                snapshot.coupleId != null &&
                record?.cuddling(snapshot.coupleId, now) == true
            ) {
                val madeState = snapshot.made.petState()
                // The made pet is drawn even if it has not hatched, and then its mood is fixed at
                // `HAPPY` instead of being computed.
                val madeMood = if (snapshot.made.phase == PetPhase.HATCHED) {
                    displayMood(madeState, now, snapshot.made.makerStatus)
                } else {
                    Mood.HAPPY
                }
                // The made pet's gear follows the same art rule.
                madeState.look(madeMood).reconciled(hasArt)
            } else {
                null
            }

            // `glow` rounds the projected value with `roundToInt`, so 72.4 gives 72 and 72.5 gives
            // 73.
            return Pet(
                name = name,
                mood = mood,
                glow = projectedGlow(petState, now).roundToInt(),
                look = look,
                cuddle = cuddle,
            )
        }

        // Dropped gear without art is replaced by no gear, so the palette shows instead.
        private fun PetLook.reconciled(hasArt: (Gear) -> Boolean) =
            if (gear.isDropped() && !hasArt(gear)) copy(gear = Gear.NONE) else this
    }
}
