/*
 * Gates the day scene in a fixed order: reject missing input or waiting, wait, re-check, build the
 * stamp, then record it. A stamp that is already recorded yields null, so only the first call of
 * the day gets the scene. Demo mode records stamps in one set shared by every instance, while
 * normal mode keeps one stamp per couple in the store.
 */
package com.selmelio.app.home

import com.selmelio.core.rules.DayScene
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/** Decides whether the day scene is presented: waits `WAIT_MS`, re-checks
 *  `waiting()`, then shows the scene at most once per couple per day
 *  (`dayStamp`). In demo mode the de-dup is kept in memory for the process. */
class DaySceneGate(
    private val store: DaySceneStore,
    private val demo: Boolean,
    private val countFeature: (String) -> Unit,
    private val now: () -> Instant = { Instant.now() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    /** The day's scene to show, or null when there is no scene, no couple,
     *  `waiting()` holds before or after the wait, or today's scene was
     *  already presented for this couple (or, in demo, this process). */
    suspend fun present(
        scene: DayScene?,
        coupleId: String?,
        waiting: () -> Boolean,
    ): DayScene? {
        if (scene == null || coupleId == null || waiting()) return null
        delay(WAIT_MS)
        // Waiting may have turned true during the delay, so it is checked again.
        if (waiting()) return null
        // The stamp is built after the delay, so a day change during the wait counts as the new
        // day.
        val s = dayStamp(scene, now(), zone())
        if (demo) {
            // add returns false when the stamp is already in the set, so a second call returns
            // null.
            if (!markShown(s)) return null
        } else if (store.stamp(coupleId) == s) return null
        else {
            // Recording overwrites the couple's previous day, so only the latest stamp is
            // compared.
            store.set(coupleId, s)
        }
        // Only a scene that is shown is counted.
        countFeature("day_scene")
        return scene
    }

    companion object {
        const val WAIT_MS = 500L

        // Demo-mode stamps already shown in this process; guarded by its own lock.
        private val shownThisProcess = HashSet<String>()

        private fun markShown(stamp: String): Boolean {
            synchronized(shownThisProcess) { return shownThisProcess.add(stamp) }
        }

        /**
         * The set outlives gate instances, so tests clear it to start fresh.
         */
        fun resetDemoForTest() {
            synchronized(shownThisProcess) { shownThisProcess.clear() }
        }
    }
}
