/*
 * Holds one shared composable that draws a turn note as full-width, centered hand-style ink text
 * at size 24, with its accessibility node reduced to the note value and a test tag.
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
 * Static Compose lambdas in [BalloonBopScreen], hoisted so they stay
 * allocation-free across recompositions (Compose compiler optimization).
 */
internal object ComposableSingletonsBalloonBopScreen {

  /**
   * The note string is the only input; clearAndSetSemantics drops the text's own merged semantics,
   * so only the properties set below remain.
   */
  val lambda1760740326: @Composable ((String) -> Unit) = { turnNote: String ->
    InkText(
      text = turnNote,
      style = SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
      modifier = Modifier
          .fillMaxWidth()
          .clearAndSetSemantics {
          // Exposes the note as a semantics property, since the cleared text no longer carries it.
          gameNote = turnNote
          // Copycat and Snack Snatch use this same tag string, so one test lookup finds the note
          // on any of these screens.
          testTag = "game_turn_note"
        },
    )
  }
}
