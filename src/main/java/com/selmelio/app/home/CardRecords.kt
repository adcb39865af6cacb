/*
 * Declares the store Home reads card records from and writes sighted records back to, keyed by
 * user plus pet id or couple id.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.GlowUp
import com.selmelio.core.rules.StreakCard

/**
 * The small persisted records the share cards need: the glow-up record per
 * pet and the streak-card record per couple.
 */
interface CardRecords {

    /** The glow-up record for [petId] under [userId]. */
    fun glowUp(userId: String, petId: String): GlowUp.Record

    /**
     * Pairs with glowUp under the same userId and petId keys.
     */
    fun saveGlowUp(userId: String, petId: String, record: GlowUp.Record)

    /** The streak-card record for [coupleId] under [userId]. */
    fun streak(userId: String, coupleId: String): StreakCard.Record

    /**
     * Pairs with streak under the same userId and coupleId keys.
     */
    fun saveStreak(userId: String, coupleId: String, record: StreakCard.Record)

    /** Drops every record. */
    fun clear()
}
