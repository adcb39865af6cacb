/*
 * Holds two fixed composable lambdas for the pair screen, each a single instance that every caller
 * shares.
 */
package com.selmelio.app.pair

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

object PairScreenSingletons {
    /**
     * Runs as a BoxScope extension, so it can only be invoked inside a Box; it lays out a
     * full-width column padded 18dp with items spaced 12dp apart and centered horizontally.
     */
    val stickerOpening: @Composable BoxScope.() -> Unit = {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 28dp spinner sits above the caption because Column stacks its children
                    // in call order.
                    InkSpinner(28.dp)
                    // Bold body text at size 17, centered, so a caption that wraps stays aligned
                    // under the spinner.
                    InkText(
                        stringResource(R.string.pair_opening),
                        SelmelioType.body(17f, FontWeight.Black)
                            .copy(textAlign = TextAlign.Center),
                    )
                }
            }
    /**
     * The string passed in is formatted into the pair_wrapped_in resource, then drawn in the hand
     * style at size 20, centered, and tilted 2 degrees counter-clockwise by the negative rotate.
     */
    val wrappedInCaption: @Composable (String) -> Unit = {
                    shown ->
                InkText(
                    stringResource(R.string.pair_wrapped_in, shown),
                    SelmelioType.hand(20f)
                        .copy(textAlign = TextAlign.Center),
                    // Decorative caption, kept out of accessibility.
                    Modifier
                        .rotate(-2f)
                        .semantics { this.hideFromAccessibility() },
                )
            }
}
