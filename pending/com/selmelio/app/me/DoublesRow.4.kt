/*
 * Renders a full-width tappable share row with a title and subtitle and a trailing indicator: a
 * spinner while `making` is true, otherwise a drawn tray-and-arrow icon unless `big` is set. One
 * interaction source is handed to both `pressable` and `clickable`, so they see the same press
 * events. Clicks are disabled while making, and screen readers get a single label on the row.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker

/**
 * `making` drives the click state, the spinner and the state description, while `big` only decides
 * whether the idle icon is drawn.
 */
@Composable
private fun ShareSticker(making: Boolean, big: Boolean, off: Boolean, onClick: () -> Unit) {
  // `remember` keeps one source across recompositions, so a press in progress is not lost when the
  // row recomposes.
  val src = remember { MutableInteractionSource() }
  val shareLabel = stringResource(R.string.double_share_label)
  val shareHint = stringResource(R.string.double_share_hint)
  val makingDesc = stringResource(R.string.double_making)
  // One colour is shared by the spinner and every stroke of the icon.
  val ink = Color(0xFF2B1236)
  // `clickable` comes before `padding`, so the padded area is part of the touch target too.
  Row(
    modifier = Modifier
      .testTag("double_share")
      .fillMaxWidth()
      .heightIn(min = 58.dp)
      .pressable(off, src)
      .sticker(Color(0xFFFF5FA2), 22.dp, 4.dp)
      .clickable(
        interactionSource = src,
        indication = null,
        enabled = !making,
        onClickLabel = shareHint,
        role = Role.Button,
        onClick = onClick,
      )
      .padding(horizontal = 14.dp, vertical = 12.dp)
      .semantics {
        contentDescription = shareLabel
        // This is only set while making, so the extra state disappears once making turns false.
        if (making) stateDescription = makingDesc
      },
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1 takes the leftover width, which keeps the 18dp indicator at the right edge.
    Column(Modifier.weight(1f)) {
      InkText(stringResource(R.string.double_share_title), SelmelioType.shout(22f))
      InkText(stringResource(R.string.double_share_sub), SelmelioType.hand(19f))
    }
    // The spinner wins over `big`, so the icon shows only when neither flag is set.
    if (making) {
      InkSpinner(
        size = 18.dp,
        color = ink,
        modifier = Modifier
          .testTag("double_share_spinner")
          .clearAndSetSemantics { }, // parent row carries the state description
      )
    } else if (!big) {
      Canvas(Modifier.size(18.dp).clearAndSetSemantics {}) {
        val sw = 2.5.dp.toPx()
        // All coordinates are fractions of `m`; for example, if m were 100px the tray would start
        // at (20, 45).
        val m = size.minDimension
        // tray
        val tray = Path().apply {
          // The tray is an open U: it starts at x .2, runs out to .1, down to .95, across, up, and
          // stops at .8, leaving the top open for the arrow.
          moveTo(m * .2f, m * .45f); lineTo(m * .1f, m * .45f)
          lineTo(m * .1f, m * .95f); lineTo(m * .9f, m * .95f)
          lineTo(m * .9f, m * .45f); lineTo(m * .8f, m * .45f)
        }
        drawPath(tray, ink, style = Stroke(sw, cap = StrokeCap.Round))
        // The shaft runs from inside the tray (y .65) up to the tip at y .05.
        drawLine(ink, Offset(m / 2, m * .65f),
          Offset(m / 2, m * .05f), sw, StrokeCap.Round)
        // Each arm goes from the tip down to y .25, at x .3 here and x .7 below, forming the
        // arrowhead.
        drawLine(ink, Offset(m / 2, m * .05f),
          Offset(m * .3f, m * .25f), sw, StrokeCap.Round)
        drawLine(ink, Offset(m / 2, m * .05f),
          Offset(m * .7f, m * .25f), sw, StrokeCap.Round)
      }
    }
  }
}
