/*
 * Decides which stickers make up a pack for a pair of pets. stickers builds one owner's list from
 * a base look and hatch phase. set joins both owners' lists and adds two duo stickers once both
 * pets have hatched. fileName derives the PNG name from a pet name. Every PetLook variant comes
 * from look, which keeps the base's hue, ears, gear and wings and replaces mood, effect and flip.
 */
package com.selmelio.core.art

import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetPhase

object StickerSet {
    val MOODS = listOf(Mood.RADIANT, Mood.HAPPY, Mood.SLEEPY, Mood.MEH, Mood.SCRUFFY, Mood.GREMLIN)
    val POSES = listOf(GestureKind.SMOOCH, GestureKind.FLOWERS, GestureKind.PAT,
                    GestureKind.BALLOON, GestureKind.MORNING, GestureKind.NIGHT)

    private fun look(base: PetLook, mood: Mood, fx: GestureKind? = null, flipped: Boolean = false) =
        PetLook(base.hue, base.ears, mood, base.gear, base.wings, fx, flipped)

    /** One pet's set: 6 moods + 6 poses, or a single egg sticker before it hatches.
     *  `owner` prefixes the ids so both pets' sets can ship in one pack. */
    fun stickers(base: PetLook, phase: PetPhase, owner: String): List<Sticker> {
        if (phase != PetPhase.HATCHED)
            return listOf(Sticker("$owner-egg", Sticker.Art.Egg(base.hue)))
        // Ids read like "mine-mood-happy". Every pose uses the HAPPY mood with the gesture as its
        // effect, giving 12 stickers per hatched pet.
        val moods = MOODS.map { Sticker("$owner-mood-${it.name.lowercase()}", Sticker.Art.Pet(look(base, it))) }
        val poses = POSES.map { Sticker("$owner-pose-${it.raw}",
            Sticker.Art.Pet(look(base, Mood.HAPPY, fx = it))) }
        return moods + poses
    }

    /** Both pets' sets plus the duo stickers once both have hatched; in the side-by-side
     *  one the right pet is flipped. */
    fun set(mine: PetLook, minePhase: PetPhase, theirs: PetLook, theirsPhase: PetPhase): List<Sticker> {
        val list = stickers(mine, minePhase, "mine") + stickers(theirs, theirsPhase, "theirs")
        val stickers = list.toMutableList()
        // With both pets hatched, the pack holds 12 + 12 + 2 = 26 stickers. Otherwise there are no
        // duo stickers, so one egg plus a hatched set gives 13.
        if (minePhase == PetPhase.HATCHED && theirsPhase == PetPhase.HATCHED) {
            // In both duo stickers, theirs is on the left and mine is on the right.
            val leftLook = look(theirs, Mood.HAPPY)
            val rightLook = look(mine, Mood.HAPPY)
            stickers.add(Sticker("duo-hug", Sticker.Art.Hug(leftLook, rightLook)))
            stickers.add(Sticker("duo-side", Sticker.Art.Side(leftLook, look(mine, Mood.HAPPY, flipped = true))))
        }
        return stickers
    }

    /** PNG file name for a pet's name, with path separators replaced; "selmelio.png"
     *  when the name is blank. */
    fun fileName(petName: String): String {
        // Example: " Mo/Ji: " becomes "Mo-Ji-.png".
        val name = petName.trim().replace('/', '-').replace(':', '-')
        return if (name.isEmpty()) "selmelio.png" else "$name.png"
    }
}
