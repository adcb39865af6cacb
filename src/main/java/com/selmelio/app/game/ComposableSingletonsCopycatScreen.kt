/*
 * Holds one shared composable that renders the Copycat turn note as centered hand-style ink text
 * at size 24 across the full width, with custom accessibility semantics.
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
 * Static Compose lambdas in [CopycatScreen], hoisted so they stay
 * allocation-free across recompositions (Compose compiler optimization).
 */
internal object ComposableSingletonsCopycatScreen {

  /**
   * Called with the current note text; replacing the child semantics leaves the node with just the
   * note property and the tag.
   */
  val lambda1316172602: @Composable ((String) -> Unit) = { turnNote: String ->
    InkText(
      text = turnNote,
      style = SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
      modifier = Modifier
          .fillMaxWidth()
          .clearAndSetSemantics {
          // Without this, the node would hold no note text after clearAndSetSemantics.
          gameNote = turnNote
          // Shared with the other game screens, so tests can find the note by tag on any of them.
          testTag = "game_turn_note"
        },
    )
  }
}
