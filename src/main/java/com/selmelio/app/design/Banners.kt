/*
 * Two status widgets for the top of a screen: a dismissable error banner and an offline pill.
 * ErrorBanner is driven entirely by its nullable message. The caller owns that state, shows the
 * banner by passing text and hides it by passing null, and it should do so whenever onDismiss
 * fires, whether from the four-second timer or a tap. A remembered copy of the last text lets the
 * exit animation finish after the caller has cleared it. OfflineChip is stateless and maps a
 * pending-change count to a visible label and a separate spoken one.
 */
package com.selmelio.app.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import kotlinx.coroutines.delay

/**
 * A one-line error banner (message + tap-to-dismiss) that dismisses itself
 * four seconds after a non-null message is shown.
 *
 * @param message The text to show; the banner is hidden while it is null.
 * @param fill swatch fill for the sticker surround.
 * @param spoken Optional screen-reader description that replaces the
 *   visible [message] for accessibility services.
 */
@Composable
fun ErrorBanner(
  message: String?,
  onDismiss: () -> Unit,
  modifier: Modifier = Modifier,
  fill: Color = Color(0xFFFFD23F),
  spoken: String? = null,
) {
  val reduceAnimations = rememberAnimationsOff()
  val dismissLabel = stringResource(R.string.dismiss)
  // Remember the last non-null message so the exit transition
  // retains text to render after the caller clears it.
  val stableMessage = remember { mutableStateOf(message) }
  // This is assigned during composition rather than in an effect, so the copy is already current
  // in the same frame that makes the banner visible; a null message leaves the old text in place.
  if (message != null) stableMessage.value = message
  // With animations off the banner appears/disappears without the
  // slide+fade enter/exit transitions.
  val enterTransition = if (reduceAnimations) {
    EnterTransition.None
  } else {
    // The lambda receives the banner's full height, so -it starts the banner one whole height
    // above its resting spot and slides it down; the exit reverses this upward.
    slideInVertically(initialOffsetY = { -it }) + fadeIn()
  }
  val exitTransition = if (reduceAnimations) {
    ExitTransition.None
  } else {
    slideOutVertically(targetOffsetY = { -it }) + fadeOut()
  }
  // The effect is keyed only on `message`, so it reads the latest onDismiss
  // through rememberUpdatedState.
  val onDismissUpdated = rememberUpdatedState(onDismiss)
  // Each new message value cancels and restarts this coroutine, so a replacing message gets its
  // own full four seconds, and a switch to null cancels a pending timer before it can call
  // onDismiss.
  LaunchedEffect(message) {
    if (message != null) {
      delay(4_000L)
      onDismissUpdated.value()
    }
  }
  // Announced politely as a live region; `spoken`, when given, replaces the
  // description read by screen readers.
  val banner = modifier
    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 0.dp)
    .fillMaxWidth()
    .sticker(fill = fill, radius = 18.dp, line = 3.dp)
    .clickable(
      interactionSource = remember { MutableInteractionSource() },
      indication = null,
      onClick = { onDismissUpdated.value() },
      onClickLabel = dismissLabel,
    )
    .semantics(mergeDescendants = true) {
      // Polite asks screen readers to announce the banner without interrupting speech already in
      // progress.
      liveRegion = LiveRegionMode.Polite
      if (spoken != null) {
        contentDescription = spoken
      }
    }
  // Visibility follows message itself, not stableMessage, so only the caller's value decides when
  // the banner shows and hides.
  AnimatedVisibility(
    visible = message != null,
    enter = enterTransition,
    exit = exitTransition,
  ) {
    Box(banner, contentAlignment = Alignment.TopStart) {
      InkText(
        // stableMessage keeps text on screen while the exit animation runs
        // after the caller has already cleared `message` to null.
        stableMessage.value.orEmpty(),
        SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
      )
    }
  }
}

/**
 * A passive, non-blocking offline indicator: a short pill that shows how many
 * changes are waiting to sync, or a plain offline label when none are.
 * Purely informational, with no tap target.
 */
@Composable
fun OfflineChip(waiting: Int, modifier: Modifier = Modifier) {
  // Zero and negative counts both fall through to the plain offline label; a count such as 3
  // selects the plural form for 3 and also fills 3 into that string as its format argument.
  val label = if (waiting > 0) {
    pluralStringResource(R.plurals.offline_waiting, waiting, waiting)
  } else {
    stringResource(R.string.offline)
  }
  // Screen readers get a separate sentence for the same state instead of
  // the visible label.
  val accessibilityLabel = if (waiting > 0) {
    pluralStringResource(R.plurals.offline_waiting_a11y, waiting, waiting)
  } else {
    stringResource(R.string.offline_a11y)
  }
  // The value 50 is a percentage of the shorter side, which rounds both ends fully into a pill.
  val pillShape = RoundedCornerShape(50)
  val chip = modifier
    .background(Color(0xFFFFD23F), pillShape)
    .border(2.5.dp, Color(0xFF2B1236), pillShape)
    .padding(horizontal = 12.dp, vertical = 6.dp)
    .semantics(mergeDescendants = true) {
      // Because descendants are merged under this description, the whole chip is read as one node
      // with the spoken sentence rather than the icon and visible text.
      contentDescription = accessibilityLabel
    }
  Row(
    chip,
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // The icon has a null description because the row's merged description already covers it.
    Image(
      painterResource(R.drawable.ic_wifi_off),
      null,
      Modifier.size(14.dp),
      colorFilter = ColorFilter.tint(Color(0xFF2B1236)),
    )
    // Weight with fill = false limits a long label to the width left after the icon and spacing,
    // without stretching a short one.
    InkText(label, SelmelioType.body(13f, FontWeight.Black), Modifier.weight(1f, fill = false))
  }
}
