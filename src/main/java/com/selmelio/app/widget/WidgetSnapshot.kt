package com.selmelio.app.widget

import com.selmelio.core.model.Bond
import com.selmelio.core.model.Branch
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearSerializer
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PartnerStatus
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.PetState
import com.selmelio.core.model.Stage
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Everything the widget renders, serialized as one blob.
 * [pet] is null when there is no couple or no pet of mine; [coupleId] is
 * set only alongside [pet].
 *
 * [besties] holds one [BondPet] per bond. [toString] shows only the
 * besties count, not their contents.
 */
@Serializable
data class WidgetSnapshot(
    val pet: Pet?,
    /** The couple's pet that I made, if any. */
    val made: Pet? = null,
    val coupleId: String? = null,
    val besties: List<BondPet> = emptyList(),
    val bestiesListedAtMillis: Long? = null,
) {
    /**
     * Pets print through Pet.toString, which shows only phase and mood, so coupleId, names and
     * besties' contents never reach logs.
     */
    override fun toString(): String = "WidgetSnapshot(pet=$pet, made=$made, besties=${besties.size})"

    @Serializable
    data class BondPet(
        val bondId: String,
        val kind: Bond.Kind,
        /** My pet in the bonded couple. */
        val pet: Pet,
        /** The bonded couple's pet that I made, if any. */
        val made: Pet?,
    ) {
        /**
         * bondId is left out of the printed form as well.
         */
        override fun toString(): String = "BondPet(kind=$kind, pet=$pet, made=$made)"

        companion object {
            /** Null when either pet is locked. */
            fun of(kind: Bond.Kind, opened: CoupleState, bondId: String = opened.id): BondPet? {
                // A locked pet of mine drops the whole bond, so it never reaches the besties list.
                if (opened.myPet.isLocked) return null
                val made = madeOf(opened)
                // When neither pet has my maker id, made is null and a BondPet is still returned
                // with made null; only a locked made pet returns null here.
                if (made?.isLocked == true) return null
                // The made pet gets a null makerStatus, while my pet takes the partner's status.
                return BondPet(
                    bondId = bondId,
                    kind = kind,
                    pet = pet(opened.myPet, opened.partner.status),
                    made = made?.let { pet(it, null) },
                )
            }
        }
    }

    @Serializable
    data class Pet(
        val petName: String,
        val hue: Hue,
        val ears: Ears,
        @Serializable(with = GearSerializer::class) val gear: Gear,
        @Serializable(with = GearSerializer::class) val outfit: Gear,
        val branch: Branch?,
        val stage: Stage,
        val phase: PetPhase,
        val glow: Double,
        val glowAtMillis: Long,
        val decayPerDay: Double,
        val mood: Mood,
        val makerStatus: PartnerStatus?,
    ) {
        /** Rebuilds a [PetState] from this snapshot, with placeholder ids. */
        fun petState(): PetState = PetState(
            id = "widget",
            livesWithId = "maker",
            makerId = "me",
            keeperId = "me",
            design = PetDesign(name = petName, hue = hue, ears = ears, gear = gear),
            outfit = outfit,
            phase = phase,
            glow = glow,
            glowAt = Instant.ofEpochMilli(glowAtMillis),
            decayPerDay = decayPerDay,
            mood = mood,
            stage = stage,
            branch = branch,
        )

        override fun toString(): String = "Pet(phase=$phase, mood=$mood)"
    }

    companion object {
        /** The couple's pet whose maker is me. */
        private fun madeOf(couple: CoupleState): PetState? =
            listOf(couple.theirPet, couple.myPet).firstOrNull { it.makerId == couple.me.id }

        /** Projects a [PetState] into a widget [Pet]. */
        private fun pet(p: PetState, makerStatus: PartnerStatus?) =
            Pet(
                p.design.name, p.design.hue, p.design.ears, p.design.gear, p.outfit, p.branch,
                p.stage, p.phase, p.glow, p.glowAt.toEpochMilli(), p.decayPerDay, p.mood, makerStatus,
            )

        fun from(
            couple: CoupleState?,
            besties: List<BondPet> = emptyList(),
            bestiesListedAtMillis: Long? = null,
        ): WidgetSnapshot {
            // Without a couple or a pet of mine only the besties are carried.
            val myPet = couple?.myPet
            // This early return leaves made and coupleId null, so coupleId is set only when pet
            // is.
            if (couple == null || myPet == null) {
                return WidgetSnapshot(pet = null, besties = besties, bestiesListedAtMillis = bestiesListedAtMillis)
            }
            // Unlike BondPet.of, this path does no isLocked check, so a locked pet of mine is
            // still projected.
            return WidgetSnapshot(
                pet = pet(myPet, couple.partner.status),
                made = madeOf(couple)?.let { pet(it, null) },
                coupleId = couple.id,
                besties = besties,
                bestiesListedAtMillis = bestiesListedAtMillis,
            )
        }
    }

    /**
     * Rebuilds [besties] in [targets] order: each target is taken from [fresh],
     * else from the current list, and skipped when it is in [gone]. Unless
     * [listed], current besties that neither [targets] nor [gone] mention are
     * kept after them.
     */
    fun withBesties(
        targets: List<String>,
        fresh: Map<String, BondPet>,
        gone: Set<String>,
        listed: Boolean,
    ): WidgetSnapshot {
        // If two besties share a bondId, associateBy keeps the later one.
        val current = besties.associateBy { it.bondId }
        val next = buildList {
            targets.forEach { tag ->
                when {
                    // gone is checked first, so a tag that is in both gone and fresh is dropped.
                    tag in gone -> Unit
                    // A fresh entry replaces the current one for the same tag, and a tag found in
                    // neither map is skipped.
                    fresh[tag] != null -> add(fresh[tag]!!)
                    tag in current -> add(current[tag]!!)
                }
            }
            // Example: besties [a,b,c], targets [b,d], fresh {d}, gone {c}, listed false gives [b
            // from current, d from fresh, a]; with listed true it gives [b,d]. A tag repeated in
            // targets is added twice.
            if (!listed) addAll(besties.filter { it.bondId !in targets && it.bondId !in gone })
        }
        // Only besties changes; pet, made, coupleId and bestiesListedAtMillis are kept as they
        // are.
        return copy(besties = next)
    }

}
