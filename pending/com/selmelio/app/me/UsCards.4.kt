/*
 * Turns an egg prize from a live message into one of three reveals and shows it as a tappable
 * notice that closes itself after a timeout. eggReveal picks the case, while EggPrizeNotice builds
 * the known-gear test from the shop, chooses the localized text and sends both taps and
 * accessibility clicks to onDismiss.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Shop
import kotlinx.coroutines.delay

/**
 * What an egg prize reveals: a finish comes first, then an outfit, else sprinkles.
 * The outfit that took a finish is kept only when [knows] accepts it.
 */
internal fun eggReveal(prize: LiveMessage.Prize, knows: (Gear) -> Boolean): EggReveal {
    // A finish wins over an item id. For example, a prize with finish GOLDEN and an itemId whose
    // gear knows rejects gives Finish(GOLDEN, null), so the unnamed golden text is shown.
    val finish = prize.finish
    return when {
        finish != null ->
            EggReveal.Finish(finish, prize.itemId?.let { Gear.of(it) }?.takeIf(knows))
        // This case is reached only when finish is null, and the item id is never looked up here,
        // so the outfit text carries no name.
        prize.itemId != null -> EggReveal.Outfit
        else -> EggReveal.Sprinkles(prize.sprinkles)
    }
}

/** The egg prize, named; a tap or the timeout dismisses it. */
@Composable
private fun EggPrizeNotice(prize: LiveMessage.Prize, shop: Shop?, onDismiss: () -> Unit) {
    // Keyed on shop, so the test is rebuilt when the shop changes. Gear counts as known if it is
    // not dropped, is listed in the shop, or has library art. With a null shop, only the first and
    // last checks can pass.
    val known = remember(shop) {
        fun(gear: Gear) = !gear.isDropped || shop?.items?.any { it.gear == gear } == true ||
            GearArtLibrary.art(gear) != null
    }
    val reveal = eggReveal(prize, known)
    val text = when (reveal) {
        EggReveal.Outfit -> stringResource(R.string.us_egg_prize_outfit)
        is EggReveal.Sprinkles -> pluralStringResource(R.plurals.us_egg_prize_sprinkles, reveal.n, reveal.n)
        is EggReveal.Finish -> {
            val golden = reveal.finish == Finish.GOLDEN
            val outfit = reveal.outfit
            if (outfit == null) {
                stringResource(if (golden) R.string.us_egg_prize_finish_golden else R.string.us_egg_prize_finish_shiny)
            } else {
                // The shop's item name comes first. The library name is the fallback when the shop
                // is null or does not list the outfit.
                val name = shop?.items?.firstOrNull { it.gear == outfit }?.name ?: GearArtLibrary.name(outfit)
                stringResource(
                    if (golden) R.string.us_egg_prize_finish_golden_named else R.string.us_egg_prize_finish_shiny_named,
                    name,
                )
            }
        }
    }
    val a11y = stringResource(R.string.us_egg_prize_dismiss_a11y)
    val access = LocalAccessibilityManager.current
    // Dismisses itself after the timeout the accessibility settings recommend.
    val timeout = access?.calculateRecommendedTimeoutMillis(2_800L, containsIcons = true, containsText = true)
        ?: 2_800L
    // Keyed on prize, so a new prize restarts the timer while recomposition does not. If the
    // notice leaves composition first, the effect is cancelled and the timer never calls
    // onDismiss.
    LaunchedEffect(prize) {
        delay(timeout)
        onDismiss()
    }
    // Passing indication null draws no ripple on tap.
    val takeItAway = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("egg-prize")
            .sticker(Color(0xFF3DDC97), 18.dp, 3.dp)
            .clickable(
                interactionSource = takeItAway, indication = null, onClick = onDismiss,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clearAndSetSemantics {
                // Clearing child semantics means a screen reader hears the text once. The polite
                // live region announces it when it appears.
                contentDescription = text
                liveRegion = LiveRegionMode.Polite
                // Returns true to report that the click was handled.
                onClick(label = a11y) { onDismiss(); true }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The egg drawing is hidden from accessibility, since the row already describes the prize.
        Canvas(Modifier.size(22.dp, 24.dp).clearAndSetSemantics { }) {
            drawEgg(Hue.BUTTER)
        }
        // weight(1f) gives the text all width left after the 22 dp egg and the 10 dp gap.
        InkText(text, SelmelioType.body(15f, FontWeight.ExtraBold), Modifier.weight(1f))
    }
}
