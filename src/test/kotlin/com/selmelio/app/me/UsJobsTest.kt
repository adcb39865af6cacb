package com.selmelio.app.me

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selmelio.app.FromStart
import com.selmelio.app.push.PushNotifier
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.app.pet.Mic
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.LetterContent
import com.selmelio.core.model.selmelioJson
import com.selmelio.stubs.server.LetterRoutes
import com.selmelio.stubs.server.of
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class UsJobsTest : FromStart() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun Partner.open(sealed: String, context: SealContext) =
        String(key.open(sealed.removePrefix("sm1.").base64UrlBytes()!!, context, coupleId))

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF88AA.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun planReminders() =
        WorkManager.getInstance(context).getWorkInfosByTag("plan-").get().filter { it.state == WorkInfo.State.ENQUEUED }

    /** Job 8: a date plan added, edited and deleted from the Us tab, with its reminder through WorkManager; the idea jar. */
    @Test
    fun plansAndIdeaJar() {
        val partner = home()
        tap(hasContentDescription(text(R.string.tab_us)))
        tap(hasText(text(R.string.plans_add_date)))
        app.onNode(hasContentDescription(text(R.string.plans_title_label)) and hasSetTextAction()).performTextInput("picnic")
        tap(hasText(text(R.string.plans_save)))
        val row = hasContentDescription(text(R.string.plans_row_a11y, "picnic", text(R.string.plans_tomorrow)))
        reach(row)
        until("plan saved") { partner.api.plans().plans.size == 1 }
        assertTrue(partner.open(partner.api.plans().plans[0].sealed, SealContext.PLAN).contains("picnic"))
        // The reminder: one piece of work for the plan; when it comes due a notification says so.
        val tag = "plan-" + partner.api.plans().plans[0].id
        until("reminder") { planReminders().any { tag in it.tags } }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(planReminders().first { tag in it.tags }.id)
        val notes = shadowOf(context.getSystemService(NotificationManager::class.java))
        until("reminder shown") { notes.allNotifications.any { it.extras.getCharSequence("android.text")?.contains("picnic") == true } }

        // Edit, then delete.
        tap(row)
        app.onNode(hasContentDescription(text(R.string.plans_title_label)) and hasSetTextAction()).performTextClearance()
        app.onNode(hasContentDescription(text(R.string.plans_title_label)) and hasSetTextAction()).performTextInput("beach day")
        tap(hasText(text(R.string.plans_save)))
        val edited = hasContentDescription(text(R.string.plans_row_a11y, "beach day", text(R.string.plans_tomorrow)))
        reach(edited)
        until("plan edited") { partner.open(partner.api.plans().plans[0].sealed, SealContext.PLAN).contains("beach day") }
        tap(edited)
        tap(hasText(text(R.string.plans_delete_button)))
        tap(hasText(text(R.string.plans_delete_confirm)))
        until("plan deleted") { partner.api.plans().plans.isEmpty() }
        until("reminder cancelled") { planReminders().none { tag in it.tags } }

        // The idea jar: add one, pull it, do it.
        tap(hasContentDescription(app.activity.resources.getQuantityString(R.plurals.jar_a11y, 0, 0)))
        tap(hasText(text(R.string.plans_add)))
        reach(hasSetTextAction())
        app.onAllNodes(hasSetTextAction()).onLast().performTextInput("stargazing")
        tap(hasText(text(R.string.sheet_save)))
        until("idea saved") { partner.api.plans().plans.size == 1 }
        // Saving leaves the editor open; it is closed by hand.
        app.onAllNodes(hasContentDescription(text(R.string.chat_a11y_close))).onLast().performClick()
        settle()
        tap(hasText(text(R.string.jar_pull)))
        reach(hasText("stargazing", substring = true))
        tap(hasText(text(R.string.jar_do_it)))
        until("idea done") { partner.api.plans().plans[0].doneAt != null }
    }

    /** The person answers the permission dialog that is up (the last one asked for), as the system hands it back. */
    private fun answerPermission(allow: Boolean) {
        val asked = shadowOf(app.activity).lastRequestedPermission
        if (allow) shadowOf(app.activity.application).grantPermissions(*asked.requestedPermissions)
        val results = IntArray(asked.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        app.runOnUiThread {
            ReflectionHelpers.callInstanceMethod<Any?>(Activity::class.java, app.activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.javaPrimitiveType, asked.requestCode), ClassParameter.from(Intent::class.java, data))
            Unit
        }
        settle()
    }

    /**
     * Job 7: a letter written with its opening day and deleted while sealed; one with a photo and a voice memo that the
     * partner opens, media and all, when its day comes; the partner's letter with a photo and a memo opened in the reader;
     * a push opens a letter.
     */
    @Test
    fun letters() {
        val partner = home()
        tap(hasContentDescription(text(R.string.tab_us)))
        tap(hasContentDescription(text(R.string.letters_a11y_row, ""), substring = true))
        tap(hasText(text(R.string.letters_write)))
        app.onNode(hasContentDescription(text(R.string.letters_a11y_text)) and hasSetTextAction()).performTextInput("dear Sam")
        tap(hasText(text(R.string.letters_preset_week)))
        tap(hasText(text(R.string.letters_seal)))
        until("letter sent") { partner.api.letters().letters.size == 1 }
        val sent = partner.api.letters().letters[0]
        assertEquals(LocalDate.now().plusWeeks(1).toString(), sent.opensOn)
        // Still sealed, it can be deleted from its reader.
        tap(hasText(text(R.string.letters_state_sent)))
        tap(hasText("🗑"))
        until("letter deleted") { partner.api.letters().letters.none { it.id == sent.id } }

        // A letter for tomorrow with a photo from the system picker and a voice memo (the mic allowed, two seconds).
        tap(hasText(text(R.string.letters_write)))
        app.onNode(hasContentDescription(text(R.string.letters_a11y_text)) and hasSetTextAction()).performTextInput("with love")
        val picked = File(app.activity.cacheDir, "picked.png").apply { writeBytes(png()) }
        tap(hasContentDescription(text(R.string.letters_a11y_add_photo)))
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        reach(hasContentDescription(text(R.string.letters_a11y_change_photo)))
        // The mic is asked for first (once Home's notification question is answered); recording starts once it is allowed.
        answerPermission(false)
        tap(hasText(text(R.string.letters_a11y_record)))
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(true)
        reach(hasText(text(R.string.letters_stop)))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tap(hasText(text(R.string.letters_stop)))
        tap(hasText(text(R.string.letters_seal)))
        until("letter with photo and memo sent") { partner.api.letters().letters.size == 1 }

        // The partner's letter with a photo and a memo, for tomorrow; then the day of both comes (the host's clock moves the server's day on).
        val photoKey = partner.api.uploadPhoto(partner.key.seal(png(), SealContext.PHOTO, partner.coupleId)).key
        val memoKey = partner.api.uploadMemo(partner.key.seal(ByteArray(2048) { 7 }, SealContext.MEMO, partner.coupleId)).key
        val content = """{"text":"open me","photoKey":"$photoKey","voiceKey":"$memoKey"}"""
        partner.api.sendLetter(partner.key.sealText(content, SealContext.LETTER, partner.coupleId), LocalDate.now().plusDays(1).toString())
        synchronized(server.world) {
            val box = server.world.of(server.world.couples.values.first(), LetterRoutes::Box)
            for (i in box.letters.indices) box.letters[i] = box.letters[i].copy(opensOn = LocalDate.now().toString())
            box.rev += 1
        }
        vm.refresh()
        // Opened from the list, new to me: the envelope first, one tap opens it; the reader's words are in its code, not in R.
        tap(hasText("open me", substring = true))
        tap(hasText("💌"))
        reach(hasContentDescription("foto in lettera"))
        reach(hasText("clip vucali", substring = true))
        // A push for a letter opens it in the reader: here my own, whose day came too.
        val mineId = partner.api.letters().letters.single { it.fromId == sent.fromId }.id
        deliver(appIntent().putExtra(PushNotifier.EXTRA_LETTER_ID, mineId))
        reach(hasText("with love", substring = true))

        // The partner opens mine: the sealed content names the photo and the memo, and both blobs open with the couple key.
        val mine = partner.api.letters().letters.single { it.fromId == sent.fromId }
        val opened = selmelioJson.decodeFromString(LetterContent.serializer(), partner.open(mine.sealed!!, SealContext.LETTER))
        assertEquals("with love", opened.text)
        val photo = partner.key.open(partner.api.media(opened.photoKey!!), SealContext.PHOTO, partner.coupleId)
        assertNotNull(BitmapFactory.decodeByteArray(photo, 0, photo.size))
        assertArrayEquals(Mic.TAKE, partner.key.open(partner.api.media(opened.voiceKey!!), SealContext.MEMO, partner.coupleId))
    }
}
