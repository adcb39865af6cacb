package com.selmelio.app.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.PetTalk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : FromStart() {
    /** Job 4: Home shows my pet with its level, streak and glow; tapping it makes it say a line. */
    @Test
    fun homePetLevelStreakGlowAndTap() {
        val partner = home()
        reach(hasText(text(R.string.home_level, 0)))
        reach(hasContentDescription(app.activity.resources.getQuantityString(R.plurals.home_streak_a11y, 0, 0)))
        reach(hasContentDescription(text(R.string.home_glow_value_a11y, 100).substringAfter("100"), substring = true))
        // The partner gives the pet it made for me a line to say.
        partner.api.setPetTalk(partner.key.sealJson(PetTalk(lines = listOf("nom nom")), PetTalk.serializer(), SealContext.TALK, partner.coupleId))
        vm.refresh()
        tap(hasContentDescription(text(R.string.home_pet_a11y, "Pip", "").trimEnd(), substring = true))
        reach(hasContentDescription(text(R.string.home_says_a11y, "Pip", "nom nom")))
    }
}
