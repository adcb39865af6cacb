/*
 * Draws the snack-catching game screen. snackFrame turns the shared clock time and a snack's
 * landing time into its position, sway and fade. SnackSnatchScreen reads the game state, runs one
 * frame clock, records when each claim was first seen, handles back presses and announces score
 * rises. It then hands all of that state to the content builder.
 */
package com.selmelio.app.game

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState
import kotlin.math.sin
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selmelio.app.ui.Gingham
import com.selmelio.core.model.GameId
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.core.art.GameArt
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.rules.displayMood
import java.time.Instant
import kotlin.math.min
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import com.selmelio.app.design.Chip
import com.selmelio.core.art.drawPet
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.selmelio.core.model.SnackSchedule
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.width
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.max
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight

private const val CLAIM_MS = 600L

/** Time a snack takes to fall from above the board down to its catch line. */
private const val FALL_MS = 2200.0

/** Background fills for the lanes. */
private val laneFills = listOf(0xFFFFD9E6L, 0xFFFFF4C8L, 0xFFC9F5DFL)

/** Test tag prefix for a falling snack. */
const val GAME_SNACK_TAG = "game_snack_"

/** Test tag prefix for a lane. */
const val GAME_LANE_TAG = "game_lane_"

/** Position, sway and fade of a snack that lands on [catchY] at [landsAt]. */
fun snackFrame(
  nowMs: Double,
  landsAt: Double,
  size: Float,
  catchY: Float,
): SnackFrame {
  // Fall progress is 0 at landsAt minus FALL_MS and 1 at landsAt, so 1100 ms before landing t is
  // 0.5.
  val t = ((nowMs - (landsAt - FALL_MS)) / FALL_MS).coerceIn(0.0, 1.0)
  // Fade progress over the 300 ms after landing, which takes alpha from 1 to 0 and scale from 1 to
  // 0.85.
  val post = ((nowMs - landsAt) / 300.0).coerceIn(0.0, 1.0).toFloat()
  val half = size / 2f
  val x = 0f
  // With size 100 and catchY 500, y runs from -100 at t 0 to 415 at t 1, which is catchY minus
  // 0.85 of size.
  val y = -size / 2f + (catchY - 0.35f * size + half) * t.toFloat() - half
  // Rocks up to 6 degrees through one and a half cycles, and is back at 0 when the snack lands.
  val sway = (6.0 * sin(t * 3.0 * Math.PI)).toFloat()
  return SnackFrame(
    transform = GameTransform(tx = x, ty = y, rot = sway, sx = 1f - 0.15f * post, sy = 1f - 0.15f * post),
    alpha = 1f - post,
  )
}

@Composable
fun SnackSnatchScreen(
  couple: CoupleState,
  state: GameScreenState,
  env: GameEnv,
  serverNow: () -> Double,
  actions: GameActions,
  modifier: Modifier = Modifier,
) {
  val game = state.game ?: return
  val reduce = rememberAnimationsOff()
  val over = game.phase == GameState.Phase.OVER
  val countdown = game.phase == GameState.Phase.COUNTDOWN

  // One frame clock for the whole screen, stopped once the game is over.
  val frameMs = rememberFrameMillis(!over)

  val quit = remember { mutableStateOf(false) }
  val view = LocalView.current
  // Once the game is over, back ends the screen; before that it only sets quit.
  val dismissEnd = remember(over, actions) { { if (over) actions.onDismissEnd() else { quit.value = true } } }
  BackHandler(enabled = true, onBack = dismissEnd)

  val myId = state.myId
  val partnerId = couple.partner.id

  // Remember the frame at which each claim seq was first seen.
  val startsAt = game.startsAt
  // Keyed on startsAt so a new game starts with an empty map, while a seq already recorded keeps
  // its first frame.
  val firstSeen = remember(startsAt) { mutableStateMapOf<Int, Long>() }
  LaunchedEffect(state.claimCount) {
    for (c in state.claims) if (c.seq !in firstSeen) firstSeen[c.seq] = frameMs.value
  }

  val tooSoon = remember { mutableStateOf<TooSoon?>(null) }

  // Announce and buzz whenever my score goes up.
  val snatched = stringResource(R.string.game_snatched_a11y, game.scores[myId] ?: 0)
  // Starts at the current score so that the first composition makes no announcement or buzz.
  var lastScore by remember { mutableIntStateOf(game.scores[myId] ?: 0) }
  LaunchedEffect(game.scores[myId]) {
    val score = game.scores[myId] ?: 0
    if (score > lastScore) {
      view.announceForAccessibility(snatched)
      view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }
    lastScore = score
  }

  GameScreenFrame(modifier) {
    SnackSnatchContent(game, state, couple, env, actions, reduce, countdown, over, serverNow, firstSeen, frameMs, view, quit, tooSoon)
  }
}

