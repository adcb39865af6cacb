/*
 * Shows a modal quit-confirmation prompt over a game screen. It keeps no state: the caller decides
 * what quitting and resuming do through the two callbacks. The prompt is a full-size dimmed box
 * with a centred card inside.
 */
package com.selmelio.app.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker

// Dimmed overlay asking whether to quit; tapping outside the card keeps playing,
// taps on the card itself are swallowed.
@Composable
fun QuitConfirm(onYes: () -> Unit, onKeep: () -> Unit) {
    // The scrim is ink at 35% alpha. Setting indication to null stops a ripple from flashing
    // across the whole screen. The remembered interaction source lasts across recompositions.
    Box(
        modifier = Modifier.fillMaxSize().background(ink().copy(alpha = 0.35f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onKeep),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The outer 24dp padding sits outside the card's clickable,
        // so taps there reach the scrim and resume play. The inner clickable comes before the 16dp
        // padding, so the card and its padding swallow taps.
        Column(
            modifier = Modifier.padding(24.dp).fillMaxWidth()
                .sticker(Color(0xFFFFF4F8), 24.dp, 5.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null) {}
                .padding(16.dp)
                .testTag("game_quit_confirm"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(stringResource(R.string.game_quit_title), SelmelioType.shout(22f))
            PillButton(stringResource(R.string.game_yes), onYes, minHeight = 44.dp)
            // This button and the scrim share onKeep, so both ways of dismissing resume play the
            // same way.
            SoftButton(stringResource(R.string.game_keep_playing), onKeep)
        }
    }
}
