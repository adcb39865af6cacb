/*
 * Holds one shared composable that draws the game title from string resources in shout style at
 * size 22 and marks it as a heading for accessibility.
 */
package com.selmelio.app.game

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Static Compose lambdas in [GameCards], hoisted so they stay
 * allocation-free across recompositions (Compose compiler optimization).
 */
internal object ComposableSingletonsGameCards {

  /**
   * Reads the title during composition, so it follows the current locale; heading() lets screen
   * readers move to it as a section heading.
   */
  val lambda333413346: @Composable (() -> Unit) = {
    InkText(
      text = stringResource(R.string.game_title),
      style = SelmelioType.shout(22f),
      modifier = Modifier.semantics { heading() },
    )
  }
}
