package com.selmelio.app.quick

import android.content.ComponentName
import android.content.Intent
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.core.model.PetPhase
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
