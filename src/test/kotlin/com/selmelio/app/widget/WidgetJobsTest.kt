package com.selmelio.app.widget

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /** Places a widget of [receiver] as a launcher does: binds an id, then the system sends APPWIDGET_UPDATE. */
    private fun place(receiver: Class<*>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        widgets.addInstalledProvider(info)
        widgets.addBoundWidget(id, info)
        update(receiver, id)
        return id
    }

    /** The system's APPWIDGET_UPDATE for widget [id] of [receiver]. */
    private fun update(receiver: Class<*>, id: Int) {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                // The system hands an explicit broadcast to the named receiver only; Robolectric hands it to every
                // registered receiver whose filter takes the action too, so the other widget kind would start its own
                // Glance session for this id ("appWidget-<id>", one per id), and the first to start keeps the id.
                // A data Uri that no manifest filter takes keeps the broadcast to the named receiver, as on a phone.
                .setData(Uri.parse("test-host://appwidget/$id"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(view: View?): List<String> = when (view) {
        null -> emptyList()
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(id: Int) = texts(widgets.getViewFor(id)) +
        listOfNotNull(widgets.getViewFor(id)?.let { v -> allDescriptions(v) }).flatten()

    private fun allDescriptions(view: View): List<String> = listOfNotNull(view.contentDescription?.toString()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { allDescriptions(view.getChildAt(it)) } else emptyList()

    private fun waitShown(id: Int, what: String) = try {
        until("widget $id shows $what") {
            shadowOf(Looper.getMainLooper()).idle()
            shown(id).any { what in it }
        }
    } catch (e: AssertionError) {
        throw AssertionError("widget $id shows ${shown(id)}", e)
    }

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
