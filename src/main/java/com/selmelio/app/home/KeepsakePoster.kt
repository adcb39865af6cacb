/*
 * Runs one day-keepsake pass for a partner couple: it builds a per-couple file store that seals
 * moments, then hands the day scene and the known day-moment times to DayKeepsake.Runner with a
 * post step that calls postKeepsake. Every effect is guarded by the same current closure, which
 * compares the epoch and the instance generation against the values captured at the start. The
 * store, the post step and the final schedule-or-cancel all consult it, so a pass overtaken by
 * reset() or an epoch change leaves no trace.
 */
package com.selmelio.app.home

import com.selmelio.core.api.Api
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleMoment
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.rules.Countdown
import com.selmelio.core.rules.DayKeepsake
import com.selmelio.core.rules.PlanSchedule
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The day keepsake for one couple. It builds the day's scene, lets [DayKeepsake.Runner] post a pending moment through the couple's [FileKeepsakeStore],
 * then schedules the remaining pending keepsake or cancels the pending waves.
 *
 * The WORK is [DayKeepsake]'s. The PLATFORM is injected: the couple key, the file directory, the trust check, the epoch, the delay, the server apply,
 * the schedule/cancel and the feature count. [KeepsakePoster] is the glue.
 */
class KeepsakePoster(
    private val api: Api,
    private val dir: File,
    private val sealKey: () -> CoupleKey?,
    private val isPartnerCouple: (coupleId: String) -> Boolean,
    private val epoch: () -> Int,
    private val applyServer: (CoupleState) -> Unit,
    private val countFeature: (String) -> Unit,
    private val schedule: (Instant) -> Unit,
    private val cancel: () -> Unit,
    private val now: () -> Instant = { Instant.now() },
    private val delay: () -> Long,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * The session generation. `reset()` BUMPS this counter before it clears anything, so a pass that was already running reads a different generation
     * and APPLIES NOTHING — neither the server view nor the feature count.
     */
    @Volatile
    private var generation = 0

    /** Run the day keepsake for this couple. */
    suspend fun check(
        couple: CoupleState,
        countdowns: List<Countdown>,
        live: List<GestureEvent>,
    ) {
        // Practice couples and couples that fail the partner check return before any store, scene
        // or schedule is touched, so neither schedule nor cancel runs for them.
        if (couple.practice || !isPartnerCouple(couple.id)) return
        // Both values are read once here, and current compares the live values against these
        // snapshots, so any change after this point turns every later guard false.
        val startEpoch = epoch()
        val gen = this.generation
        val coupleId = couple.id
        // Whether this pass still belongs to the current session.
        val current = { epoch() == startEpoch && this.generation == gen }
        val now = now()
        val zone = zone()
        val store = FileKeepsakeStore(
            dir,
            coupleId,
            { moment ->
                runCatching {
                    // Sealing errors and a missing key both give null instead of throwing out of
                    // the pass.
                    sealKey()?.sealJson(moment, CoupleMoment.serializer(), SealContext.MOMENT, coupleId)
                }.getOrNull()
            },
            current,
        )
        val scene = homeDayScene(couple, countdowns, live, now, zone)
        // Creation times of the day moments the server already knows of or that are live.
        val dayMoments = (couple.recent + live)
            .filter { it.coupleMoment?.isDay == true }
            .map { it.createdAt }
        val runner = DayKeepsake.Runner(
            store,
            KeepsakeLock.lock,
            this.now,
            delay,
            zone,
        ) { _ ->
            val result = postKeepsake(api, store.sealed, io)
            if (result.outcome == DayKeepsake.Outcome.POSTED && current()) {
                // Only the current session takes the server's view and counts the feature.
                result.couple?.let(applyServer)
                countFeature("keepsake")
            }
            // The outcome is returned whether or not the session is still current, so the runner
            // still sees what the server answered.
            result.outcome
        }
        runner.run(scene, PlanSchedule.dayKey(now, zone), dayMoments)
        // A pass overtaken by a newer session stops here, so it neither schedules nor cancels on
        // that session's behalf.
        if (!current()) return
        // A keepsake still pending after this pass is scheduled for its post-after time; otherwise the pending waves are cancelled.
        store.loadPending()?.let { schedule(it.postAfter) } ?: cancel()
    }

    /**
     * Bump the generation FIRST, so a pass that is still running applies nothing, then clear the stored files, then cancel the pending waves.
     */
    fun reset() {
        generation++
        FileKeepsakeStore.clearAll(dir)
        cancel()
    }
}
