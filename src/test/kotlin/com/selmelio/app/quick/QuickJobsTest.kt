package com.selmelio.app.quick

import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selmelio.app.FromStart
import com.selmelio.app.MainActivity
import com.selmelio.app.R
import com.selmelio.app.visit.OUTBOX_WORK_NAME
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.longName
import com.selmelio.app.widget.WidgetSnapshotStore
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Moment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickJobsTest : FromStart() {

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** A launcher shortcut as shortcuts.xml declares it: QuickLoveActivity with the gesture's raw name. */
    private fun shortcut(raw: String) = Robolectric.buildActivity(
        QuickLoveActivity::class.java,
        Intent(Intent.ACTION_VIEW).setClassName(context, QuickLoveActivity::class.java.name).putExtra("gesture", raw),
    ).create()

    /** Every activity start asked for since the last look. */
    private fun opened(): List<Intent> = generateSequence { shadowOf(context).nextStartedActivity }.toList()

    /** The device goes online: every queued outbox run may start. Returns the first one. */
    private fun runOutbox(): WorkInfo {
        val pending = WorkManager.getInstance(context).getWorkInfosForUniqueWork(OUTBOX_WORK_NAME).get().filter { !it.state.isFinished }
        pending.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        return pending.first()
    }

    /**
     * Jobs 8 and 6: the tile shows the chosen gesture and the pet's mood, a tap queues it; the four
     * shortcuts queue theirs without opening the app; the outbox worker delivers them all,
     * and keeps one for a retry while the server can't be reached.
     */
    @Test
    fun tileAndShortcutsSendWithoutOpeningTheApp() {
        val partner = bothHatched()
        until("widget snapshot") { WidgetSnapshotStore(context.filesDir).read()?.made != null }
        QuickLoveStore(context).gesture = GestureKind.POKE
        val tile = Robolectric.buildService(QuickLoveTileService::class.java).create().get()
        tile.onStartListening()
        val qs = tile.qsTile
        assertEquals(Tile.STATE_ACTIVE, qs.state)
        assertEquals(text(longName(GestureKind.POKE)), qs.label)
        assertTrue("subtitle ${qs.subtitle}", qs.subtitle.toString().startsWith("Mochi is "))
        tile.onClick()
        assertEquals(text(R.string.quick_sent, text(longName(GestureKind.POKE))), ShadowToast.getTextOfLatestToast())

        for (raw in listOf("poke", "smooch", "morning", "night")) {
            val shortcut = shortcut(raw)
            assertTrue(shortcut.get().isFinishing)
            assertTrue(opened().none { it.component?.className == MainActivity::class.java.name })
        }
        assertEquals(5, Outbox(context.filesDir).load().size)
        runOutbox()
        var tries = 0
        until("outbox drained") {
            // A run that met the server mid-change asks to be retried: the host lets the retry run.
            if (++tries % 20 == 0) WorkManager.getInstance(context).getWorkInfosForUniqueWork(OUTBOX_WORK_NAME).get()
                .filter { !it.state.isFinished }
                .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(it.id); setInitialDelayMet(it.id) } }
            Outbox(context.filesDir).load().isEmpty()
        }
        val got = partner.api.events().events.map { it.moment }
        for (kind in listOf(GestureKind.POKE, GestureKind.SMOOCH, GestureKind.MORNING, GestureKind.NIGHT)) {
            assertTrue("partner got $got", Moment.Gesture(kind) in got)
        }

        // Job 6: while the server can't be reached the worker keeps the gesture and asks to be retried.
        shortcut("poke")
        server.close()
        val work = runOutbox()
        until("retry") {
            WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        }
        assertEquals(listOf(GestureKind.POKE), Outbox(context.filesDir).load().map { it.kind })
    }

    /** Job 8: unpaired, a shortcut toasts "pair first" and opens the app, and the tile is unavailable. */
    @Test
    fun unpairedShortcutOpensTheApp() {
        signIn()
        val shortcut = shortcut("smooch")
        assertEquals(text(R.string.quick_pair_first_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(opened().any { it.component == ComponentName(context, MainActivity::class.java) })
        assertTrue(Outbox(context.filesDir).load().isEmpty())
        val tile = Robolectric.buildService(QuickLoveTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
    }
}
