@file:JvmName("DaySceneStoreKt")

package com.selmelio.app.home

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.rules.Countdown
import com.selmelio.core.rules.DayScene
import com.selmelio.core.rules.PlanSchedule
import java.time.Instant
import java.time.ZoneId

/** The de-dup stamp: the day key followed by the scene's raw values joined with "+". */
fun dayStamp(s: DayScene, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()) =
    PlanSchedule.dayKey(now, zone) + s.scenes.joinToString("+") { it.raw }

/** Picks the home day scene from the countdowns and the "together" moments of
 *  the couple's recent and live events; null without a couple. */
fun homeDayScene(
    couple: CoupleState?,
    countdowns: List<Countdown>,
    live: List<GestureEvent> = emptyList(),
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
) = couple?.let { c ->
    DayScene.pick(
        countdowns,
        (c.recent + live).mapNotNull { ev ->
            ev.coupleMoment?.takeIf { it.isTogether }?.let { it to ev.createdAt }
        },
        now,
        zone,
    )
}