/*
 * Draws the Snack Snatch game screen over a gingham backdrop: a scrollable column holding the top
 * bar, scoreboard, lanes and a note, with the end and quit layer on top. The leave-confirm flag
 * and the too-soon flag are owned by the caller and only read and written here through delegates,
 * so the top bar, the lane tap handler, the note and EndAndQuit all see the same values. The lanes
 * and the note read the `reachable` lambda and the `clock` state on each use, so each read gets
 * the current reach and time.
 */
/* ─────────────────────────────── backdrop ─────────────────────────────── */

@Composable
private fun BoxScope.SnackSnatchContent(
    game: GameState,
    screen: GameScreenState,
    couple: CoupleState,
    env: GameEnv,
    actions: GameActions,
    isLive: Boolean,
    showQuit: Boolean,
    isWaiting: Boolean,
    reachable: () -> Double,
    claims: SnapshotStateMap<Int, Long>,
    clock: State<Long>,
    view: View,
    leaveConfirmState: MutableState<Boolean>,
    tooSoonState: MutableState<TooSoon?>,
) {
    // The top bar sets this to true, and EndAndQuit gets a setter so it can clear it.
    var leaveConfirm by leaveConfirmState
    // Holds at most one flagged tap, so a newer too-soon tap replaces the older one.
    var tooSoon by tooSoonState

    // Drawn first in the Box, outside the inset padding, so the pattern fills the whole screen
    // behind the bars.
    Gingham(base = Color(0xFFFFE4CF), stripe = Color(0xFFFF4D3D).copy(alpha = .10f))
    // `maxHeight` inside this block is the height left after the system bars and cutouts are
    // padded away.
    BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)          // at least a screen tall, so the lanes can take the leftover height
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            /* ───────── TOP BAR ───────── */
            GameTopBar(
                GameId.SNACKSNATCH, game, showQuit,
                reachable, { leaveConfirm = true }
            )

            /* ───────── SCOREBOARD ───────── */
            Scoreboard(
                game, screen, couple,
                clock, claims, isLive
            )

            /* ───────── THE LANES ───────── */
            Lanes(
                couple, game, screen, env,
                reachable, clock, claims, tooSoon,
                showQuit, isLive,
                view,
                Modifier.weight(1f),
            ) { lane ->
                // a tap with no free snack in reach is flagged as too soon; the tap is still sent
                val snack = game.snackInReach(lane, reachable())
                // A snack that is in reach but already claimed counts the same as no snack at all.
                if (snack == null || game.isClaimed(snack)) {
                    // The lane and the clock reading at the moment of the tap are both kept, and
                    // the lanes and the note receive them.
                    tooSoon = TooSoon(lane, clock.value)
                }
                // Called on every tap, flagged or not, so the flag only changes what is shown on
                // this screen.
                actions.onLane(lane)
            }

            /* ───────── NOTE ───────── */
            if (!isWaiting) {
                // Left out entirely while waiting. It gets the partner's name and whether the
                // socket is live.
                Note(
                    game, screen, couple.partner.name,
                    reachable, clock, claims,
                    tooSoon, env.socketLive
                )
            }
        }
    }

    // Declared after BoxWithConstraints in the same Box, so it draws above the game content.
    EndAndQuit(
        isWaiting, leaveConfirm,
        { leaveConfirm = it },
        couple, screen, env, actions,
        isLive,
    )
}

