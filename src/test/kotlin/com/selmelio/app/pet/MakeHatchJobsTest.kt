package com.selmelio.app.pet

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.credentials.CredentialManager
import androidx.test.core.app.ApplicationProvider
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.app.signin.Screen
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.selmelioJson
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock

/**
 * The microphone, a device: Robolectric's MediaRecorder keeps no file, so this one leaves [TAKE]
 * at the output path when the recording stops, as the encoder on a phone would.
 */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(TAKE)
    }

    companion object {
        val TAKE = ByteArray(900) { (it % 251).toByte() }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class MakeHatchJobsTest : FromStart() {
    /** The partner's view of the pet I made for them, opened with the couple key. */
    private fun Partner.petIMade(): PetDesign {
        val sealed = api.me().couple!!.myPet.sealedDesign!!
        val plain = key.open(sealed.removePrefix("sm1.").base64UrlBytes()!!, SealContext.DESIGN, coupleId)
        return selmelioJson.decodeFromString(PetDesign.serializer(), plain.decodeToString())
    }

    /** Job 1: the maker's name, loves, ears, colour, gear and a squeak are wrapped and reach the partner. */
    @Test
    fun makeAndDeliverPartnersPet() {
        val partner = pair()
        until("make") { vm.state.value.screen == Screen.Make }
        app.onNode(hasContentDescription(text(R.string.make_name)) and hasSetTextAction()).scrolled().performTextInput("Mochi")
        app.onNode(hasContentDescription(text(R.string.make_loves)) and hasSetTextAction()).scrolled().performTextInput("berries")
        tap(hasContentDescription(text(R.string.ears_kitty)))
        tap(hasText(text(R.string.make_tab_colour)))
        tap(hasContentDescription(text(R.string.hue_sky)))
        tap(hasText(text(R.string.make_tab_extras)))
        tap(hasContentDescription(text(R.string.gear_flower)))
        // A squeak through the record button's click (its accessibility toggle): start, hold a
        // second on the device clock, stop.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(hasText(text(R.string.make_tab_voice)))
        val hold = hasContentDescription(text(R.string.squeak_hold_a11y))
        reach(hold)
        app.onNode(hold).scrolled().performSemanticsAction(SemanticsActions.OnClick)
        reach(hasContentDescription(text(R.string.squeak_stop_a11y)))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        app.onNode(hasContentDescription(text(R.string.squeak_stop_a11y))).performSemanticsAction(SemanticsActions.OnClick)
        until("squeak kept") { vm.make.state.value.squeaks.size == 1 }
        tap(hasText(text(R.string.make_wrap, "").trim(), substring = true))
        until("wrapped") { vm.state.value.screen == Screen.Waiting }
        val made = partner.petIMade()
        assertEquals(PetDesign(name = "Mochi", loves = "berries", hue = Hue.SKY, ears = Ears.KITTY, gear = Gear.FLOWER, voice = made.voice), made)
        assertEquals(1, made.voice.size)
        val clip = partner.key.open(partner.api.media(made.voice[0]), SealContext.VOICE, partner.coupleId)
        assertArrayEquals(Mic.TAKE, clip)
    }

    /** Job 1: a pet drafted and wrapped before pairing is delivered once the couple exists. */
    @Test
    fun draftBeforePairingIsDeliveredOnPairing() {
        reach(hasContentDescription(text(R.string.welcome_google)))
        System.setProperty(CredentialManager.PICKED_TOKEN, "account-Robin")
        tap(hasContentDescription(text(R.string.welcome_google)))
        reach(hasText(text(R.string.name_go)))
        app.onNode(hasSetTextAction()).performTextInput("Robin")
        tap(hasText(text(R.string.name_go)))
        until("draft") { vm.state.value.screen == Screen.Draft }
        app.onNode(hasContentDescription(text(R.string.make_name)) and hasSetTextAction()).scrolled().performTextInput("Bean")
        tap(hasContentDescription(text(R.string.ears_floppy)))
        tap(hasText(text(R.string.make_draft_wrap)))
        until("pair screen") { vm.state.value.screen == Screen.Pair }
        val partner = pair()
        until("delivered") { partner.api.me().couple!!.myPet.phase != PetPhase.MAKING }
        assertEquals(PetDesign(name = "Bean", ears = Ears.FLOPPY), partner.petIMade())
        until("waiting") { vm.state.value.screen == Screen.Waiting }
    }
}
