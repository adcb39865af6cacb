/*
 * Predicts, on the device, the couple state that local taps will produce. The list overload folds
 * the pending gestures in order. Each step runs the single-gesture overload on the state the
 * previous step returned. That state carries the combo source (the head of `recent`), the daily
 * tally, the wishes and the pet's glow, so running the gestures in another order can give
 * different numbers.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Combo
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DailyTally
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Moment
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.Wish
import com.selmelio.core.model.swiftRounded
import java.time.Instant
import kotlin.math.min

// ── Optimistic game rules — Rules+Prediction ──────────────
//
// Predicts locally what a tap does to the couple state
// (combo, daily cap, sprinkles, wishes, their pet's glow,
// mood and counts, level, recent gestures) so the device can
// show it before the round-trip completes.

/**
 * The optimistic state for the pending gestures, applied in
 * order, each on the state the previous one produced.
 */
fun Rules.predict(pending: List<PendingGesture>, couple: CoupleState): CoupleState =
    pending.fold(couple) { state, gesture -> predict(gesture, state) }

/**
 * The optimistic state after one pending gesture. Nothing is
 * predicted until the partner's pet has hatched.
 */
fun Rules.predict(gesture: PendingGesture, couple: CoupleState): CoupleState {
    val now = gesture.createdAt
    // Until their pet has hatched, the state comes back unchanged: no points, sprinkles, combo or
    // optimistic event are recorded.
    if (couple.theirPet.phase != PetPhase.HATCHED) return couple

    // Combo: answering the partner's latest gesture within
    // 10 seconds advances the streak.
    val latest = couple.recent.firstOrNull()
    // Only the partner's gesture counts, not one of mine. For example, a partner gesture with
    // combo 2 made 7.5 s earlier gives combo 3. My own latest gesture, or a partner gesture made
    // 10.5 s earlier, resets the combo to 1.
    val combo = if (latest != null && latest.fromId == couple.partner.id
        && secondsBetween(latest.createdAt, now) <= 10.0
    ) latest.combo + 1 else 1

    // Points scaled by the combo curve, clamped to what is left
    // of the daily cap of 60; a grant earns one sprinkle, up to
    // 8 a day.
    val earning = swiftRounded(gesture.kind.points * comboMultiplier(combo))
    // A gesture with a photo fulfils wishes of kind "photo" instead of its own kind. The pet's
    // count below still uses the gesture kind.
    val required = if (gesture.photo != null) "photo" else gesture.kind.raw
    val daily = couple.daily ?: DailyTally(0, 0)
    // For example, with 55 points already today and an earning of 8, the grant is 5. With 60 or
    // more points the grant is 0, and `maxOf` stops it going negative.
    val grant = maxOf(0, minOf(earning.toInt(), 60 - daily.points))
    var sprinkleGain = 0
    var sprinkles = daily.sprinkles
    // The daily sprinkle needs a positive grant. The 5-sprinkle wish rewards below go only into
    // `sprinkleGain`, so the daily count of 8 does not limit them.
    if (grant > 0 && sprinkles < 8) { sprinkles += 1; sprinkleGain += 1 }
    val points = daily.points + grant

    // Every open wish whose kind matches is fulfilled: its glow
    // goes to their pet and it pays 5 sprinkles.
    var wishGlow = 0.0
    val walked = ArrayList<Wish>(couple.wishes.size)
    for (w in couple.wishes) {
        if (!w.done && w.kind == required) {
            wishGlow += w.glow.toDouble()
            sprinkleGain += 5
            walked += w.copy(done = true)
        } else walked += w
    }
    // Their pet earns on top of its live-projected glow, capped at 100.
    val current = projectedGlow(couple.theirPet, now)
    // For example, with current 90, grant 6 and wish glow 10, the glow is capped at 100. The
    // event's `glowEarned` is then 10, the capped gain, not 16.
    val glow = min(100.0, current + grant + wishGlow)
    val raw = gesture.kind.raw
    val theirPet = couple.theirPet.copy(
        glow = glow,
        glowAt = now,
        mood = mood(glow),
        counts = couple.theirPet.counts + (raw to ((couple.theirPet.counts[raw] ?: 0) + 1)),
    )
    val optimistic = GestureEvent(
        id = gesture.id.toString().uppercase(),
        fromId = couple.me.id,
        moment = Moment.Gesture(gesture.kind),
        petId = couple.theirPet.id,
        text = gesture.text,
        spot = gesture.spot,
        createdAt = now,
        glowDelta = glow - current,
        combo = combo,
    )
    return couple.copy(
        theirPet = theirPet,
        sprinkles = couple.sprinkles + sprinkleGain,
        level = couple.level.adding(grant),
        wishes = walked,
        // The combo window stays open for 10 seconds after this tap.
        combo = Combo(combo, now.plusSeconds(10)),
        daily = DailyTally(sprinkles, points),
        recent = listOf(optimistic) + couple.recent,
    )
}

/**
 * The nanosecond difference may be negative. From 1.9 s to 3.1 s this gives 2 + (-0.8) = 1.2
 * seconds.
 */
private fun secondsBetween(from: Instant, to: Instant): Double =
    (to.epochSecond - from.epochSecond) + (to.nano - from.nano) / 1E9