/*
 * Draws the game's scoreboard row, pairing the local player and the partner. Each side's score
 * comes from game.scores by id, with a missing id counting as 0. Each side is drawn by a ScoreBox
 * with that side's pet look, tint, tilt and a pop scale. The pop scale is worked out from the
 * shared frame clock minus the wall time that claimAt stores under the latest claim's seq, so the
 * latest claimer's sticker animates as frames advance. Accessibility tools read the whole row as
 * one score description.
 */
@Composable
private fun Scoreboard(
    game: GameState,
    state: GameScreenState,
    couple: CoupleState,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    off: Boolean,
) {
    val myId = state.myId
    val theirId = couple.partner.id
    val myScore = game.scores[myId] ?: 0
    val theirScore = game.scores[theirId] ?: 0
    val scoreDesc = stringResource(
        R.string.game_you_score, myScore, couple.partner.name, theirScore,
    )
    // At a font scale of 1.3, stack is false and size is 64; from 1.5 up, stack is true and size
    // drops to 48.
    val stack = LocalDensity.current.fontScale >= 1.5f
    val size = if (stack) 48 else 64

    val bob = rememberBobClock(off)

    // This is remembered with no keys, so it is captured once. Moods recomputed later, when a pet
    // or status changes, still use this first instant.
    val frameNow = remember { Instant.now() }
    // My pet's mood takes the partner's status, so this look is keyed on both. The partner's look
    // below is keyed on their pet only.
    val myLook = remember(couple.myPet, couple.partner.status) {
        couple.myPet.look(displayMood(couple.myPet, frameNow, couple.partner.status))
    }
    val theirLook = remember(couple.theirPet) {
        couple.theirPet.look(displayMood(couple.theirPet, frameNow))
    }
    // Sticker size follows the font scale, capped at 96.
    val stickerSize = min(LocalDensity.current.fontScale * 60f, 96f)
    val you = stringResource(R.string.game_you)

    @Composable
    fun Player(
        look: PetLook,
        id: String,
        name: String,
        score: Int,
        colour: Color,
        tilt: Float,
        flipped: Boolean,
        tag: String,
        modifier: Modifier,
    ) {
        // The arguments are positional, so their order must match ScoreboardPlayer's
        // parameters.
        ScoreboardPlayer(
            frame, state, claimAt, off, stickerSize, size, bob, stack, look, id, name, score, colour, tilt, flipped, tag, modifier,
        )
    }

    // The whole row reads as the running score line.
    Row(
        Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                contentDescription = scoreDesc
                testTag = "game_scoreboard"
            },
        // Past 1.5× font scale the score panels share the width and the VS sticker is dropped.
        horizontalArrangement = when {
            stack -> Arrangement.spacedBy(12.dp)
            else -> Arrangement.SpaceBetween
        },
        verticalAlignment = Alignment.Top,
    ) {
        // The weight is applied only when stacked, giving both panels equal shares of the row.
        val panels = if (stack) Modifier.weight(1f) else Modifier
        // My panel is the unflipped one, tinted pink and tilted 5°. The partner's panel below
        // mirrors it, flipped and tilted −5°.
        Player(myLook, myId, you, myScore, Color(0xFFFFD9E6), 5f, false, "game_sticker_me", panels)

        if (!stack) {
            // The VS sticker doodle, rotated 4°.
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .size(52.dp)
                    .rotate(-4f),
                contentAlignment = Alignment.Center,
            ) {
                // The sticker art is remembered, so it is built once rather than on every
                // recomposition.
                val vs = remember { GameArt.sticker(Color(0xFFFFD23F)) }
                GameArtCanvas(pic = vs, modifier = Modifier.fillMaxSize())
                InkText(stringResource(R.string.game_vs), SelmelioType.shout(22f).copy(textAlign = TextAlign.Center))
            }
        }

        Player(theirLook, theirId, couple.partner.name, theirScore, Color(0xFFC9F5DF), -5f, true, "game_sticker_partner", panels)
    }
}

