/*
 * tracks which paired companion is the practice one across pairing updates, and raises a one-time
 * farewell when a different companion replaces it outside practice. next() is fed each pairing
 * change. While byePending is set the farewell shows, and dismissed() clears it afterwards. Record
 * is kotlinx-serializable, so the state can be stored between updates.
 */
package com.selmelio.core.rules

import com.selmelio.core.art.PetLook
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import kotlinx.serialization.Serializable

/**
 * the practice-invite farewell: tracks the practice companion and raises a
 * farewell signal once it has left.
 */
object PracticeFarewell {
    /** the frozen art time used under reduce-motion. */
    const val STILL_TIME: Double = 0.6

    /** the farewell companion's look — a happy tangerine bear with a bow, waving. */
    val bao: PetLook = PetLook(
        hue = Hue.TANGERINE, ears = Ears.BEAR, mood = Mood.HAPPY, gear = Gear.BOW,
        fx = GestureKind.WAVE,
    )

    /**
     * the next record given who's presently paired + whether it's the live practice mode.
     * byePending is set only when a coupleId other than the remembered one is paired outside practice.
     */
    fun next(record: Record, couple: Pair<String, Boolean>?): Record {
        // unpairing clears the remembered id without setting byePending, so no farewell follows a
        // plain unpair.
        if (couple == null) return record.copy(practiceCoupleId = null)   // unpaired: forget the practice companion
        val (coupleId, isPractice) = couple
        val prev = record.practiceCoupleId
        return when {
            // byePending is carried over unchanged, so a pending farewell survives re-entering
            // practice.
            isPractice -> record.copy(practiceCoupleId = coupleId)        // track the practice companion
            // e.g. practice "a" gives {a, false}; then non-practice "b" gives {null, true}; then
            // "b" again leaves it unchanged, since prev is now null.
            prev != null && prev != coupleId -> record.copy(practiceCoupleId = null, byePending = true) // the practice one left
            else -> record                                                // a real companion: leave the record untouched
        }
    }

    /** the farewell has been shown — clear byePending, keeping practiceCoupleId. */
    fun dismissed(record: Record): Record = record.copy(byePending = false)

    /** the art clock while the farewell shows: frozen at [STILL_TIME] under reduce-motion, else [now]. */
    fun artTime(now: Double, reduceMotion: Boolean): Double = if (reduceMotion) STILL_TIME else now

    /**
     * the defaults form a fresh record, with no practice partner and no farewell pending.
     */
    @Serializable
    data class Record(
        /** the practice partner's coupleId. */
        val practiceCoupleId: String? = null,
        /** set when the practice companion leaves; cleared by [dismissed]. */
        val byePending: Boolean = false,
    )
}
