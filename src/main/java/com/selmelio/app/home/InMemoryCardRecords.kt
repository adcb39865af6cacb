/*
 * Stores one record per user-and-pet and per user-and-couple in two maps keyed by the joined ids,
 * handing back a default record when none was saved.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.GlowUp
import com.selmelio.core.rules.StreakCard

/**
 * Keeps the card records (`GlowUp.Record` per user and pet, `StreakCard.Record` per
 * user and couple) in memory only.
 */
class InMemoryCardRecords : CardRecords {
  /**
   * Keyed as "userId:petId", so user u1 with pet p2 maps to "u1:p2".
   */
  private val glow = mutableMapOf<String, GlowUp.Record>()
  private val streak = mutableMapOf<String, StreakCard.Record>()

  /**
   * A missing key yields a new default Record without storing it, so nothing is kept until a save.
   */
  @Synchronized
  override fun glowUp(userId: String, petId: String): GlowUp.Record =
    glow["$userId:$petId"] ?: GlowUp.Record()

  @Synchronized
  override fun saveGlowUp(userId: String, petId: String, record: GlowUp.Record) {
    glow["$userId:$petId"] = record
  }

  @Synchronized
  override fun streak(userId: String, coupleId: String): StreakCard.Record =
    streak["$userId:$coupleId"] ?: StreakCard.Record()

  @Synchronized
  override fun saveStreak(userId: String, coupleId: String, record: StreakCard.Record) {
    streak["$userId:$coupleId"] = record
  }

  @Synchronized
  override fun clear() {
    glow.clear()
    streak.clear()
  }
}