/*
 * Draws one scoreboard entry: a pet on a canvas, a score sticker and a name chip in a centred
 * column. The sticker and pet are built as local composable lambdas so both layouts reuse the same
 * content. The sticker's layer transform is a remembered lambda handed to gameLayer, and `stacked`
 * picks between a vertical stack and the sticker overlaid on the pet.
 */
// Scale for a player's sticker, popping right after their latest claim.
private fun scoreboardPop(
    state: GameScreenState,
    frame: State<Long>,
    off: Boolean,
    claimAt: SnapshotStateMap<Int, Long>,
    playerId: String,
): GameTransform {
        // Only the very last claim counts, and only if playerId made it. Otherwise t stays null,
        // and popScale gets null for this sticker.
        val last = state.claims.lastOrNull().takeIf { it?.by == playerId }
        val seqWall = last?.let { claimAt[it.seq] }
        // Elapsed time is the difference divided by 1000, so a difference of 2_500 gives t = 2.5.
        // Reading frame.value here makes this work rerun as the clock changes.
        val t = if (seqWall == null) null else (frame.value - seqWall) / 1_000.0
        val p = popScale(t, off)
        return GameTransform(sx = p, sy = p)
}

// Scoreboard player entry: the pet drawn on a canvas, a tagged score sticker and a name chip.
@Composable
private fun ScoreboardPlayer(
    scoreState: State<Long>,
    screen: GameScreenState,
    marks: SnapshotStateMap<Int, Long>,
    cheering: Boolean,
    unit: Float,
    petSize: Int,
    bob: State<Double>,
    stacked: Boolean,
    look: PetLook,
    who: String,
    name: String,
    score: Int,
    fill: Color,
    tilt: Float,
    flipped: Boolean,
    tag: String,
    modifier: Modifier,
) {
    // The transform lambda is remembered on scoreState, screen, marks, cheering and who, so a new
    // lambda is made only when one of those keys changes.
    val sticker: @Composable (Modifier) -> Unit = { m ->
        val transform = remember(scoreState, screen, marks, cheering, who) {
            {
                // The score value is read and discarded, so the read is recorded wherever the
                // transform runs.
                scoreState.value
                scoreboardPop(screen, scoreState, cheering, marks, who)
            }
        }
        Box(m.gameLayer(transform = transform).testTag(tag)) {
            ScoreSticker(score, fill, unit.dp, 24f, Modifier.rotate(tilt), 14.dp)
        }
    }
    // The canvas is petSize dp square, and the pet is drawn at the time bob holds
    // from bob.
    val pet: @Composable () -> Unit = {
        Canvas(Modifier.size(petSize.dp)) {
            drawPet(look, bob.value, calm = cheering)
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // When stacked, the column holds the pet, then the sticker, then the chip, 2dp apart.
        if (stacked) {
            pet()
            sticker(Modifier)
        } else {
            // The side padding is 0.4 × unit dp, so unit 10 gives 4dp.
            Box(Modifier.padding(horizontal = (0.4f * unit).dp)) {
                // The pet is placed first, so the sticker draws on top of it; with petSize 50 the
                // sticker shifts 30dp right, or 30dp left when flipped, and 8dp down.
                pet()
                // The sticker sits scaled down at the pet's bottom corner, on the side it faces.
                sticker(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .offset(((if (flipped) -petSize else petSize) * 0.6f).dp, 8.dp)
                        .graphicsLayer {
                            // The graphicsLayer scale shrinks only the drawing; the sticker keeps
                            // its full size in layout.
                            scaleX = 0.8f
                            scaleY = 0.8f
                        },
                )
            }
        }
        // The chip is capped at 140dp wide when stacked and at 120dp beside the overlay.
        Chip(name, Modifier.widthIn(max = if (stacked) 140.dp else 120.dp), fill)
    }
}

/*
 * Derives play and connection flags from the game state and environment, then lays out the lane
 * area inside a sized box.
 */
// Lane area: fills the width, at least 220dp tall, laid out in a constraints-aware box.
@Composable
private fun Lanes(
    couple: CoupleState,
    game: GameState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon?,
    counting: Boolean,
    off: Boolean,
    view: View,
    modifier: Modifier,
    onLaneTap: (Int) -> Unit,
) {
    val phase = game.phase
    // Only the PLAYING phase gives true, and every other phase gives false.
    val playing = phase == GameState.Phase.PLAYING
    // Read from env on each recomposition rather than held as local state.
    val socketLive = env.socketLive
    // The caller's modifier comes first, so full width and the minimum height are chained after
    // it.
    BoxWithConstraints(modifier.fillMaxWidth().heightIn(min = 220.dp)) {
        LanesContent(
            socketLive, playing, counting, game, serverNow, off, view, state, frame, claimAt, tooSoon, onLaneTap,
        )
    }
}

/*
 * Lays out the three lanes of the snack snatch game and the overlays drawn on top of them. The
 * lane row is drawn first, then the countdown shading and numeral, the GO chip and the
 * reconnecting chip, so each later layer draws above the lanes. Countdown state comes from
 * `game.countdownNumber(elapsedSec())`, and each new numeral triggers a haptic ping through
 * `tactilePing`. The GO cue compares the previous `counting` value with the current one, so it
 * appears only when a live countdown ends.
 */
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
    laneStates: State<Long>,
    laneSurges: SnapshotStateMap<Int, Long>,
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
            Numeral(tick, maxWidth.value, maxHeight.value, isFlipped, announce = dismissNumeral)
            // Keyed on `tick`, so it runs once per new numeral; a countdown of 3, 2, 1 gives two
            // soft pings and then a strong one.
            LaunchedEffect(tick) {
                tactilePing(view, if (tick == 1) TactileStrength.Strong else TactileStrength.Soft)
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
            fill = Color(0xFFFFD23F),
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

/*
 * Draws one tappable lane of the snack-catching game and recomputes, on each frame tick, which of
 * its snacks are falling, which one is the catch target, whether a snack is in reach and which
 * recent claims to show. Every derived value reads frame.value so it is recomputed when the frame
 * counter changes, and times are in the same milliseconds that SnackSchedule.landsAt returns. The
 * results go to laneContent for drawing, while the haptic tick and the accessibility state follow
 * reachable.
 */
@Composable
private fun Lane(
    lane: Int,
    game: GameState,
    state: GameScreenState,
    serverNow: () -> Double,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon?,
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
                    !game.isClaimed(it) && now >= landsAt - FALL_MS && now <= landsAt + 300.0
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
                    ?.let { born -> now - born in 0L until CLAIM_MS } ?: false)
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
        Lane(
            tooSoon = tooSoon,
            index = lane,
            tick = frame,
            canClaim = reachable,
            claimed = inReach?.let { game.isClaimed(it) } ?: false,
            startAt = startsAt,
            progressFn = serverNow,
            script = state,
            landedAt = claimAt,
            effIndex = inReach ?: shownSnack.value,
            myLastIndex = state.claims.lastOrNull { it.by == state.myId }?.index,
            accent = fill,
            retracts = falling.value,
            claims = laneClaims.value,
        )
    }
}

