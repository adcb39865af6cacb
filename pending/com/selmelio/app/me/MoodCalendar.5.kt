/*
 * Draws a round chevron button for paging, with a tap area larger than its visible disc. Its
 * semantics are replaced with one labelled button, and when disabled it is dimmed and offers no
 * click action.
 */
package com.selmelio.app.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.selmelio.app.home.Chevron

/**
 * dir goes straight to Chevron, tag lets tests find the button, and onClick runs from both touch
 * and the accessibility action.
 */
@Composable
private fun Pager(
  dir: Int,
  label: String,
  enabled: Boolean,
  tag: String,
  onClick: () -> Unit,
) {
  // When disabled, the whole control is drawn at 35% opacity.
  val mSemantics =
    Modifier
      .size(48.dp)
      .alpha(if (enabled) 1f else 0.35f)
      .testTag(tag)
      .clearAndSetSemantics {
        // Own semantics (the glyph is drawn, not a label string): announced as a button that is
        // disabled when the pager cannot move further.
        contentDescription = label
        role = Role.Button
        // The action returns true to report that it was handled; a disabled pager exposes no click
        // action at all.
        if (!enabled) disabled() else onClick { onClick(); true }
      }
  // Kept across recompositions; with indication null, no press ripple is drawn.
  val interaction = remember { MutableInteractionSource() }
  // clickable also checks enabled, so a disabled pager ignores taps as well as accessibility
  // clicks.
  Box(
    mSemantics.clickable(
      interactionSource = interaction,
      indication = null,
      enabled = enabled,
      onClick = onClick,
    ),
    contentAlignment = Alignment.Center,
  ) {
    // Full 48dp touch target; the bordered coloured disc keeps its 34dp visual size, centered in
    // the tap area.
    Box(
      Modifier
        .size(34.dp)
        .background(Color(0xFFFFD9E6), CircleShape)
        .border(2.5.dp, Ink, CircleShape),
      contentAlignment = Alignment.Center,
    ) { Chevron(14.dp, dir) }
  }
}
