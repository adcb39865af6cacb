/*
 * Backs a paged recap player. The current card index and the last step direction live in two
 * MutableIntState holders, read through small helpers and changed only by a clamped step. The
 * header lays out a close button, an optional centred period title and a share button that fades
 * in once the recap is ready and a share model exists.
 */
package com.selmelio.app.me

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.share.WrappedShareModel
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.RecapPeriod
import kotlin.ranges.coerceIn

private fun wrappedPlayerContentDirection(state: MutableIntState): Int = state.intValue

private fun wrappedPlayerContentIndex(state: MutableIntState): Int = state.intValue

// Moves the current card by `direction`, clamped to the card list, and records the direction taken.
private fun wrappedPlayerContentStep(
    currentIndex: Int,
    contentCards: List<RecapCard>,
    currentDirection: MutableIntState,
    currentIndexState: MutableIntState,
    direction: Int
) {
    // The upper bound is raised to at least 0 so an empty list gives the range 0..0 instead of an
    // invalid one. With five cards, index 4 and direction +1, the sum 5 is clamped back to 4.
    val next = (currentIndex + direction).coerceIn(0, (contentCards.size - 1).coerceAtLeast(0))
    // A step blocked at either end, like the 4 to 4 case, changes neither state, so the stored
    // direction always reflects the last move that happened.
    if (next != currentIndex) {
        setWrappedPlayerContentDirection(currentDirection, direction)
        setWrappedPlayerContentIndex(currentIndexState, next)
    }
}

@Composable
private fun Header(period: RecapPeriod, ready: Boolean, share: WrappedShareModel?, card: RecapCard?, reduceMotion: Boolean, onClose: () -> Unit, showPeriodTitle: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RoundButton(stringResource(R.string.wrapped_close_a11y), null, "wrapped-close", onClose) {
            InkText("\u2715", SelmelioType.shout(20f), Modifier)
        }
        if (showPeriodTitle) {
            PeriodTitle(period, Modifier.weight(1f))
        } else {
            // An empty weighted box takes the title's space, so the share slot stays at the
            // trailing edge.
            Box(Modifier.weight(1f))
        }
        // The fixed 44dp slot keeps the row's layout the same whether the share button is shown or
        // hidden.
        Box(Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
            val visible = ready && share != null
            val alpha by animateFloatAsState(
                targetValue = if (visible) 1f else 0f,
                animationSpec = if (reduceMotion) snap() else tween(150),
                label = "share"
            )
            // The button stays composed while alpha is still fading out after visible turns false,
            // so the fade-out can be seen. A tap during that fade calls nothing if share has
            // become null.
            if (visible || alpha > 0f) {
                Box(Modifier.graphicsLayer { this.alpha = alpha }) {
                    RoundButton(
                        stringResource(R.string.wrapped_share_card_a11y),
                        stringResource(R.string.wrapped_share_card_hint),
                        "wrapped-share",
                        { share?.share(card) }
                    ) {
                        InkText("\u2197", SelmelioType.shout(20f), Modifier)
                    }
                }
            }
        }
    }
}

@Composable
private fun PeriodTitle(period: RecapPeriod, modifier: Modifier) {
    InkText(
        wrappedPeriodName(period),
        SelmelioType.shout(28f).copy(textAlign = TextAlign.Center),
        modifier.semantics { heading() }
    )
}
