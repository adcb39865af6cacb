/*
 * Holds one shared composable that renders the Snack Snatch turn note as centered hand-style text
 * at size 24 across the full width, with its semantics replaced by the note and a tag.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign

import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Static Compose lambdas in [SnackSnatchScreen], hoisted so they stay
 * allocation-free across recompositions (Compose compiler optimization).
 */
internal object ComposableSingletonsSnackSnatchScreen {

  /**
   * The text's default semantics are wiped, so assistive tools and tests see only the values
   * assigned inside the block.
   */
  val lambda95146754: @Composable ((String) -> Unit) = { turnNote: String ->
    InkText(
      text = turnNote,
      style = SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
      modifier = Modifier
          .fillMaxWidth()
          .clearAndSetSemantics {
          // Carries the note string, because the cleared text node no longer exposes it.
          gameNote = turnNote
          // Same tag string as the Balloon Bop and Copycat notes, so one test lookup works across
          // all of them.
          testTag = "game_turn_note"
        },
    )
  }
}
