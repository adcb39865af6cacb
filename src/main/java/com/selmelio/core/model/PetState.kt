/*
 * Holds a pet's full immutable record and derives from it what the pet sounds like and what it is
 * seen wearing. The voice getter picks between the personality's voice and the design's voice. The
 * squeak method builds on it, trying a gesture recording first and falling back to a random voice
 * clip. The worn-gear getter layers outfit, branch gear and design gear in a fixed precedence.
 * Reading and writing go through PetStateSerializer rather than a generated serializer.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * Everything about a pet. Immutable.
 *
 * @property id the pet's identity.
 * @property makerId who made the pet.
 * @property keeperId who owns it.
 * @property livesWithId who keeps it now.
 * @property design the public face. Known by default; when [isDesignKnown] is
 *   false it is not written out on serialization.
 * @property sealedDesign sealed form of the design, if any.
 * @property outfit the worn outfit; distinct from any branch-earned `signatureGear`.
 * @property phase the current game phase.
 */
@Serializable(with = PetStateSerializer::class)
data class PetState(
    val id: String,
    val makerId: String,
    val keeperId: String,
    val livesWithId: String,
    val design: PetDesign = PetDesign(),
    val sealedDesign: String? = null,
    val outfit: Gear,
    val phase: PetPhase,
    val glow: Double,
    val glowAt: Instant,
    val decayPerDay: Double,
    val mood: Mood,
    val stage: Stage,
    val branch: Branch? = null,
    val bornAt: Instant? = null,
    val radiantSince: Instant? = null,
    val counts: Map<String, Int> = emptyMap(),
    val isDesignKnown: Boolean = true,
    val isLocked: Boolean = false,
    val sealedTalk: String? = null,
    val talk: PetTalk? = null,
    val isTalkLocked: Boolean = false,
    val sealedMemories: String? = null,
    val memoriesRev: Int = 0,
    val finish: Finish? = null,
) {
    /**
     * The voice clips the pet plays, from its personality when set and non-empty,
     * else its design.
     */
    val voiceClips: List<String>
        get() = talk?.voice?.takeIf { it.isNotEmpty() } ?: design.voice

    /**
     * The clip to squeak when the keeper plays [kind]: the recording for that
     * gesture if there is one and the talk is not locked, else a random voice
     * clip, or null when there are none.
     */
    fun squeakFor(kind: String, random: Random): String? {
        // A gesture recording is used only when GestureKind.fromRaw recognises the kind and the
        // talk is not locked; for example, a locked talk ignores even a matching gesture entry.
        val reaction = if (GestureKind.fromRaw(kind) != null && !isTalkLocked) {
            // The lookup key is the raw kind string, so it must match the map key exactly.
            talk?.gestures?.get(kind)
        } else {
            null
        }
        // With no reaction, a clip is drawn from voiceClips; if talk.voice is empty, design.voice
        // is used, and an empty list gives null.
        return reaction ?: voiceClips.randomOrNull(random)
    }

    /** What the pet is standing in right now: a worn outfit wins over the earned look. */
    val wornGear: Gear
        get() = when {
            // Gear.NONE marks no outfit, so any other outfit overrides everything else.
            outfit != Gear.NONE -> outfit
            // With no outfit, a branch's signature gear wins over the design's gear; a null branch
            // or null signature gear falls through to the design.
            branch?.signatureGear != null -> branch.signatureGear
            else -> design.gear
        }

    /** Sparklefloofs have wings. */
    val hasWings: Boolean
        get() = stage == Stage.SPARKLEFLOOF

    companion object
}
