package com.selmelio.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.app.visit.OUTBOX_WORK_NAME
import com.selmelio.app.visit.Outbox
import com.selmelio.app.widget.WIDGET_PARTNER_WORK
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Moment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest : FromStart() {

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Delivers a data push to PushService the way the system starts it: a start intent whose extras are the data. */
    private fun deliver(vararg data: Pair<String, String>) {
        val intent = Intent(context, PushService::class.java).apply { data.forEach { (k, v) -> putExtra(k, v) } }
        Robolectric.buildService(PushService::class.java, intent).create().startCommand(0, 1)
    }

    private fun fcmTokens() = synchronized(server.world) { server.world.accounts.values.single { it.name != "Sam" }.fcmTokens.toSet() }

    /** Job 5: a new token is registered with the server once per session; a sign-out forgets it. */
    @Test
    fun newTokenIsRegisteredOncePerSession() {
        pair()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onNewToken("tok-1")
        assertEquals(setOf("tok-1"), fcmTokens())
        // The same token again is not sent again (the server's copy is taken away to see it).
        synchronized(server.world) { server.world.accounts.values.single { it.name != "Sam" }.fcmTokens.clear() }
        service.onNewToken("tok-1")
        assertEquals(emptySet<String>(), fcmTokens())
        // A refreshed token is sent.
        service.onNewToken("tok-2")
        assertEquals(setOf("tok-2"), fcmTokens())
    }

    /**
     * Job 5: a gesture push shows its notification as a message from the pet (avatar, conversation
     * shortcut); "smooch back" from it is queued and the outbox worker sends it; a state push refreshes widgets.
     */
    @Test
    fun gesturePushShowsThePetAndSmoochBackIsSent() {
        val partner = bothHatched()
        deliver(
            "selmelio" to """{"event":"gesture","kind":"poke","bondId":"${partner.coupleId}"}""",
            "placeholder" to "Something new",
            "tag" to "g1",
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(manager).getNotification("g1", 0)
        assertNotNull("no notification", shown)
        val person = shown.extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, Person::class.java)
        assertEquals("Pip", person?.name)
        assertNotNull("no avatar", person?.icon)
        assertEquals("bond-${partner.coupleId}", shown.shortcutId)

        val smoochBack = shown.actions.first { it.title == text(R.string.reply_smooch_back) }
        val writeBack = shown.actions.first { it.title == text(R.string.reply_write_back) }
        smoochBack.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Write back: the notification hands the typed text over as RemoteInput results.
        val typed = Intent(shadowOf(writeBack.actionIntent).savedIntent)
        RemoteInput.addResultsToIntent(writeBack.remoteInputs, typed, Bundle().apply { putCharSequence("reply_text", "  miss you  ") })
        context.sendBroadcast(typed)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(GestureKind.SMOOCH, GestureKind.NOTE), Outbox(context.filesDir).load().map { it.kind })

        // The device is online: the queued outbox runs may start.
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(OUTBOX_WORK_NAME).get().filter { !it.state.isFinished }
            .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        until("outbox drained") { Outbox(context.filesDir).load().isEmpty() }
        val got = partner.api.events().events
        assertTrue("partner got $got", got.any { it.moment == Moment.Gesture(GestureKind.SMOOCH) })
        val note = got.single { it.moment == Moment.Gesture(GestureKind.NOTE) }.sealedText!!
        val opened = partner.key.open(note.removePrefix("sm1.").base64UrlBytes()!!, SealContext.NOTE, partner.coupleId)
        assertEquals("miss you", String(opened))

        deliver("selmelio" to """{"event":"state"}""")
        val refresh = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WIDGET_PARTNER_WORK).get()
        assertTrue(refresh.any { !it.state.isFinished || it.state == WorkInfo.State.SUCCEEDED })
    }
}