/*
 * Draws one lane of the snack-catching game as layers stacked inside one box: a track line, a slot
 * badge, an optional dashed claim frame, the catcher art, then either the lane's claimed snack or
 * its falling snacks, and last a fading marker for each claim. All sizes and positions are plain
 * floats in dp units, taken from the lane's measured size, so every layer shares the same track
 * height and snack size. Motion comes from lambdas that read the shared tick state and the
 * progressFn clock. Claim ages come from the landedAt map, so moving parts update without new
 * parameters being passed in.
 */
/** One lane: track, slot number, catcher art, snacks and claim markers. */
@Composable
private fun Lane(
    index: Int,
    canClaim: Boolean,
    claimed: Boolean,
    accent: Color,
    progressFn: () -> Double,
    tick: State<Long>,
    startAt: Double,
    script: GameScreenState,
    landedAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon?,
    /** Current schedule index, shown at the catch line once claimed. */
    effIndex: Int?,
    myLastIndex: Int?,
    retracts: List<Int>,
    claims: List<SnackClaim>,
) {
    // BoxWithConstraints supplies the lane's maxWidth and maxHeight, and every offset below is
    // derived from them.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width is kept as a plain float of dp units; positions are built from it and turned
        // back into dp with .dp.
        val laneWidth = maxWidth.value
        // The catcher leaves 8 on each side, which matches its x offset of 8. A lane narrower than
        // 16 gives zero rather than a negative width. The catcher's top sits 0.2 of this width
        // above the track.
        val ropeWidth = max(0f, laneWidth - 16f)
        // A snack takes 62 percent of the lane width, capped at 72: a 100-wide lane gives 62, and
        // a 200-wide lane gives 72.
        val snackSide = min(laneWidth * 0.62f, 72f)

        // Track — 0.84 down the lane.
        val trackY = maxHeight.value * 0.84f
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
            // Reading tick.value in the draw block makes the canvas redraw whenever tick changes,
            // so the track color follows tooSoon as the warning ages.
            tick.value
            // The track height becomes pixels here; in a lane 500 high, trackY is 420.
            val y = trackY.dp.toPx()
            // The track turns red only within 300 ms of a tooSoon warning that names this lane's index.
            val lineColor = if (tooSoon != null && tooSoon.lane == index && tick.value - tooSoon.at < 300) Color(0xFFFF6B6B) else Color.White.copy(alpha = 0.4f)
            drawLine(lineColor, Offset(0f, y), Offset(laneWidth.dp.toPx(), y), strokeWidth = 3.dp.toPx())
        }

        // Slot number badge (top-center).
        Box(Modifier.align(Alignment.TopCenter).padding(top = 10.dp).clearAndSetSemantics {}) {
            // The badge shows a one-based slot number, so index 0 is labeled 1.
            Chip("${index + 1}", fill = Color.White)
        }

        // Dashed frame while this lane can be claimed.
        if (canClaim) {
            androidx.compose.foundation.Canvas(Modifier.fillMaxSize().clearAndSetSemantics {}) {
                // Insetting the rectangle by this amount on every side, and shrinking its size by
                // twice the amount, keeps the 4-wide dashed stroke fully inside the lane.
                val sw = 7.dp.toPx()
                drawRoundRect(
                    Color(0xFFFFD23F),
                    topLeft = Offset(sw, sw),
                    size = Size(size.width - sw * 2, size.height - sw * 2),
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(
                        4.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(7.dp.toPx(), 6.dp.toPx()), 0f,
                        ),
                    ),
                )
            }
        }

        // Catcher art resting on the track.
        GameArtCanvas(
            remember(canClaim) { GameArt.laneCatcher(canClaim) },
            Modifier.align(Alignment.TopStart)
                .offset(x = 8.dp, y = (trackY - ropeWidth * 0.4f / 2f).dp)
                .width(ropeWidth.dp),
        )

        // A claimed lane draws no falling snacks, only the snack at effIndex resting on the catch
        // line; when effIndex is null, nothing is drawn there.
        if (claimed) {
            val snackIdx = effIndex
            if (snackIdx != null) {
                // Full alpha when this is my last claimed snack, dimmed otherwise.
                val flash by animateFloatAsState(
                    targetValue = if (myLastIndex == snackIdx) 1f else 0.45f,
                    animationSpec = tween(150),
                    label = "snackAlpha",
                )
                // The snack is centered across the lane, and its center sits 0.35 of the snack
                // size above the track: with trackY 420 and a side of 62, its top is at about 367.
                Box(
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(
                            x = ((maxWidth.value - snackSide) / 2f).dp,
                            y = (trackY - snackSide * 0.35f - snackSide / 2f).dp,
                        )
                        .size(snackSide.dp)
                        .gameLayer(
                            alpha = { flash },
                            transform = { GameTransform() },
                        )
                        .testTag("game_snack_$snackIdx"),
                ) {
                    // A rounded backing in the accent color, inset by 8 percent of the snack size,
                    // sits behind the snack art.
                    Box(
                        modifier = Modifier.fillMaxSize().padding((snackSide * 0.08f).dp)
                            .background(accent, RoundedCornerShape((snackSide * 0.3f).dp)),
                    )
                    // The art is remembered per snack index, so it is rebuilt only when the index
                    // changes.
                    GameArtCanvas(remember(snackIdx) { GameArt.snack(snackIdx) }, Modifier.fillMaxSize())
                }
            }
        } else {
            // Snacks falling in this lane.
            for (idx in retracts) {
                // The landing time for each retract index comes from startAt and is passed to
                // snackFrame, which derives both alpha and transform from the current progress.
                val landsAt = SnackSchedule.landsAt(startAt, idx)
                // Only x is fixed here; the vertical fall comes from the transform returned by
                // snackFrame, whose lambda reads tick.
                Box(
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(x = ((maxWidth.value - snackSide) / 2f).dp)
                        .size(snackSide.dp)
                        .gameLayer(
                            alpha = { snackFrame(progressFn(), landsAt, snackSide, trackY).alpha },
                            transform = {
                                tick.value
                                snackFrame(progressFn(), landsAt, snackSide, trackY).transform
                            },
                        )
                        .testTag("game_snack_$idx"),
                ) {
                    GameArtCanvas(remember(idx) { GameArt.snack(idx) }, Modifier.fillMaxSize())
                }
            }
        }

        // Claim markers: a "+1" chip that floats up and fades out.
        for (claim in claims) {
            // The marker's tint depends on whether this claim's id matches this player's id.
            val mine = claim.by == script.myId
            // Age is measured from the frame landedAt recorded for the claim, and the lambda reads
            // tick so it is evaluated again on every tick. A claim not yet in the map counts as
            // age 0.
            val age = {
                tick.value
                claimAge(tick, landedAt, claim)
            }
            // The popping snack appears only in unclaimed lanes and fades while it grows over an
            // age of 0.25. At age 0.125 its alpha is 0.5 and its scale 1.15; at 0.25 its alpha is
            // 0 and its scale 1.3.
            if (!claimed) {
                // The claimed snack pops bigger while fading out at the catch line.
                Box(
                    modifier = Modifier.align(Alignment.TopStart)
                        .offset(
                            x = ((maxWidth.value - snackSide) / 2f).dp,
                            y = (trackY - snackSide * 0.35f - snackSide / 2f).dp,
                        )
                        .size(snackSide.dp)
                        .gameLayer(
                            alpha = { (1f - age() / 0.25f).coerceIn(0f, 1f) },
                            transform = {
                                tick.value
                                val s = 1f + (age() / 0.25f).coerceIn(0f, 1f) * 0.3f
                                GameTransform(sx = s, sy = s)
                            },
                        ),
                ) {
                    GameArtCanvas(remember(claim.index) { GameArt.snack(claim.index) }, Modifier.fillMaxSize())
                }
            }
            // The +1 chip sits 55 above the track and fades out over an age of 0.6. In an
            // unclaimed lane it also rises by up to 28, so at age 0.3 it is at half alpha and 14
            // higher. In a claimed lane it fades in place.
            Box(
                modifier = Modifier.align(Alignment.TopCenter)
                    .offset(y = (trackY - 40f - 15f).dp)
                    .clearAndSetSemantics {}
                    .gameLayer(
                        alpha = { (1f - age() / 0.6f).coerceIn(0f, 1f) },
                        transform = {
                            tick.value
                            GameTransform(ty = if (!claimed) (age() / 0.6f).coerceIn(0f, 1f) * -28f else 0f)
                        },
                    ),
            ) {
                Chip("+1", fill = Color(if (mine) 0xFFFFD9E6 else 0xFFC9F5DF))
            }
        }
    }
}

