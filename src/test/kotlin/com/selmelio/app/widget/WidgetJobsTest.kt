package com.selmelio.app.widget

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.selmelio.app.FromStart
import com.selmelio.core.model.PetPhase
import com.selmelio.app.R
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Moment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest : FromStart() {

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Job 7: the pet and poke widgets render through Glance, the poke button sends, the configure
     * activity picks the bond, the refresh worker and the mood alarm redraw them.
     */
    @Test
    fun widgetsRenderPokeAndRedraw() {
        val partner = bothHatched()
        until("widget snapshot") { WidgetSnapshotStore(context.filesDir).read()?.made?.phase == PetPhase.HATCHED }
        val poke = place(PokeWidgetReceiver::class.java, 8)
        waitShown(poke, "Mochi")
        val pet = place(PetWidgetReceiver::class.java, 7)
        waitShown(pet, "Pip")

        // The configure activity, as the launcher starts it for the new poke widget: pick the partner's pet.
        val config = Robolectric.buildActivity(
            WidgetConfigActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, WidgetConfigActivity::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, poke),
        ).setup()
        val partnerRow = hasContentDescription(text(R.string.widget_config_partner_a11y, "Mochi"))
        press(partnerRow)
        until("configured") { shadowOf(Looper.getMainLooper()).idle(); config.get().isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(config.get()).resultCode)

        // The poke button: the callback Glance runs for its click (actionRunCallback<PokeAction>).
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(poke)
        runBlocking { PokeAction().onAction(context, glanceId, actionParametersOf()) }
        assertTrue(partner.api.events().events.any { it.moment == Moment.Gesture(GestureKind.POKE) })

        // The partner smooches: the refresh worker picks it up and redraws.
        fun glows() = WidgetSnapshotStore(context.filesDir).read()!!.let { it.pet!!.glow to it.made!!.glow }
        val before = glows()
        partner.api.sendGesture(GestureKind.SMOOCH)
        val result = runBlocking { TestListenableWorkerBuilder<WidgetRefreshWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(glows() != before)

        // The mood alarm, as AlarmManager delivers it: it arms the next one and redraws.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        context.sendBroadcast(Intent(context, WidgetAlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(alarms.nextScheduledAlarm)
    }
}
