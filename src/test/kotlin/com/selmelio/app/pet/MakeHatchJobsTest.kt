package com.selmelio.app.pet

import android.Manifest
import android.content.Intent
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.IntentCompat
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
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
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaRecorder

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

/**
 * The phone's H.264 encoder, a device: Robolectric's codec copies bytes but hands out no input
 * images, so this one lays the Y, U and V planes over the dequeued input buffer.
 */
@Implements(MediaCodec::class)
class Encoder : ShadowMediaCodec() {
    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image? {
        val buffer = getBuffer(input, index) ?: return null
        val w = HatchFilmJob.WIDTH
        val h = HatchFilmJob.HEIGHT
        fun plane(from: Int, size: Int, stride: Int) = object : Image.Plane() {
            val bytes: ByteBuffer = buffer.duplicate().apply { position(from); limit(from + size) }.slice()
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer() = bytes
        }
        val planes = arrayOf(plane(0, w * h, w), plane(w * h, w * h / 4, w / 2), plane(w * h * 5 / 4, w * h / 4, w / 2))
        return object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
    }

    companion object {
        const val NAME = "c2.device.avc.encoder"

        /** Lists the encoder as the phone's codec list does; each frame comes out as a few bytes. */
        fun install() {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, HatchFilmJob.WIDTH, HatchFilmJob.HEIGHT)
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel52 }))
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
                ).build(),
            )
            ShadowMediaCodec.addEncoder(NAME, ShadowMediaCodec.CodecConfig(HatchFilmJob.WIDTH * HatchFilmJob.HEIGHT * 3 / 2, 64) { input, output ->
                if (input.hasRemaining()) output.put(input.get())
                input.position(input.limit())
            })
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class, Encoder::class])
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
        recordSqueak(hasContentDescription(text(R.string.squeak_hold_a11y)))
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

    /** Job 2: wait, unwrap, crack and meet the pet; its hatch film is saved and shared as a content:// uri that resolves; say hi. */
    @Test
    fun hatchSaveAndShareFilm() {
        Encoder.install()
        hatch()
        tap(hasText(text(R.string.hatch_film_save)))
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        var chooser: Intent? = null
        until("film shared") {
            chooser = shadowOf(context).nextStartedActivity ?: chooser
            chooser?.action == Intent.ACTION_CHOOSER
        }
        val send = IntentCompat.getParcelableExtra(chooser!!, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("${context.packageName}.films", uri.authority)
        val film = File(context.cacheDir, "films").listFiles { f -> f.extension == "mp4" }!!.single()
        assertTrue(film.length() > 0)
        // The uri resolves through the films FileProvider to that file (its name and size; a stream
        // opened on it can't be closed under Robolectric on Java 17 without opening java.io).
        context.contentResolver.query(uri, null, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            assertEquals(film.name, row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(film.length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        tap(hasText(text(R.string.hatch_say_hi)))
        until("home") { vm.state.value.screen == Screen.Home }
    }

    /**
     * Job 1's rules: a blank (or all-space) name keeps the wrap button off with what it needs, a name
     * is cut to 16 characters, and a squeak shorter than 300 ms is dropped with a hint.
     */
    @Test
    fun makerRefusesBlankNameAndShortSqueak() {
        pair()
        until("make") { vm.state.value.screen == Screen.Make }
        val wrap = hasText(text(R.string.make_wrap, "").trim(), substring = true)
        val needs = wrap and hasStateDescription(text(R.string.make_wrap_needs)) and isNotEnabled()
        reach(needs)
        val name = app.onNode(hasContentDescription(text(R.string.make_name)) and hasSetTextAction()).scrolled()
        name.performTextInput("   ")
        reach(needs)
        name.performTextClearance()
        name.performTextInput("Abcdefghijklmnopqrst")
        reach(hasText("Abcdefghijklmnop"))
        reach(wrap and isEnabled())
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(hasText(text(R.string.make_tab_voice)))
        recordSqueak(hasContentDescription(text(R.string.squeak_hold_a11y)), Duration.ZERO)
        reach(hasText(text(R.string.squeak_too_short)))
        assertTrue(vm.make.state.value.squeaks.isEmpty())
    }
}