/*
 * Draws and labels the snack-catching lanes. One helper draws a dashed guide for each lane.
 * Another turns the first-seen time of a claim into an age in seconds. The composable picks one
 * status line from the game phase, the connection, and recent taps and claims, then crossfades to
 * it. The status is re-evaluated as the `frame` clock ticks, and it reads the shared `claimAt` map
 * without writing to it.
 */
// Dashed guide line down the middle of a lane; it lights up briefly after a too-early tap on this lane.
private fun DrawScope.drawLaneGuide(tooSoon: TooSoon?, off: Float, track: Float, lane: Int, now: State<Long>) {
    // The guide is hot only within 300 ms of a too-early tap on this same lane. For example, a tap
    // at 1000 and a frame at 1250 gives 250, which is hot; at 1300 it is not.
    val hot = tooSoon != null && tooSoon.lane == lane && now.value - tooSoon.at < 300
    // Values are scaled by density, so the guide sits at x equal to half of `off` and runs from 40
    // down to `track`.
    val s = density
    drawLine(
        color = if (hot) Color(0xFFFF4D3D) else ink(),
        start = Offset(off * s / 2f, 40f * s),
        end = Offset(off * s / 2f, track * s),
        strokeWidth = 2f * s,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * s, 8f * s)),
        alpha = if (hot) 0.9f else 0.25f,
    )
}

