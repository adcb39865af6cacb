/*
 * Lays out the three lanes of the snack snatch game and the overlays drawn on top of them. The
 * lane row is drawn first, then the countdown shading and numeral, the GO chip and the
 * reconnecting chip, so each later layer draws above the lanes. Countdown state comes from
 * `game.countdownNumber(elapsedSec())`, and each new numeral triggers a haptic ping through
 * `tactilePing`. The GO cue compares the previous `counting` value with the current one, so it
 * appears only when a live countdown ends.
 */
package com.selmelio.app.game

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.core.model.GameState
import kotlinx.coroutines.delay

// Lane layout of the snack snatch screen: the lane row, the countdown overlay
// with its numeral, and the status chips shown over the lanes.
@Composable
private fun BoxWithConstraintsScope.LanesContent(
    connected: Boolean,
    isLive: Boolean,
    counting: Boolean,
    game: GameState,
    elapsedSec: () -> Double,
    isFlipped: Boolean,
    view: View,
    screenState: GameScreenState,
    laneStates: State<List<LaneState>>,
    laneSurges: SnapshotStateMap<Int, Double>,
    tooSoon: TooSoon?,
    onLaneTap: (Int) -> Unit,
) {
    // ── Lanes ─────────────────────────────────────────────────────────────────
    // A live game that lost its connection dims the lanes.
    Row(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (!connected && isLive) 0.6f else 1f },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The lane count is fixed at three, and every lane gets the same `isActive` value.
        for (index in 0 until 3) {
            // Lanes are active only in a connected live game once the countdown is over.
            val isActive = isLive && connected && !counting
            // Keyed on `onLaneTap` and `index`, so each lane keeps the same tap lambda across
            // recompositions until the callback itself changes.
            val onTap = remember(onLaneTap, index) { { onLaneTap(index) } }
            Lane(
                index,
                game,
                screenState,
                elapsedSec,
                laneStates,
                laneSurges,
                tooSoon,
                isFlipped,
                isLive,
                isActive,
                view,
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                onTap,
            )
        }
    }

    // Countdown overlay — drawn above the lanes so it hides the cards, and kept
    // out of the accessibility tree.
    if (counting) {
        // Uses the same spacing and `weight(1f)` split as the lane row, so each shaded box sits
        // exactly over one lane.
        Row(
            Modifier
                .fillMaxSize()
                .clearAndSetSemantics {},
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (index in 0 until 3) Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(ink().copy(alpha = 0.35f), RoundedCornerShape(22.dp)),
            )
        }
        // The tick is read from `elapsedSec()` at composition time; when `countdownNumber` returns
        // null, no numeral is drawn.
        game.countdownNumber(elapsedSec())?.let { tick ->
            val dismissNumeral = remember(view, tick) {
                { tactilePing(view, if (tick == 1) TactileStrength.Strong else TactileStrength.Soft) }
            }
            // Sizes come from the enclosing `BoxWithConstraintsScope`. Tapping the numeral gives a
            // strong ping on tick 1 and a soft ping on any other tick.
            Numeral(tick, maxWidth, maxHeight, isFlipped, onClick = dismissNumeral)
            // Keyed on `tick`, so it runs once per new numeral; a countdown of 3, 2, 1 gives three
            // soft pings.
            LaunchedEffect(tick) {
                tactilePing(view, TactileStrength.Soft)
            }
        }
    }

    // ── GO cue ────────────────────────────────────────────────────────────────
    val go = remember { mutableStateOf(false) }
    // Starts from the first `counting` value, so a screen that opens with no countdown never shows
    // GO.
    val wasCounting = remember { mutableStateOf(counting) }
    LaunchedEffect(counting, isLive) {
        // For example, `counting` goes from true to false while live: the old value is true and
        // the new one is false, so the strong ping fires and GO shows for 600 ms.
        if (wasCounting.value && !counting && isLive) {
            tactilePing(view, TactileStrength.Strong)
            go.value = true
            delay(600)
            go.value = false
        }
        // Updated after any cue, so the next change of `counting` or `isLive` compares against the
        // latest value.
        wasCounting.value = counting
    }
    // Anchored at the top start and offset to about the horizontal centre (minus 30 dp) and 40% of
    // the height (minus 16 dp).
    if (go.value) Box(
        Modifier.align(Alignment.TopStart)
            .offset(x = maxWidth / 2 - 30.dp, y = maxHeight * 0.4f - 16.dp)
            .graphicsLayer {
                // Scaled to 1.4 when not flipped and left at 1 when flipped.
                scaleX = if (isFlipped) 1f else 1.4f
                scaleY = if (!isFlipped) 1.4f else 1f
            },
    ) {
        Chip(
            stringResource(R.string.game_go),
            bg = Color(0xFFFFD23F),
        )
    }

    // ── Connection chrome ─────────────────────────────────────────────────────
    if (!connected && isLive) {
        // Uses the same condition as the lane dimming, so the chip shows exactly while the lanes
        // are faded.
        Box(Modifier.align(Alignment.TopCenter).padding(top = 4.dp)) {
            Chip(stringResource(R.string.game_reconnecting))
        }
    }

}
