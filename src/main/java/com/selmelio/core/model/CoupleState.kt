/*
 * Holds the couple's shared game state as one serializable record, with several fields read
 * through custom serializers and newer fields defaulting to null or false so payloads without them
 * still decode. The egg properties reconcile the egg count with the optional tier list, so callers
 * always get exactly one tier per egg.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** The couple's shared game record. */
@Serializable
data class CoupleState(
    val id: String,
    @Serializable(with = EpochSecondsSerializer::class)
    val since: Instant,
    val me: User,
    val partner: Partner,
    val myPet: @Serializable(with = PetStateSerializer::class) PetState,
    val theirPet: @Serializable(with = PetStateSerializer::class) PetState,
    val streak: Streak,
    val level: Level,
    val sprinkles: Int,
    val wishes: List<Wish>,
    val combo: Combo? = null,
    val eggs: Int,
    @Serializable(with = GestureEventListSerializer::class)
    val recent: List<GestureEvent>,
    val daily: DailyTally? = null,
    @Serializable(with = VibesLenient::class)
    val vibes: Vibes? = null,
    val question: QuestionToday? = null,
    val plansRev: Int? = null,
    val lettersRev: Int? = null,
    val gearRev: String? = null,
    val asOf: Double? = null,
    @Serializable(with = EggTierListLenient::class)
    val eggTiers: List<EggTier>? = null,
    val practice: Boolean = false,
    val adventure: Adventure? = null,
    @Serializable(with = CoupleSeasonLenient::class)
    val season: CoupleSeason? = null,
    val packsRev: String? = null,
    val roomRev: Int? = null,
    val doublesRev: Int? = null,
    /** Count of minigame plays. */
    val games: Int? = null,
    @Serializable(with = BabyLenient::class)
    val baby: Baby? = null,
) {
    /**
     * One tier per waiting egg, in order; eggs without a sent tier count as PLAIN.
     */
    val eggTierList: List<EggTier>
        get() {
            // A null eggTiers becomes empty, so every egg then falls back to PLAIN.
            val tiers = eggTiers.orEmpty()
            // A negative count yields an empty list, and tiers beyond the count are dropped.
            // Example: eggs = 3 with sent tiers [a, b] gives [a, b, PLAIN], and eggs = 1 gives
            // [a].
            return List(maxOf(0, eggs)) { index -> tiers.getOrNull(index) ?: EggTier.PLAIN }
        }

    /** The first egg's tier, or PLAIN when there are no eggs. */
    val oldestEggTier: EggTier get() = eggTierList.firstOrNull() ?: EggTier.PLAIN
}