// Seconds since the claim was first seen; 0 if it has not been recorded yet.
private fun claimAge(now: State<Long>, since: SnapshotStateMap<Int, Long>, it: SnackClaim): Float =
    (now.value - (since[it.seq] ?: now.value)) / 1000f

// Status line under the lanes, derived from the phase, the connection and recent claims.
@Composable
private fun Note(
    game: GameState,
    state: GameScreenState,
    partner: String,
    serverNow: () -> Double,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon?,
    live: Boolean,
) {
    // Strings are resolved here because `stringResource` is composable and cannot be called inside
    // the `derivedStateOf` lambda.
    val get = stringResource(R.string.game_get_ready_dots)
    val connectionLost = stringResource(R.string.game_reconnecting)
    val already = stringResource(R.string.game_too_soon)
    val alone = " "
    val gotOne = stringResource(R.string.game_partner_got_one, partner)
    val go = stringResource(R.string.game_now_bang)
    val catchThem = stringResource(R.string.game_catch_them)
    // A change to any key rebuilds the derived state. Frame ticks only recompute it, and `note`
    // changes only when the chosen string differs, so the crossfade does not restart every frame.
    val note by remember(game, tooSoon, live, state.claims) { derivedStateOf {
        val now = frame.value
        val serverTime = serverNow()
        val lastClaim = state.claims.lastOrNull()
        // The first match wins. For a partner claim first seen at 5000, a frame at 5600 gives 600,
        // which shows `gotOne`; at 5800 the check falls through. A claim whose time is not yet
        // recorded never matches.
        if (game.phase == GameState.Phase.COUNTDOWN) get else if (game.phase != GameState.Phase.PLAYING) alone else if (!live) connectionLost else if (tooSoon != null && now - tooSoon.at < 800) already else if (lastClaim != null && lastClaim.by != state.myId && (claimAt[lastClaim.seq]?.let { s -> now - s in 0L until 800L } ?: false)) gotOne else if ((0..2).any { val r = game.snackInReach(it, serverTime); r != null && !game.isClaimed(r) }) go else catchThem
    } }
    // With reduced motion the status switches instantly instead of crossfading.
    val animationsOff = rememberAnimationsOff()
    // The label `snackNote` only names this animation for tooling.
    Crossfade(note, Modifier.fillMaxWidth(), if (animationsOff) snap() else tween(200), "snackNote") { line: String -> Text(line, color = ink(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}

/** How firm a countdown ping feels: soft for each numeral, strong for the last one and GO. */
internal enum class TactileStrength { Soft, Strong }

/** One haptic ping on [view]; the strong one is the confirm buzz where the device has it. */
internal fun tactilePing(view: View, strength: TactileStrength) {
    view.performHapticFeedback(
        when (strength) {
            TactileStrength.Soft -> HapticFeedbackConstants.CLOCK_TICK
            TactileStrength.Strong ->
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS
        },
    )
}
