/*
 * Builds the card for one egg. It picks accessibility text by tier and ticks a local clock while
 * an opening message is present. That opening counts as live only until it expires. The live
 * opening sets the status text and whether it is the viewer's turn, and all of these go to helper
 * composables inside a full-width box.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.model.EggTier
import kotlinx.coroutines.delay

// The EggCard composable draws one egg with its opening state, a live countdown and an odds hint.
@Composable
private fun EggCard(
    eggs: Int,
    tier: EggTier,
    myId: String,
    partner: String,
    eggOpening: LiveMessage.Opening?,
    onOpen: () -> Unit,
    nowMs: () -> Long,
    onShowOdds: () -> Unit,
) {
    val a11y =
        stringResource(
            when (tier) {
                EggTier.GOLDEN -> R.string.us_egg_golden_a11y
                EggTier.SPECKLED -> R.string.us_egg_speckled_a11y
                EggTier.PLAIN -> R.string.us_egg_plain_a11y
            },
        )
    // Refresh the clock every second while an opening is live; expiresAt is in seconds.
    var nowAt by remember { mutableLongStateOf(nowMs()) }
    // Keyed on eggOpening, so a new message restarts the loop and a null one skips it.
    LaunchedEffect(eggOpening) {
        while (eggOpening != null) {
            nowAt = nowMs()
            delay(1_000)
        }
    }
    // Seconds become milliseconds: expiresAt 100 stays live at nowAt 99_999 but not at 100_000.
    val opening = eggOpening?.takeIf { it.expiresAt * 1000L > nowAt }
    val openA11y = stringResource(R.string.us_egg_open_a11y)
    // True only when the partner, not this user, started the opening.
    val yourTurn = opening != null && opening.byId != myId
    val status =
        when {
            opening == null -> stringResource(R.string.us_egg_idle)
            // The remaining time is truncated: expiresAt 100 at nowAt 97_400 shows 2 seconds.
            opening.byId == myId ->
                stringResource(R.string.us_egg_waiting, partner, ((opening.expiresAt * 1000L - nowAt) / 1000L).toInt())
            else -> stringResource(R.string.us_egg_partner_opening, partner)
        }
    val oddsHint = stringResource(R.string.us_odds_hint)
    val oddsLine: @Composable () -> Unit = { eggCardLambda5(oddsHint, onShowOdds, a11y, tier) }
    val crack: @Composable (Modifier) -> Unit = { m -> eggCardLambda6(eggs, status, yourTurn, m) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passes the BoxWithConstraints scope along.
        eggCardLambda7(openA11y, onOpen, oddsLine, crack, this)
    }
}
