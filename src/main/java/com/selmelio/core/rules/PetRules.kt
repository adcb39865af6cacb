/*
 * Derives the pet's glow, shown mood and next mood drop from a stored glow, its anchor instant
 * glowAt and a daily decay rate, with Rules.mood and Rules.floor mapping glow to tiers.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Mood
import com.selmelio.core.model.PartnerStatus
import com.selmelio.core.model.PetState
import java.time.Instant
import kotlin.math.min
import kotlin.math.roundToLong

// ── The pet, computed ────────────────────────────────────────────────────────

/**
 * Projected glow at an instant. Linear decay from the anchor:
 * glow(t) = glow - decayPerDay x (t - anchor), clamped to 0..100.
 */
fun projectedGlow(pet: PetState, at: Instant = Instant.now()): Double {
    // Elapsed days with nanosecond precision; an instant before glowAt counts as zero, so the glow
    // never rises. E.g. 36 hours is 1.5 days, so glow 80 at decay 10 projects 65.
    val elapsed = maxOf(0.0, (at.epochSecond - pet.glowAt.epochSecond) +
        (at.nano - pet.glowAt.nano) / 1_000_000_000.0) / 86_400.0
    return min(100.0, maxOf(0.0, pet.glow - pet.decayPerDay * elapsed))
}

/**
 * The mood the app should show: the projected-glow mood, with one override — if
 * the pet is RADIANT or HAPPY but its maker is asleep, it shows SLEEPY instead.
 * Any other mood stays as it is.
 */
fun displayMood(pet: PetState, at: Instant = Instant.now(), makerStatus: PartnerStatus? = null): Mood {
    val mood = Rules.mood(projectedGlow(pet, at))
    if (makerStatus == PartnerStatus.ASLEEP && (mood == Mood.RADIANT || mood == Mood.HAPPY)) {
        return Mood.SLEEPY
    }
    return mood
}

/**
 * When the mood steps down a tier: the moment the projected glow falls just
 * below the current tier's floor. Null when there's no crossing (already
 * gremlin, or decay off).
 */
fun nextMoodChange(pet: PetState, after: Instant = Instant.now()): Instant? {
    // Zero or negative decay means the glow never falls, so there is no crossing.
    if (pet.decayPerDay <= 0) return null
    val now = projectedGlow(pet, after)
    val current = Rules.mood(now)
    if (current == Mood.GREMLIN) return null
    // Days until the glow sits 0.001 below the tier floor. E.g. glow 72, floor 70, decay 4 gives
    // 2.001 / 4 ≈ 0.5 days.
    val days = (now - Rules.floor(current) + 0.001) / pet.decayPerDay
    return after.plusNanos((days * 86_400.0 * 1_000_000_000).roundToLong())
}
