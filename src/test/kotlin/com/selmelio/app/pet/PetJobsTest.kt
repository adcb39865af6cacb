package com.selmelio.app.pet

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.model.Hue
import android.Manifest
import com.selmelio.app.visit.longName
import com.selmelio.app.visit.shortName
import java.util.Locale
import com.selmelio.core.model.GestureKind
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class PetJobsTest : FromStart() {
    /** Job 3: from the Visit tab, the talk editor gives the partner's pet a line, saved to the couple. */
    @Test
    fun talkEditorSavesALine() {
        home()
        tap(hasContentDescription(text(R.string.tab_visit)))
        tap(hasContentDescription(text(R.string.talk_entry, "Mochi")))
        val line = hasContentDescription(text(R.string.talk_line_a11y, 1))
        reach(line)
        app.onNode(line).scrolled().performTextInput("hello you")
        tap(hasText(text(R.string.talk_save)))
        until("talk saved") { vm.pairing.state.value.couple?.theirPet?.talk?.lines == listOf("hello you") }
    }

    /** Job 3: from the Visit tab, the partner's pet is recoloured and the new hue saved to the couple. */
    @Test
    fun recolourPartnersPet() {
        home()
        tap(hasContentDescription(text(R.string.tab_visit)))
        tap(hasContentDescription(text(R.string.colour_entry, "Mochi")))
        tap(hasContentDescription(text(R.string.hue_sky)))
        tap(hasText(text(R.string.talk_save)))
        until("recoloured") { vm.pairing.state.value.couple?.theirPet?.design?.hue == Hue.SKY }
    }

    /** Job 3: the talk editor records a squeak for the poke and one for any time; both reach the couple. */
    @Test
    fun talkEditorRecordsSqueaks() {
        home()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(hasContentDescription(text(R.string.tab_visit)))
        tap(hasContentDescription(text(R.string.talk_entry, "Mochi")))
        tap(hasContentDescription(text(R.string.talk_gesture_squeak, text(longName(GestureKind.POKE)))))
        // The picked gesture's row, then the any-time row; each takes one take of a second.
        val poke = text(R.string.talk_gesture_squeak, text(shortName(GestureKind.POKE)).lowercase(Locale.ROOT))
        for (label in listOf(text(R.string.talk_hold_single_a11y, poke), text(R.string.squeak_hold_a11y))) {
            recordSqueak(hasContentDescription(label))
            settle()
        }
        tap(hasText(text(R.string.talk_save)))
        until("squeaks saved") {
            val talk = vm.pairing.state.value.couple?.theirPet?.talk
            talk?.gestures?.keys == setOf(GestureKind.POKE.raw) && talk.voice.size == 1
        }
    }
}
