/*
 * Shows one recap period as a deck of slides. Saveable state keyed by the period holds the slide
 * index and the direction of the last move, and the index is clamped to the card list on every
 * recomposition. Below the header and optional period chips, exactly one of four bodies renders:
 * error, loading, stats-only stage, or a card stage with progress. The buttons appear only when
 * there are no cards or the last slide is showing. Stage moves between slides through step, and
 * the buttons restart the deck by resetting the index.
 */
package com.selmelio.app.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.share.WrappedShareModel
import com.selmelio.app.ui.Gingham
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.RecapPeriod
import com.selmelio.core.rules.WrappedFacts

/**
 * The recap player screen: back handling, the gingham backdrop and the column of
 * header, period chips, stage and buttons.
 */
@Composable
fun WrappedPlayerContent(
    ui: RecapUi,
    facts: WrappedFacts?,
    period: RecapPeriod,
    initialIndex: Int,
    model: WrappedShareModel,
    onPeriodSelected: (RecapPeriod) -> Unit,
    onRetry: () -> Unit,
    onCardAction: (RecapCard?, Int) -> Unit,
    onClose: () -> Unit,
) {
    // While this content is composed, system back calls onClose instead of the default back
    // behaviour.
    BackHandler { onClose() }
    val animationsOff = rememberAnimationsOff()
    // At large font scales the body scrolls instead of being fitted into the screen.
    val largeText = LocalDensity.current.fontScale > 1.3f
    // All four conditions must hold, so every facts!! below runs only when facts is non-null.
    val hasRecap = !ui.loading && !ui.failed && ui.recap != null && facts != null
    val cards = if (hasRecap) facts!!.exportCards else emptyList()
    // Keying on period resets the index to initialIndex, and direction to 1, whenever another
    // period is chosen; rememberSaveable keeps both across configuration changes.
    var savedIndex by rememberSaveable(period) { mutableIntStateOf(initialIndex) }
    // Direction of the last slide move: 1 forward, -1 back (set to -1 on restart).
    var direction by rememberSaveable(period) { mutableIntStateOf(1) }
    // The saved index can exceed a shorter card list, so it is clamped: a saved 7 with 5 cards
    // gives 4, and with 0 cards the range is 0..0, giving 0.
    val index = savedIndex.coerceIn(0, maxOf(0, cards.size - 1))
    // This is false while loading or failed, which keeps the buttons hidden; with no cards it is
    // true at once.
    val isLast = hasRecap && (cards.isEmpty() || index >= cards.size - 1)
    // Gingham backdrop behind the whole player.
    Box(Modifier.fillMaxSize()) {
        Gingham(page = Color(0xFFFFF4F8), ink = Color(0xFFFF5FA2).copy(alpha = 0.1f), minor = 24.dp)
        val scroll = rememberScrollState()
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 14.dp, end = 14.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // When cards is empty, getOrNull yields a null card for the header.
            Header(period, hasRecap, model = model, card = cards.getOrNull(index), animationsOff = animationsOff, onClose = onClose, compact = !largeText)
            // Years first, then months.
            val periods = remember(ui.months, ui.years) { ui.years + ui.months }

            // The flexible block between header and the button bar.
            Column(
                if (largeText) Modifier.fillMaxWidth().weight(1f).verticalScroll(scroll) else Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // At large font the period title sits at the top of the body.
                if (largeText) PeriodTitle(period, Modifier.fillMaxWidth())
                // The period menu: years, then months.
                if (periods.size > 1) PeriodChips(periods, period, onPeriodSelected)
                // Failure is checked first, so it wins even when a recap or cached facts are
                // present.
                if (ui.failed) {
                    ErrorCard(period, onRetry, largeText)
                } else if (!hasRecap) {
                    // This branch is reached while loading, or when the recap or facts are still
                    // null without a failure.
                    Loading(period, building = ui.building, animationsOff = animationsOff, largeText = largeText)
                } else if (cards.isEmpty()) {
                    // Thin month: clean stats only, no progress frame.
                    val stageModifier = if (largeText) Modifier else Modifier.weight(1f)
                    // Passing a null card, index 0 and an empty step lambda means this stage
                    // cannot move between slides.
                    Stage(facts!!, null, 0, direction, onCardAction, animationsOff, largeText, stageModifier) {}
                } else {
                    // The progress frame shows only when there are at least two cards.
                    if (cards.size > 1) Progress(current = index, total = cards.size)
                    val card = cards[index]
                    val stageModifier = if (largeText) Modifier else Modifier.weight(1f)

                    // Moves to the neighbouring slide and records the direction of the move.
                    fun step(delta: Int) {
                        // The clamp turns moves past either end into no-ops: step(1) on the last
                        // of 5 cards gives 4 again.
                        val next = (index + delta).coerceIn(0, cards.size - 1)
                        if (next != index) {
                            // Direction is recorded only on a real move, so a bounce at either end
                            // keeps the previous direction.
                            direction = delta
                            savedIndex = next
                        }
                    }

                    // Stage receives the local step function, so its taps share this closure's
                    // index and card count.
                    Stage(facts!!, card, index, direction, onCardAction, animationsOff, largeText, stageModifier, ::step)
                    // Cue shown whenever there is a next slide; hidden from accessibility services.
                    if (!isLast) {
                        val tapMore = stringResource(R.string.wrapped_tap_more)
                        val cueStyle = SelmelioType.hand(18f)
                        InkText(
                            text = tapMore,
                            style = cueStyle.copy(color = Color(0xFF2B1236).copy(alpha = 0.6f), textAlign = TextAlign.Center),
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    }
                }
                // In the large-text layout the buttons sit under the card, inside the
                // scroll. The normal layout's bar is below.
                if (largeText && hasRecap && (cards.isEmpty() || isLast)) {
                    // The restart sets direction to -1 before returning to slide 0, so the jump
                    // back counts as a backward move.
                    Buttons(cards.isNotEmpty(), model, onClose, { direction = -1; savedIndex = 0 }, largeText)
                }
            }
            // This sits outside the weighted body, which pins the bar to the bottom; its largeText
            // check is the opposite of the one above, so only one of the two Buttons calls ever
            // renders.
            if (!largeText && hasRecap && (cards.isEmpty() || isLast)) {
                Buttons(cards.isNotEmpty(), model, onClose, { direction = -1; savedIndex = 0 }, largeText)
            }
        }
    }
}
