/*
 * Shows a pairing warning inside a card, with the message chosen by the kind of warning held in
 * the shared state. Tapping the action calls the caller's onDone.
 */
package com.selmelio.app.pair

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.signin.TextAction

// Content of the warning card: a tilted chip, the warning message and a "got it" action,
// announced assertively to accessibility services.
@Composable
private fun AnimatedVisibilityScope.WarningCard(holder: MutableState<Warning>, onDone: () -> Unit) {
  // Reading holder.value during composition subscribes this card to the state, so replacing the
  // warning recomposes it with the new message.
  val warning = holder.value
  // Only VerifyMismatch carries a name, which is formatted into its message; every other Warning
  // subtype shares the invite-mismatch text.
  val message = when (warning) {
    is Warning.VerifyMismatch -> stringResource(R.string.pair_verify_mismatch, warning.name)
    else -> stringResource(R.string.pair_invite_mismatch)
  }
  // Resolved separately so the action can have a spoken label that differs from its visible text.
  val gotIt = stringResource(R.string.pair_got_it_a11y)
  // Merging descendants makes screen readers treat the chip, message and action as one node. The
  // assertive live region interrupts current speech when the card appears or changes.
  StickerCard(
    modifier = Modifier
      .fillMaxWidth()
      .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Assertive },
    fill = Color(0xFFFFD23F),
    shadow = 4.dp,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Rotates the chip 3 degrees clockwise.
      Chip(text = stringResource(R.string.pair_careful), modifier = Modifier.rotate(3f))
      InkText(
        text = message,
        style = SelmelioType.body(size = 16f, weight = FontWeight.Black)
          .copy(textAlign = TextAlign.Center),
      )
      // This card only forwards the tap through onDone.
      TextAction(text = stringResource(R.string.pair_got_it), onClick = onDone, contentDescription = gotIt)
    }
  }
}
