/*
 * Draws one tappable lane of the snack-catching game and recomputes, on each frame tick, which of
 * its snacks are falling, which one is the catch target, whether a snack is in reach and which
 * recent claims to show. Every derived value reads frame.value so it is recomputed when the frame
 * counter changes, and times are in the same milliseconds that SnackSchedule.landsAt returns. The
 * results go to laneContent for drawing, while the haptic tick and the accessibility state follow
 * reachable.
 */
package com.selmelio.app.game

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.core.model.GameState
import com.selmelio.core.model.SnackSchedule

/** Background fill for each of the three lanes. */
private val laneFills = listOf(0xFFFFD9E6, 0xFFFFF4C8, 0xFFC9F5DF)

@Composable
private fun Lane(
    lane: Int,
    game: GameState,
    state: GameScreenState,
    serverNow: () -> Double,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon,
    off: Boolean,
    playing: Boolean,
    enabled: Boolean,
    view: View,
    modifier: Modifier,
    onTap: () -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    // lane indexes laneFills directly, so only 0, 1 and 2 are valid here; the label and test tag
    // use lane + 1.
    val fill = Color(laneFills[lane])
    val name = stringResource(R.string.game_lane_a11y, lane + 1)
    val nowName = stringResource(R.string.game_snack_now)
    val tapHint = stringResource(R.string.game_lane_hint)
    // The snack currently in reach of this lane, re-read on every frame.
    val inReach by remember(game, playing) {
        // Keyed on game and playing because both are captured as plain values; a new game instance
        // or a change in play state builds a fresh derived state.
        derivedStateOf {
            // Reading frame.value registers the frame counter as a dependency; serverNow() alone
            // would not trigger recomputation as time passes.
            frame.value
            if (playing) game.snackInReach(lane, serverNow()) else null
        }
    }
    // A snack that is already claimed is not reachable.
    val reachable = inReach.let { it != null && !game.isClaimed(it) }
    // Haptic tick whenever a snack comes into reach.
    LaunchedEffect(reachable) { if (reachable) view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
    // Indices of the snacks scheduled for this lane.
    val mine = remember(game.seed) {
        // Rebuilt only when the seed changes; for example, snackLanes [0, 2, 0, 1] gives lane 0
        // the indices [0, 2].
        game.snackLanes.withIndex().filter { it.value == lane }.map { it.index }
    }
    // Without a start time, 0.0 is used as the base for every landing time.
    val startsAt = game.startsAt ?: 0.0
    // Unclaimed snacks of this lane from 2.2 s before landing until 0.3 s after.
    val falling = remember(game, playing) {
        derivedStateOf {
            frame.value
            val now = serverNow()
            if (!playing) {
                emptyList()
            } else {
                mine.filter {
                    val landsAt = SnackSchedule.landsAt(startsAt, it)
                    // A snack landing at 10000 is listed while now runs from 7800 through 10300,
                    // inclusive at both ends.
                    !game.isClaimed(it) && now >= landsAt - 2200.0 && now <= landsAt + 300.0
                }
            }
        }
    }
    // This lane's first unclaimed snack landing within the next 2.8 s, or landed at most 0.3 s ago.
    val shownSnack = remember(game, playing) {
        derivedStateOf {
            frame.value
            val now = serverNow()
            if (!playing) {
                null
            } else {
                mine.firstOrNull {
                    val untilLanding = SnackSchedule.landsAt(startsAt, it) - now
                    // This window reaches 2800 ms ahead against 2200 for falling, so a snack can
                    // be the target before it is drawn falling; for example, landing at 10000 with
                    // now 7200 gives untilLanding 2800, which is included.
                    !game.isClaimed(it) && untilLanding >= -300.0 && untilLanding <= 2800.0
                }
            }
        }
    }
    // Claims on this lane made within the last 600 ms of frame time.
    val claims = state.claims
    val laneClaims = remember(claims) {
        derivedStateOf {
            // Claim age is measured against frame.value, not serverNow(); a claim born at 1000
            // counts for now 1000 through 1599, and is dropped at 1600 or when now is before its
            // birth.
            val now = frame.value
            state.claims.filter {
                // Claims with no recorded birth frame in claimAt are never shown.
                it.lane == lane && (claimAt[it.seq]
                    ?.let { born -> now - born in 0L until 600L } ?: false)
            }
        }
    }
    BoxWithConstraints(
        modifier
            // Hard ink shadow offset 3 dp behind the lane.
            .drawBehind {
                // Placed before clip in the chain, so the offset shadow is not cut off by the
                // rounded clip.
                drawRoundRect(
                    color = ink(),
                    topLeft = Offset(3.dp.toPx(), 3.dp.toPx()),
                    size = size,
                    cornerRadius = CornerRadius(22.dp.toPx()),
                )
            }
            .clip(shape)
            .background(fill)
            .border(3.dp, ink(), shape)
            .clickable(
                enabled = enabled,
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = tapHint,
                role = Role.Button,
                onClick = onTap,
            )
            .semantics(mergeDescendants = true) {
                contentDescription = name
                // When nothing is reachable, the state description is cleared to an empty string.
                stateDescription = if (reachable) nowName else ""
            }
            .testTag("game_lane_${lane + 1}"),
    ) {
        // The .value reads happen here, so the lane content recomposes whenever any derived result
        // changes.
        laneContent(
            tooSoon = tooSoon,
            n = lane,
            frame = frame,
            reachable = reachable,
            off = off,
            startsAt = startsAt,
            serverNow = serverNow,
            state = state,
            claimAt = claimAt,
            catchTarget = shownSnack.value,
            nowIn = inReach,
            fill = fill,
            falling = falling.value,
            claims = laneClaims.value,
        )
    }
}
