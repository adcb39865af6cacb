package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** Serialized pet state: identity, design, gear, progress, talk and memories. */
@Serializable
internal class PetStateWire(
    val id: String, val makerId: String, val keeperId: String,
    val livesWithId: String,
    @Serializable(PetDesignSerializer::class) val design: PetDesign? = null,
    val sealedDesign: String? = null,
    @Serializable(LockedFlag::class) val isLocked: Boolean = false,
    @Serializable(GearSerializer::class) val outfit: Gear,
    val phase: PetPhase, val glow: Double,
    @Serializable(EpochSecondsSerializer::class) val glowAt: Instant,
    val decayPerDay: Double, val mood: Mood, val stage: Stage,
    val branch: Branch? = null,
    @Serializable(EpochSecondsSerializer::class) val bornAt: Instant? = null,
    @Serializable(EpochSecondsSerializer::class) val radiantSince: Instant? = null,
    val counts: Map<String, Int> = emptyMap(),
    val sealedTalk: String? = null,
    @Serializable(PetTalkOrNull::class) val talk: PetTalk? = null,
    @Serializable(LockedFlag::class) val isTalkLocked: Boolean = false,
    val sealedMemories: String? = null,
    val memoriesRev: Int = 0,
    // Optional; absent on the wire = null.
    @Serializable(FinishOrNull::class) val finish: Finish? = null,
)
