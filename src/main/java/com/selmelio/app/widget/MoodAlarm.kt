/*
 * Works out the earliest instant at which widget content changes by itself, and keeps exactly one
 * alarm armed for it. arm pulls the cuddle record and the picked bond ids from their stores and
 * passes them to nextWake with the snapshot. It then either sets the alarm or cancels it when
 * nothing is due. fire runs when the alarm goes off: it reads the saved snapshot, re-arms first
 * and refreshes the widgets last.
 */
package com.selmelio.app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.selmelio.app.nearby.PrefsSideBySideStore
import com.selmelio.core.model.PetPhase
import com.selmelio.core.rules.SideBySideCuddle
import com.selmelio.core.rules.nextMoodChange
import java.io.File
import java.time.Instant

/**
 * Schedules an alarm at the next time something shown on the widgets changes on its own: a mood
 * boundary of the shown pet or of a picked bestie, or the end of a fresh side-by-side cuddle.
 *
 * Only the next one is armed. When it fires, [fire] arms again from the current state and then
 * refreshes the widgets.
 */
object MoodAlarm {

    /**
     * Request code 0 and the same target intent make every call match one PendingIntent, so a new
     * set replaces the pending alarm and cancel removes it.
     */
    private fun intent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, WidgetAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * When to wake next, or null when nothing shown would change on its own.
     */
    fun nextWake(
        snapshot: WidgetSnapshot?,
        record: SideBySideCuddle.Record?,
        now: Instant,
        picked: Set<String> = emptySet(),
    ): Instant? {
        // Only a hatched pet changes mood over time.
        val pet = snapshot?.pet?.takeIf { it.phase == PetPhase.HATCHED }
        val mood = pet?.let { nextMoodChange(it.petState(), now) }

        // The cuddle ends when its freshness window closes; only a record for the shown couple counts.
        val cuddle = record?.takeIf { snapshot?.coupleId == it.coupleId }
            ?.let { SideBySideCuddle.freshUntil(it.at) }
            ?.takeIf { it.isAfter(now) }

        // Picked, hatched besties change mood too.
        val besties = (snapshot?.besties ?: emptyList())
            .filter { it.bondId in picked && it.pet.phase == PetPhase.HATCHED }
            .mapNotNull { nextMoodChange(it.pet.petState(), now) }

        // Example: a mood change in 10 minutes, a cuddle ending in 5 and a bestie in 20 give now
        // plus 5 minutes; with no candidates the result is null.
        return listOfNotNull(mood, cuddle).plus(besties).minOrNull()
    }

    fun arm(
        context: Context,
        snapshot: WidgetSnapshot?,
        now: Instant,
    ) {
        val wake = nextWake(
            snapshot = snapshot,
            record = PrefsSideBySideStore(context).record(),
            now = now,
            picked = WidgetBondStore(context).picked(),
        )
        // Without an AlarmManager this returns early, leaving any earlier alarm untouched.
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // RTC does not wake a sleeping device, so the alarm may fire late; a null wake cancels any
        // earlier alarm.
        if (wake == null) cancel(context) else alarms.set(AlarmManager.RTC, wake.toEpochMilli(), intent(context))
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(intent(context))
    }

    /**
     * Handles the alarm: reads the snapshot from [dir], arms the next alarm from it, then
     * refreshes the widgets.
     */
    fun fire(
        context: Context,
        now: Instant,
        dir: File = context.filesDir,
        refresh: (Context) -> Unit = AndroidWidgets::updateWidgets,
    ) {
        arm(
            context = context,
            snapshot = WidgetSnapshotStore(dir).read(),
            now = now,
        )
        refresh(context)
    }
}
