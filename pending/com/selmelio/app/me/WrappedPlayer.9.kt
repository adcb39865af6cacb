/*
 * Shows a centered error card for a recap screen: a decorative egg drawing, a title, a message
 * chosen by period, and a retry button that hands control back to the caller. An outer column
 * positions the card, and an inner column caps its width and tags it for UI tests.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.RecapPeriod

@Composable
private fun ErrorCard(period: RecapPeriod, onRetry: () -> Unit, large: Boolean) {
    // When large, the box fills the width with a 3 dp inset at the end and bottom. Otherwise it
    // fills all available space, so the card centers in both directions.
    val box = if (large) {
        Modifier
            .fillMaxWidth()
            .padding(end = 3.dp, bottom = 3.dp)
    } else {
        Modifier.fillMaxSize()
    }
    Column(
        box,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 360 dp cap stops the card from stretching across wide screens. The test tag lets UI
        // tests locate the card.
        Column(
            Modifier
                .widthIn(max = 360.dp)
                .testTag("wrapped-error")
                .sticker(fill = Color.White, corner = 24.dp, 3.dp)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative illustration — the message below says it all.
            Canvas(Modifier.size(80.dp, 92.dp).clearAndSetSemantics {}) {
                drawEgg(hue = Hue.BUTTER, whoosh = true)
            }
            InkText(
                stringResource(R.string.wrapped_error_title),
                SelmelioType.shout(26f).copy(textAlign = TextAlign.Center),
            )
            // Only RecapPeriod.Year gets the year message; every other period gets the month
            // string.
            InkText(
                stringResource(
                    if (period is RecapPeriod.Year) R.string.wrapped_error_year else R.string.wrapped_error_month,
                ),
                SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
            )
            // Retry only invokes onRetry and the card holds no state, so the caller must reload
            // the recap and stop showing this card.
            PillButton(stringResource(R.string.wrapped_try_again), onClick = onRetry, modifier = Modifier.testTag("wrapped-retry"))
        }
    }
}
