/*
 * Keeps the desktop widgets' stored bond snapshot in step with pairing state, then drives the side
 * effects that follow it: the quick tile, the periodic refresh job, the mood alarm and the Glance
 * redraw. The sequence counters and the file lock sit in the companion, so every instance shares
 * them. opened and mergeBesties each take the lock, re-read the file, merge their own part and
 * write only on a difference. The slower side effects run after the lock is released.
 * updateWidgets launches its redraw on a background scope and returns at once.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import com.selmelio.app.quick.QuickLove
import com.selmelio.app.quick.QuickLoveStore
import com.selmelio.core.model.CoupleState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Production [WidgetSink]. [opened] persists the bond snapshot and redraws the desktop widgets; [cleared]
 * drops the snapshot and everything stored alongside it so the widgets return to the unpaired state.
 *
 * Every edit of the snapshot file is read-merge-written under [fileLock], so concurrent writers cannot
 * clobber each other's changes. Each edit re-reads first and keeps what it did not mean to touch.
 *
 * [refresh] redraws the widgets and is injectable so the snapshot logic can run without Glance.
 */
class AndroidWidgets(
    private val context: Context,
    private val store: WidgetSnapshotStore = WidgetSnapshotStore(context.filesDir),
    private val refresh: (Context) -> Unit = Companion::updateWidgets,
) : WidgetSink {

    /**
     * Passes no fetch sequence, so this path is never discarded as stale, and it repaints only
     * when the stored snapshot differs.
     */
    override fun opened(couple: CoupleState) = opened(couple, false)

    /**
     * [fetch] is a [nextPartnerFetch] sequence taken when the fetch started, so this call can discard a
     * result that a newer fetch has already applied.
     *
     * [redraw] forces the widgets to repaint even when the stored snapshot is unchanged.
     */
    fun opened(couple: CoupleState?, redraw: Boolean, fetch: Long? = null) {
        val changed: Boolean
        val next: WidgetSnapshot
        synchronized(fileLock) {
          if (fetch != null) {
            // Only strictly older fetches are dropped. With 5 applied, fetch 4 returns here, while
            // fetch 5 or 6 proceeds and records itself.
            if (fetch < appliedPartnerFetch) {
                // A newer fetch already applied its answer.
                return
            }
            appliedPartnerFetch = fetch
          }
          // Preserve the besties side: it is owned by `besties()`, not by this paired-couple observer.
          val before = store.read()
          next = WidgetSnapshot.from(
              couple,
              besties = before?.besties ?: emptyList(),
              bestiesListedAtMillis = before?.bestiesListedAtMillis,
          )
          // With no stored snapshot, before is null, so the first write always counts as a change.
          changed = before != next
          if (changed) store.write(next)
        }
        if (changed) QuickLove.refreshTile(context)
        // The periodic refresh is scheduled and the alarm re-armed on every call, even when
        // nothing was written.
        schedulePeriodicWidgetRefresh(context)
        MoodAlarm.arm(context, next, Instant.now())
        // Re-paint when the stored state changed, or when the caller forces it.
        if (changed || redraw) refresh(context)
    }

    /**
     * Applies [change] to the stored snapshot, if there is one and [isCurrent] still holds under the lock.
     * The alarm is re-armed and the widgets redrawn only when something besides the listing timestamp moved.
     */
    fun besties(isCurrent: () -> Boolean, change: (WidgetSnapshot) -> WidgetSnapshot) {
        val merged: WidgetSnapshot
        val moved: Boolean
        synchronized(fileLock) {
            // isCurrent is checked under the lock, so a caller that stopped being current cannot
            // write after a newer caller.
            if (!isCurrent()) return
            // Without a paired snapshot there is nothing to attach besties to, so the change is
            // dropped.
            val before = store.read() ?: return
            val after = change(before)
            if (after == before) return
            store.write(after)
            // Timestamp-only refetches are persisted but trigger no redraw.
            moved = after.copy(bestiesListedAtMillis = null) != before.copy(bestiesListedAtMillis = null)
            merged = after
        }
        if (moved) {
            MoodAlarm.arm(context, merged, Instant.now())
            refresh(context)
        }
    }

    override fun cleared() {
        // Only the snapshot file is cleared under the lock. The other stores are cleared outside
        // it.
        synchronized(fileLock) { store.clear() }
        QuickLoveStore(context).clear()
        // The wiped pairing carried a per-bond widget key; drop it so the next one starts fresh.
        WidgetBondStore(context).clear()
        QuickLove.refreshTile(context)
        // Stop the periodic refresh so it does not keep firing into the unpaired widgets.
        cancelPeriodicWidgetRefresh(context)
        MoodAlarm.cancel(context)
        refresh(context)
    }

    /**
     * Hands out the numbers for list rounds. The first round is 1, and numbers keep rising across
     * all instances.
     */
    fun nextListRound(): Long = synchronized(fileLock) { ++lastListRound }

    /**
     * Marked partial, so a merge built from it applies only while no newer full round has landed.
     */
    fun knownRound(): ListRound = synchronized(fileLock) { ListRound(appliedListRound, false) }

    fun mergeBesties(
        isCurrent: () -> Boolean,
        round: ListRound,
        targets: List<String>,
        fresh: Map<String, WidgetSnapshot.BondPet>,
        gone: Set<String>,
    ) {
        besties(isCurrent) { snapshot ->
            // A full round applies only when newer than the last applied one; a partial one only on top of it.
            if (if (round.full) round.seq > appliedListRound else round.seq == appliedListRound) {
                if (round.full) appliedListRound = round.seq
                snapshot.withBesties(targets, fresh, gone, round.full)
            } else {
                // A stale round keeps the current list and only updates pets already on it.
                val listed = snapshot.besties.map { it.bondId }
                // Targets become the ids already listed and fresh entries for other bonds are
                // ignored, but gone is still passed through.
                snapshot.withBesties(listed, fresh.filterKeys { it in listed }, gone, false)
            }
        }
    }

    companion object {
        /** Sequence source for [opened]'s partner fetches. */
        fun nextPartnerFetch(): Long = synchronized(fileLock) {
            // Incrementing and reading inside the lock gives each caller a distinct, increasing
            // number.
            lastPartnerFetch += 1
            lastPartnerFetch
        }

        fun updateWidgets(context: Context) {
            updateWidgets(context) {}
        }

        /** Redraws every pet and poke widget, then calls [done] whether or not the redraw succeeded. */
        fun updateWidgets(context: Context, done: () -> Unit) {
            val app = context.applicationContext
            // The call returns before the redraw happens. The SupervisorJob keeps one failed
            // launch from cancelling later ones.
            scope.launch {
                try {
                    // runCatching discards redraw failures, and the finally block still calls done
                    // if the coroutine is cancelled.
                    runCatching {
                        val pet = PetWidget()
                        for (id in GlanceAppWidgetManager(app).getGlanceIds(PetWidget::class.java)) {
                            // A fresh revision makes the widget state differ so Glance recomposes it.
                            updateAppWidgetState(app, id) { it[PetWidget.REVISION] = System.nanoTime() }
                            pet.update(app, id)
                        }
                        val poke = PokeWidget()
                        for (id in GlanceAppWidgetManager(app).getGlanceIds(PokeWidget::class.java)) {
                            updateAppWidgetState(app, id) { it[PetWidget.REVISION] = System.nanoTime() }
                            poke.update(app, id)
                        }
                    }
                } finally {
                    done()
                }
            }
        }

        /** Serializes the read-merge-writes on the snapshot file and the sequence counters below. */
        private val fileLock = Any()

        /**
         * Counts the rounds handed out by nextListRound. This can run ahead of appliedListRound.
         */
        private var lastListRound: Long = 0

        /** The newest full list round that was applied to the snapshot. */
        private var appliedListRound: Long = 0

        private var lastPartnerFetch: Long = 0

        /** The newest [opened] fetch that was applied (see [opened]). */
        private var appliedPartnerFetch: Long = 0

        /**
         * Shared across all redraw calls. This scope is never cancelled.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
