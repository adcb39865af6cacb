package com.selmelio.app.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.app.pet.Mic
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.GestureKind
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class ChatJobsTest : FromStart() {
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF88AA.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Job 4: the chat feed (grouped by day, an older and a newer page, a photo opened, a memo played) and the
     * composer (a note, a photo, a voice memo; a blank note is not sent).
     */
    @Test
    fun chatFeedAndComposer() {
        val partner = home()
        partner.api.hatchPet()
        fun seal(text: String) = partner.key.sealText(text, SealContext.NOTE, partner.coupleId)
        // The other phone writes: more than one page of notes, then a photo and a voice memo.
        // The first three were sent the day before: the server's clock runs a day behind for them.
        server.world.ahead = Duration.ofDays(-1)
        repeat(3) { i -> partner.api.sendGesture(GestureKind.NOTE, sealedText = seal("line $i")) }
        server.world.ahead = Duration.ZERO
        (3 until 52).forEach { i -> partner.api.sendGesture(GestureKind.NOTE, sealedText = seal("line $i")) }
        val photoKey = partner.api.uploadPhoto(partner.key.seal(png(), SealContext.PHOTO, partner.coupleId)).key
        partner.api.sendGesture(GestureKind.NOTE, photoKey = photoKey)
        val memoKey = partner.api.uploadMemo(partner.key.seal(ByteArray(2048) { 7 }, SealContext.MEMO, partner.coupleId)).key
        partner.api.sendGesture(GestureKind.NOTE, voiceKey = memoKey)
        tap(hasContentDescription(text(R.string.tab_chat)))
        // The newest at the bottom: the memo plays, the photo opens.
        val play = app.activity.resources.getQuantityString(R.plurals.chat_a11y_memo_play_theirs, 2, vm.pairing.state.value.couple!!.partner.name, 2).substringBefore(",")
        tap(hasContentDescription(play, substring = true))
        reach(hasContentDescription(text(R.string.chat_a11y_memo_pause)))
        tap(hasContentDescription(text(R.string.chat_a11y_open_photo)))
        reach(hasContentDescription(text(R.string.chat_a11y_photo)))
        tap(hasContentDescription(text(R.string.chat_a11y_close)))
        // At the top the older page comes, with the day before.
        until("older page") {
            app.onAllNodes(hasScrollAction())[0].performScrollToKey("older")
            app.onAllNodes(hasText("line 0")).fetchSemanticsNodes().isNotEmpty()
        }
        reach(hasText(text(R.string.chat_yesterday)))
        // Back at the bottom the newer page comes.
        partner.api.sendGesture(GestureKind.NOTE, sealedText = seal("back at the bottom"))
        until("newer page") {
            app.onAllNodes(hasScrollAction())[0].performScrollToIndex(0)
            app.onAllNodes(hasText("back at the bottom")).fetchSemanticsNodes().isNotEmpty()
        }

        // A blank note offers no send; a note does.
        val field = hasContentDescription(text(R.string.chat_love_note)) and hasSetTextAction()
        app.onNode(field).performTextInput("   ")
        settle()
        assertTrue(app.onAllNodes(hasContentDescription(text(R.string.chat_send_note))).fetchSemanticsNodes().isEmpty())
        app.onNode(field).performTextInput("home soon")
        tap(hasContentDescription(text(R.string.chat_send_note)))
        // A photo from the system picker.
        val file = File(app.activity.cacheDir, "picked.png").apply { writeBytes(png()) }
        tap(hasContentDescription(text(R.string.chat_add_photo)))
        val pick = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        reach(hasContentDescription(text(R.string.chat_photo_pick)))
        tap(hasContentDescription(text(R.string.chat_send_note)))
        // A voice memo: the mic is allowed, two seconds pass while it records, a second tap sends it.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(hasContentDescription(text(R.string.chat_memo_record)))
        reach(hasContentDescription(text(R.string.chat_memo_stop_send)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        tap(hasContentDescription(text(R.string.chat_memo_stop_send)))

        val partnerId = partner.api.me().user.id
        fun mine() = partner.api.events().events.filter { it.fromId != partnerId }
        until("all three sent") { mine().size >= 3 }
        val mine = mine()
        assertEquals(3, mine.size)
        val note = mine.first { it.sealedText != null }.sealedText!!
        assertEquals("home soon", String(partner.key.open(note.removePrefix("sm1.").base64UrlBytes()!!, SealContext.NOTE, partner.coupleId)))
        assertNotNull(mine.single { it.photoKey != null }.photoKey)
        assertNotNull(mine.single { it.voiceKey != null }.voiceKey)
    }
}
