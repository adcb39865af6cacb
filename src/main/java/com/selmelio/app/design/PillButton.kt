/*
 * Draws a full-width, pill-shaped shout button that drops and shrinks onto a solid shadow edge
 * while pressed. The pure pillPressMotion picks a rest or pressed target from the press state and
 * the animations-off setting. PillButton animates toward that target, snapping when motion is
 * reduced, and feeds the values into the offset, scale layer and shadow drawing. A busy flag swaps
 * the label for a spinner and sets the announced description.
 */
package com.selmelio.app.design

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R

/**
 * The pill's press motion, as a pure (testable) derivation from "is it being
 * pressed" and "animations off".
 *
 * Rest: no offset, full scale, a 6 dp solid shadow edge underneath.
 *
 * Pressed: the button shifts down by 4 dp, scales to 98%, and its shadow
 * shrinks to 2 dp, so the shadow's bottom edge stays where it was at rest.
 * With animations off the pill always stays at rest.
 */
internal data class PressMotion(val offsetY: Dp, val scale: Float, val shadowY: Dp)

/**
 * Offset plus shadow gives the shadow's bottom: 0 + 6 = 6 dp at rest.
 */
private val Rest = PressMotion(offsetY = 0.dp, scale = 1f, shadowY = 6.dp)
/**
 * Pressed gives 4 + 2 = 6 dp, the same bottom as at rest.
 */
private val Pressed = PressMotion(offsetY = 4.dp, scale = 0.98f, shadowY = 2.dp)

/**
 * Both inputs must allow the press: pressed=true with animationsOff=true still returns Rest.
 */
internal fun pillPressMotion(pressed: Boolean, animationsOff: Boolean): PressMotion =
  // With animations off the press is not shown; the pill stays at rest.
  if (pressed && !animationsOff) Pressed else Rest

/**
 * A pill-shaped button: one shout word on a filled plate, on a solid shadow
 * edge, following the [pillPressMotion] contract above.
 */
@Composable
fun PillButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  fill: Color = Color(0xFFFF5FA2),
  enabled: Boolean = true,
  minHeight: Dp = 58.dp,
  busy: Boolean = false,
  verticalPadding: Dp = 0.dp,
  leading: (@Composable () -> Unit)? = null,
  textSize: Float = 22f,
) {
  val interaction = remember { MutableInteractionSource() }
  val pressed by interaction.collectIsPressedAsState()
  val reduceMotion = rememberAnimationsOff()
  // Gating on enabled keeps a disabled pill at Rest whatever the interaction source reports.
  val motion = pillPressMotion(pressed = pressed && enabled, animationsOff = reduceMotion)

  // Under reduced motion every one of these snaps to its target.
  val ease = tween<Float>(durationMillis = 180, easing = FastOutSlowInEasing)
  // A separate Dp spec is needed because a tween is typed by the value it animates.
  val easeDp = tween<Dp>(durationMillis = 180, easing = FastOutSlowInEasing)
  // The spec is chosen on each recomposition, so turning reduced motion on mid-press makes the
  // next change jump rather than ease.
  val offsetY by animateDpAsState(motion.offsetY, if (reduceMotion) snap() else easeDp, label = "offset")
  val scale by animateFloatAsState(motion.scale, if (reduceMotion) snap() else ease, label = "scale")
  val shadowY by animateDpAsState(motion.shadowY, if (reduceMotion) snap() else easeDp, label = "shadow")

  // The border uses this shape, and its 22 dp radius is repeated in the shadow's CornerRadius, so
  // a change must be made in both places.
  val pillShape = RoundedCornerShape(22.dp)
  val shadowColor = Color(0xFF2B1236)
  // The label is resolved here because the semantics lambda is not composable and cannot call
  // stringResource.
  val busyLabel = stringResource(R.string.loading)

  // Offset and graphicsLayer come before drawBehind, so the shadow moves and scales with the
  // plate. drawBehind comes before clip, so the shadow drawn below the bounds is not clipped away.
  // Padding is applied last, so it insets only the content.
  Box(
    modifier = modifier
      .fillMaxWidth()
      .heightIn(min = minHeight)
      .offset(y = offsetY)
      .graphicsLayer {
        // Scaling uses the layer's default centre origin, so at 0.98 the pill shrinks evenly on
        // all sides.
        scaleX = scale
        scaleY = scale
        alpha = if (enabled || busy) 1f else 0.5f // disabled-but-busy stays bright
      }
      .drawBehind {
        // The solid shadow edge sitting under the pill.
        drawRoundRect(
          color = shadowColor,
          topLeft = Offset(0f, shadowY.toPx()),
          size = size,
          cornerRadius = CornerRadius(22.dp.toPx()),
        )
      }
      .clip(pillShape)
      .background(if (enabled) fill else Color.White)
      .border(4.dp, shadowColor, pillShape)
      // Routes the tap and supplies role=Button + enabled in one place.
      .clickable(
        interactionSource = interaction,
        indication = null, // the drop-and-shrink IS the press feedback
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
      )
      // A busy button announces the loading label.
      .semantics(mergeDescendants = true) {
        if (!enabled) disabled()
        // With mergeDescendants, this description covers the spinner, which has no text of its
        // own.
        if (busy) contentDescription = busyLabel
      }
      .padding(horizontal = 12.dp, vertical = verticalPadding),
    contentAlignment = Alignment.Center,
  ) {
    // Busy takes precedence over both the leading content and the label, but whether the pill can
    // be clicked still depends only on enabled.
    if (busy) {
      InkSpinner(size = 22.dp)
    } else if (leading != null) {
      // The leading content sits beside the centred label.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        leading()
        InkText(
          text,
          style = SelmelioType.shout(textSize).copy(textAlign = TextAlign.Center),
          modifier = Modifier.weight(1f, fill = false),
        )
      }
    } else {
      // With no leading content, the label is centred directly by the Box's contentAlignment.
      InkText(
        text,
        style = SelmelioType.shout(textSize).copy(textAlign = TextAlign.Center),
      )
    }
  }
}
