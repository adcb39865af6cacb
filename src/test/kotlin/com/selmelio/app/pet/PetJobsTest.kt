package com.selmelio.app.pet

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.model.Hue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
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
}
