/*
 * Renders the body of a daily turn card, picking its content from the turn status and, while the
 * turn is open, from the turn format. An answer turn shows a word field, a doodle turn shows a
 * pill that opens the drawing pad, and any other format is treated as a dare with a completion
 * pill and an honor line. While waiting it shows my own entry and a waiting message laid out to
 * suit the text size. Once revealed it shows a heading and hands off to TurnReveal. A one-off
 * haptic fires when my dare entry arrives while the card is on screen.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.TurnUi
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.rules.DoodlePad

@Composable
private fun TurnBody(
  day: TurnDay,
  status: TurnStatus,
  partnerName: String,
  ui: TurnUi,
  actions: TurnCardActions,
  word: String,
  onWord: (String) -> Unit,
  pad: DoodlePad,
  openPad: () -> Unit,
  say: (String) -> Unit,
  padShown: Boolean,
) {
  val view = LocalView.current
  // Buzz once when my answer to a dare lands while this card is showing.
  val hadMine = remember(day.day) { mutableStateOf(day.mine != null) }
  // The effect is keyed on whether an entry exists, so it reruns only when day.mine flips between
  // null and non-null, not on every recomposition.
  val acknowledged = day.mine != null
  LaunchedEffect(acknowledged) {
    // hadMine is remembered per day.day and seeded from the current entry, so an entry already
    // present on first show does not buzz; e.g. null then set on a dare gives false then true and
    // fires once.
    if (day.mine != null && !hadMine.value && day.turnFormat == TurnFormat.DARE) {
      confirmHaptic(view)
    }
    // Updated after the check so the next flip is compared against the latest state.
    hadMine.value = day.mine != null
  }
  when (status) {
    TurnStatus.OPEN, TurnStatus.THEIR_TURN -> {
      // Their turn uses the same input as an open turn, with only a status capsule added above it.
      if (status == TurnStatus.THEIR_TURN) {
        TurnCapsule(
          stringResource(R.string.turn_theyre_in),
          c(0xFFFFD23F),
          13f,
          filled = true,
          contentDescription = stringResource(R.string.turn_theyre_in_a11y),
        )
      }
      when (day.turnFormat) {
        // Typing also clears any standing notice, so an old error does not stay next to a changed
        // word.
        TurnFormat.ANSWER ->
          TurnWordField(
            word = word,
            onWord = {
              onWord(it)
              if (ui.notice != null) actions.onDismissNotice()
            },
            busy = ui.busy,
            notice = ui.notice,
            onTakeWord = actions.onTakeWord,
          )
        TurnFormat.DOODLE -> Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          // The label switches once the pad holds strokes, which asks the user to keep drawing
          // instead of starting over.
          val label = stringResource(if (pad.isEmpty) R.string.turn_draw else R.string.turn_keep_drawing)
          TurnPill("\u270e", label, label, c(0xFFFFD23F), true, onClick = openPad, modifier = Modifier.fillMaxWidth())
          if (!padShown) TurnNoticeLine(ui.notice, modifier = Modifier.fillMaxWidth())
        }
        else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
          // While a send is in flight the visible label changes but the third argument stays
          // fixed, and the pill gets !ui.busy.
          val label = stringResource(if (ui.busy) R.string.turn_sending else R.string.turn_did_it)
          TurnPill("\u2713", label, stringResource(R.string.turn_i_did_it), c(0xFF3DDC97), !ui.busy, onClick = { actions.onFinishDare() }, modifier = Modifier.fillMaxWidth())
          InkText(
            text = stringResource(R.string.turn_honor),
            style = SelmelioType.hand(18f).copy(textAlign = TextAlign.Center).let { it.copy(color = it.color.copy(alpha = 0.6f)) },
            modifier = Modifier.fillMaxWidth(),
          )
          TurnNoticeLine(ui.notice, modifier = Modifier.fillMaxWidth())
        }
      }
    }
    TurnStatus.WAITING -> {
      // Read into a local so the null check smart-casts for the tile.
      val mine = day.mine
      if (mine != null) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          TurnEntryTile(
            null,
            mine,
            day.turnFormat,
            true,
            size = 150.dp,
            tag = "turn-tile-mine",
          )
        }
      }
      val copy = stringResource(R.string.turn_waiting)
      val body: @Composable () -> Unit = { TurnWaiting(copy) }
      // The waiting group exposes one description, and its children's own semantics are cleared.
      val mod = Modifier
        .clearAndSetSemantics { contentDescription = copy }
        .testTag("turn-waiting")
      // Large text stacks the waiting content vertically so it does not crowd a single row.
      if (isBigText()) {
        Column(modifier = mod, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) { body() }
      } else {
        Row(modifier = mod, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { body() }
      }
    }
    TurnStatus.REVEALED -> {
      TurnCapsule(
        text = stringResource(R.string.turn_tada),
        color = c(0xFFFFD23F),
        size = 15f,
        inset = 3f,
        gap = 12.dp,
      )
      TurnReveal(day, partnerName, ui.revealTick, say, actions.announcedLocked)
    }
  }
}
