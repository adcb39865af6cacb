/*
 * Gives the quick surfaces one shared way to send a gesture. It checks the stored widget snapshot
 * for pairing, appends a freshly stamped OutboxEntry to the Outbox under filesDir, then calls
 * scheduleOutbox so delivery happens apart from the caller. The pet send accepts only
 * QUICK_CHOICES. The bond send checks the target against the snapshot's besties and swaps in a
 * gesture through BondPick. Callers show sentToast only after a send returns true, and call
 * refreshTile after the configured gesture changes.
 */
package com.selmelio.app.quick

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import android.widget.Toast
import com.selmelio.app.R
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.OutboxEntry
import com.selmelio.app.visit.longName
import com.selmelio.app.visit.scheduleOutbox
import com.selmelio.app.widget.WidgetSnapshotStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.gestures
import com.selmelio.core.rules.BondPick
import java.util.UUID

// ─── Send helper ───────────────────────────────────────────────────────────────

/**
 * One-tap send: append an OutboxEntry for the quick-love gesture, then kick
 * the outbox flusher.
 */
object QuickLove {

    /**
     * True when there is enough stored state to send a gesture.
     * Requires a widget snapshot with a pet (i.e. a pairing has been established).
     */
    fun paired(context: Context): Boolean {
        // The snapshot is read from disk on every call, and a missing snapshot counts as unpaired,
        // the same as one without a pet.
        val snap = WidgetSnapshotStore(context.filesDir).read()
        return snap?.pet != null
    }

    /**
     * Append an OutboxEntry for [kind] and immediately kick the flusher.
     * No-ops if [kind] is not a QUICK_CHOICE or if not paired.
     * Returns true if the entry was enqueued.
     */
    fun send(context: Context, kind: GestureKind): Boolean {
        // Checked before pairing, so an excluded gesture such as HIGHFIVE is refused without
        // reading the snapshot.
        if (kind !in QUICK_CHOICES) return false
        if (!paired(context)) return false

        // Each entry gets a random UUID id and the current wall-clock millis, and no bondId, so it
        // targets the pet; appending before scheduling means the flusher finds the entry when it
        // runs.
        Outbox(context.filesDir).append(
            OutboxEntry(
                id = UUID.randomUUID().toString(),
                kind = kind,
                createdAt = System.currentTimeMillis(),
            ),
        )
        scheduleOutbox(context)
        return true
    }

    /**
     * Like [send], but can target a bond rather than the pet.
     * The outbox entry carries [bondId].
     * [bondKind] is used to stand in a compatible gesture via [BondPick].
     * Returns true if the entry was enqueued.
     */
    fun send(
        context: Context,
        kind: GestureKind,
        bondId: String?,
        bondKind: Bond.Kind,
    ): Boolean {
        // A missing snapshot refuses both the bond path and the pet path.
        val snap = WidgetSnapshotStore(context.filesDir).read() ?: return false
        // When bondId is provided, verify it belongs to the besties list
        if (bondId != null) {
            // A bondId not found among the snapshot's besties is refused rather than queued.
            if (snap.besties.none { it.bondId == bondId }) return false
        } else {
            // Pet path — need a pet
            if (snap.pet == null) return false
        }
        val pick = BondPick.standIn(kind, bondKind)
        if (pick !in bondKind.gestures) return false
        Outbox(context.filesDir).append(
            OutboxEntry(
                id = UUID.randomUUID().toString(),
                kind = pick,
                createdAt = System.currentTimeMillis(),
                bondId = bondId,
            ),
        )
        scheduleOutbox(context)
        return true
    }

    /**
     * Show a short toast naming the sent gesture.
     */
    fun sentToast(context: Context, kind: GestureKind) {
        // The application context keeps the toast from depending on a short-lived caller, such as
        // the trampoline activity that finishes right after sending.
        val app = context.applicationContext
        Toast.makeText(
            app,
            app.getString(R.string.quick_sent, app.getString(longName(kind))),
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Ask the system to refresh the tile's appearance. Best-effort: silently
     * ignored if the call throws. Call this after changing the configured gesture.
     */
    fun refreshTile(context: Context) {
        // Any Throwable is swallowed, so this never fails the caller; the tile just keeps its old
        // look until the system next calls onStartListening.
        try {
            TileService.requestListeningState(
                context,
                ComponentName(context, QuickLoveTileService::class.java),
            )
        } catch (_: Throwable) {
        }
    }
}
