/*
 * Turns couple state and the two card records into the offer Home shows. sight and decide take the
 * same inputs: sight returns a new pair of records, and decide returns at most one offer, so both
 * can run on one snapshot of couple and now.
 */
package com.selmelio.app.home

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.PetPhase
import com.selmelio.core.rules.GlowUp
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.StreakCard
import com.selmelio.core.rules.displayMood

import java.time.Instant

/**
 * The decision of which share card to surface, and the sight that feeds it.
 *
 * [sight] folds what is seen now into the records, and [decide] reads them.
 * Nothing here touches storage; the caller owns the saves.
 */
object CardOffers {

    /**
     * What is seen now, folded into the records: advances the glow-up record
     * when my pet has hatched, and updates the streak record. The caller
     * decides what, if anything, to write back.
     */
    fun sight(
        couple: CoupleState,
        now: Instant,
        glow: GlowUp.Record,
        streak: StreakCard.Record,
    ): Pair<GlowUp.Record, StreakCard.Record> {
        val myPet = couple.myPet
        // Only a hatched pet advances the glow-up record; any other phase returns the passed
        // record unchanged.
        val sightedGlow = if (myPet.phase == PetPhase.HATCHED) {
            GlowUp.record(GlowUp.mood(myPet, now), now, glow)
        } else {
            glow
        }
        // The streak record is updated from the couple's streak whatever my pet's phase.
        val sightedStreak = StreakCard.observe(couple.streak, streak)
        return sightedGlow to sightedStreak
    }

    /** The one offer to show now: gremlin first, then glow-up, then streak; null if none. */
    fun decide(
        couple: CoupleState,
        now: Instant,
        glow: GlowUp.Record,
        streak: StreakCard.Record,
    ): CardOffer? {
        val myPet = couple.myPet
        // The gremlin check uses this displayed mood, which also takes the partner's status, while
        // the glow-up check uses GlowUp.mood of my pet alone.
        val displayed = displayMood(myPet, now, couple.partner.status)
        return when {
            // when takes the first true branch, so a gremlin report hides any glow-up or streak
            // offer this time.
            ShareCard.offersGremlinReport(displayed) -> CardOffer.Gremlin
            // Glow-up needs the same hatched phase as sight; otherwise the streak offer is tried,
            // and a null from StreakCard.offer gives no offer.
            myPet.phase == PetPhase.HATCHED &&
                GlowUp.offersGlowUp(GlowUp.mood(myPet, now), now, glow) -> CardOffer.GlowUp
            else -> StreakCard.offer(couple.streak.days, streak)?.let(CardOffer::Streak)
        }
    }
}
