/*
 * Draws the shared pieces every mini-game screen reuses: test tags for the play, invitation and
 * end cards, per-game tile fills and titles, a countdown chip and a confetti burst. The timer chip
 * asks the game state for the seconds left on each tick, using the supplied server clock. The
 * confetti burst replays a short animation whenever its count changes and draws nothing once the
 * animation ends.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GamePlay
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.rotate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import com.selmelio.core.art.GameArt
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.TransformOrigin
import android.view.View
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import com.selmelio.app.visit.confirmHaptic
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.heading
import com.selmelio.core.model.GameCopy
import com.selmelio.core.model.GameEndTitle
import kotlin.math.roundToInt
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Density
import kotlin.math.min
import androidx.compose.foundation.layout.widthIn
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.layout.BoxWithConstraints
import com.selmelio.core.model.Xorshift32

/**
 * Shared chrome for every mini-game: the pre-match invitation card and end-of-round
 * card, plus the common framing (title, HUD chips) each playable composable reuses.
 */

/** A local screen can show a gameplay layer plus optional end/invitation cards; tests
 * pin which one is visible via this tag. */
const val GAME_PLAY_CARD_TAG = "game_play_card"
const val GAME_INVITATION_TAG = "game_invitation"
const val GAME_END_CARD_TAG = "game_end_card"

/** The primary action button on a game card. */
const val GAME_MAIN_BUTTON_TAG = "game_main_button"

/** Per-tile test tag. */
fun gameTileTag(id: GameId): String = "game_tile_${id.raw}"

// Pastel fills + local ink, kept readable.
private fun inkColor(): Color = Color(0xFF2B1236)

private val NOTE_MS = 2_400L

/**
 * The when covers every GameId with no else branch, so adding a game will not compile until it
 * gets a fill here.
 */
private fun tileFill(id: GameId): Color = when (id) {
    GameId.SNACKSNATCH -> Color(0xFFFFE4CF)
    GameId.COPYCAT -> Color(0xFFC8D2FF)
    GameId.BALLOONBOP -> Color(0xFFDFF0FF)
}

/** Big-button / headline fonts flex down past 1.5x. */
@Composable
private fun isLargeText(): Boolean =
    LocalDensity.current.fontScale >= 1.5f

/** A game's headline on its intro card and HUD: Balloon Bop reads from a string
 * resource, any other game from the model's own [GameId.title]. */
@Composable
private fun gameTitle(id: GameId): String =
    when (id) {
        GameId.BALLOONBOP -> stringResource(R.string.game_balloon_bop)
        else -> id.title
    }

/** Remaining-time chip, recomposed every second; hidden from accessibility. */
@Composable
private fun TimerChip(
    target: Double?,
    state: GameState?,
    serverNow: () -> Double,
    modifier: Modifier = Modifier,
) {
    rememberSecondTick()
    // With no state the chip shows zero rather than hiding.
    val seconds = state?.secondsLeft(target, serverNow()) ?: 0
    Chip(gameClock(seconds), modifier.clearAndSetSemantics { })
}

/** A particle burst: where it starts (relative coords) and a `count` that mints a
 * fresh burst each time it changes. */
private data class ConfettiBurst(val at: Offset, val count: Int)

/**
 * Each burst particle picks its colour by index 0 to 5, so this list must keep at least six
 * entries.
 */
private val confettiColors =
    listOf(0xFFFF5FA2, 0xFFFFD23F, 0xFF3DDC97, 0xFF2F4BFF, 0xFFFF4D3D, 0xFFC8D2FF)
        .map { Color(it) }

/** Sparkle "rays" around the burst point: expands-and-fades over 380ms, outline only,
 * no background. */
@Composable
private fun ConfettiBurst(burst: ConfettiBurst) {
    // Keying on count gives a fresh Animatable starting at 0 for each new burst, which restarts
    // the animation.
    val t = remember(burst.count) { Animatable(0f) }
    LaunchedEffect(burst.count) {
        t.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
    }
    val p = t.value
    // Nothing is drawn before the first frame (p is 0) or after the animation finishes (p is 1),
    // so a spent burst leaves no residue.
    if (p <= 0f || p >= 1f) return // outside the animation: draw nothing
    Canvas(Modifier.size(220.dp)) {
        val center = burst.at
        val maxR = size.minDimension * 0.52f
        // Six particles sit 60° apart, and i = 0 starts at -π/2, which points straight up on
        // screen.
        repeat(6) { i ->
            val angle = (i / 6f) * (2f * PI.toFloat()) - PI.toFloat() / 2f
            // Particles fly out to 60% of the radius and vanish by p=0.85.
            val d = 26f + maxR * (0.6f * p)
            val x = center.x + cos(angle) * d
            val y = center.y + sin(angle) * d
            // Fading ends at p = 0.85. At p = 0.5, wonFrac ≈ 0.588, alpha ≈ 0.39 and the radius is
            // max(1.65, 1.2) = 1.65.
            val wonFrac = (p / 0.85f).coerceAtMost(1f)
            val a = 0.95f * (1f - wonFrac)
            drawCircle(
                color = confettiColors[i].copy(alpha = a),
                radius = maxOf(4f * (1f - wonFrac), 1.2f),
                center = Offset(x, y),
                style = Stroke(width = 1.6.dp.toPx()),
            )
        }
    }
}

/*
 * Renders the couple's game card. It derives one display mode from connectivity and invite flags,
 * then shows a header with a daily-count chip, the game tiles, a crossfading body for that mode
 * and an optional note. Local state holds the picked game and a timed note flag. The pick only
 * changes while idle or away, and in the other modes the open game overrides it for the tile
 * highlight. A launched effect shows the expired note for NOTE_MS and then calls onClearDeclined,
 * and an outline pulses over the card while an invite waits.
 */
/**
 * Game entry point and playing card: a sticker frame holding the header with
 * today's-count chip, the game picker, the mode-dependent body and a note slot.
 *
 * @param serverNow server clock handed to the mode body.
 * @param initialPick locally selected game used while idle or away.
 */
@Composable
fun GamePlayCard(
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
    initialPick: GameId? = GamePlay.offered.first(),
) {
    val animationsOff = rememberAnimationsOff()
    val largeText = isLargeText()
    val name = couple.partner.name
    // True only during the timed window run by the effect below; the note list gives it first
    // priority.
    var expiredNote by remember { mutableStateOf(false) }
    var pick by remember { mutableStateOf(initialPick) }
    // Branch order sets priority, so connectivity beats invites. For example, a dropped socket
    // with invitedMe true yields RECONNECTING, and an absent partner only matters when nothing is
    // invited or live.
    val mode = when {
        !env.deviceOnline -> Mode.OFFLINE
        !env.socketLive -> Mode.RECONNECTING
        state.invitedMe -> Mode.INVITED_ME
        state.iInvited || state.inviting -> Mode.WAITING
        state.isLive -> Mode.GAME_ON
        !env.partnerOnline -> Mode.AWAY
        else -> Mode.IDLE
    }
    // Tile taps change pick only in these two modes; in every other mode the tiles still render
    // but ignore taps.
    val pickable = mode == Mode.IDLE || mode == Mode.AWAY
    // Outside idle/away the open game wins, as long as it is still offered.
    val shownGame =
        if (!pickable) state.game?.game?.takeIf { it in GamePlay.offered } ?: pick
        else pick
    val game = state.game
    // Only an invite this user sent that expired counts here; an expired invite from the partner
    // triggers no note.
    val expiredMine =
        game != null && game.reason == GameState.Reason.EXPIRED && game.invitedBy == state.myId
    // The effect reads actions through this holder, so the newest callback runs after the delay
    // without restarting the effect.
    val actionsNow by rememberUpdatedState(actions)
    // Keyed on the tick and the flag, so a new decline or a change in expiredMine restarts the
    // timer. The old coroutine is cancelled mid-delay, and its clear call never runs.
    LaunchedEffect(state.declinedTick, expiredMine) {
        if (state.declinedTick > 0 || expiredMine) {
            expiredNote = true
            delay(NOTE_MS)
            expiredNote = false
            actionsNow.onClearDeclined()
        }
    }
    // A null count is treated as zero. From 3 upward the chip shows a fixed string instead of the
    // count, so 2 shows the count text and 3 does not.
    val todayCount = couple.games ?: 0
    val chip =
        if (todayCount >= 3) stringResource(R.string.game_chip_fun)
        else stringResource(R.string.game_chip_today, todayCount)
    // Uses the same threshold as chip, but below 3 it picks a separate accessibility string, which
    // replaces the chip's own semantics below.
    val chipA11y =
        if (todayCount >= 3) stringResource(R.string.game_chip_fun)
        else stringResource(R.string.game_chip_today_a11y, todayCount)
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier
            .fillMaxWidth()
            .sticker(Color.White, 24.dp, 5.dp)
            .testTag("game_play_card"),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val title: @Composable () -> Unit = {
                InkText(stringResource(R.string.game_card_title), SelmelioType.hand(22f))
            }
            val chipContent: @Composable () -> Unit = {
                InkText(
                    chip,
                    SelmelioType.hand(16f),
                    Modifier.clearAndSetSemantics { contentDescription = chipA11y },
                )
            }
            // Large text stacks the title over the chip; otherwise the title takes the leftover
            // width through weight and the chip sits at the end.
            if (largeText) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    title()
                    chipContent()
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) { title() }
                    chipContent()
                }
            }
            // Tiles sit side by side only with normal text and at least two offered games. With
            // one game or large text they stack, and the third argument is true only in the
            // stacked layout.
            if (!largeText && GamePlay.offered.size >= 2) {
                // IntrinsicSize.Max sizes the row to its tallest tile while weight splits the
                // width evenly.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (id in GamePlay.offered) {
                        GameTile(id, shownGame == id, false, animationsOff, Modifier.weight(1f)) {
                            if (pickable) pick = id
                        }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (id in GamePlay.offered) {
                        GameTile(id, shownGame == id, true, animationsOff) {
                            if (pickable) pick = id
                        }
                    }
                }
            }
            // Mode changes fade over 250 ms, or switch at once when animations are off. The body
            // gets pick rather than shownGame, so it sees the local selection even when the tiles
            // highlight the open game.
            Crossfade(
                targetState = mode,
                animationSpec = if (animationsOff) snap() else tween(250),
                label = "gameMode",
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    MainButton(it, name, state, largeText, serverNow, actions, pick ?: GamePlay.offered.first())
                }
            }
            // The timed expired note outranks the retry note, which outranks the away note; null
            // hides the note entirely.
            val note = when {
                expiredNote -> stringResource(R.string.game_expired_note)
                state.inviteTimedOut -> stringResource(R.string.game_retry_note)
                mode == Mode.AWAY -> stringResource(R.string.game_away_note)
                else -> null
            }
            if (note != null) {
                // A polite live region lets screen readers announce each new note without
                // interrupting.
                InkText(
                    note,
                    SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
                    Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        if (mode == Mode.INVITED_ME) {
            // Pulsing outline while an invite waits; steady when animations are off.
            val pulse =
                if (animationsOff) null
                else rememberInfiniteTransition(label = "gamePulse").animateFloat(
                    initialValue = 0.4f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
                    label = "pulse",
                )
            // matchParentSize lays the outline exactly over the card without changing its size.
            // Alpha swings between 0.4 and 1 over 700 ms each way, or stays at 1 with animations
            // off. The semantics are cleared so the outline stays decorative.
            Box(
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = pulse?.value ?: 1f }
                    .border(3.dp, Color(0xFFFFD23F), shape)
                    .clearAndSetSemantics { },
            )
        }
    }
}

/*
 * Thin wrappers let the play card read and write Compose MutableState holders for its expanded
 * flag and chosen GameId. The select helpers change the selection only when the caller's flag is
 * true.
 * MainButtonColumn reads the current selection and passes its value, not the holder, to
 * MainButton. Because that read happens during composition, changing the selection recomposes the
 * column.
 */
// Helpers for the play card: reading and writing its expanded flag and selected game,
// a tilted chip with a content description, the selection callbacks, and the column
// that lays out the main button.

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value notifies Compose, so any composable that read the flag recomposes.
 */
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedGame(state: MutableState<GameId>): GameId = state.value

@Composable
private fun GamePlayCardChip(text: String, description: String) {
    // The chip is turned 3 degrees counterclockwise and gets an accessibility description, and its
    // colour is a fixed opaque ARGB literal.
    Chip(
        text,
        Modifier.rotate(-3f).semantics { contentDescription = description },
        Color(0xFFFFD23F),
    )
}

// Selection only takes effect while selecting is allowed.
private fun selectFromFirstList(canSelect: Boolean, id: GameId, state: MutableState<GameId>) {
    // When canSelect is false nothing happens and the previous selection stays.
    if (canSelect) {
        state.value = id
    }
}

/**
 * Behaves exactly like selectFromFirstList.
 */
private fun selectFromSecondList(canSelect: Boolean, id: GameId, state: MutableState<GameId>) {
    if (canSelect) {
        state.value = id
    }
}

@Composable
private fun MainButtonColumn(
    partner: String,
    state: GameScreenState,
    large: Boolean,
    serverNow: () -> Double,
    actions: GameActions,
    selected: MutableState<GameId>,
    mode: Mode,
) {
    // The 10 dp spacing only applies between children; the single button is centred horizontally.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MainButton(mode, partner, state, large, serverNow, actions, selectedGame(selected))
    }
}

/*
 * Renders one selectable game tile as a composable: a clickable sticker card holding the game's
 * art and title, surrounded by a dashed ring when picked. The caller owns the picked state and
 * receives taps through onPick; the tile only reflects isPicked, off and row. Accessibility text,
 * the click label and the test tag are all derived from the GameId.
 */
// A single game tile: a sticker card with the game's art and title, laid out
// as a row or a column. Picked tiles get a dashed ring and a slight scale-up.
@Composable private fun GameTile(
    id: GameId,
    isPicked: Boolean,
    row: Boolean,
    off: Boolean,
    modifier: Modifier = Modifier,
    onPick: () -> Unit,
) {
    // An expression when with no else branch must cover every GameId, so adding a game means
    // adding its accessibility string here.
    val a11y = when (id) {
        GameId.SNACKSNATCH -> R.string.game_tile_snacksnatch_a11y
        GameId.COPYCAT -> R.string.game_tile_copycat_a11y
        GameId.BALLOONBOP -> R.string.game_tile_balloonbop_a11y
    }
    // This resolved string becomes the tile's content description in the merged semantics.
    val composed = stringResource(a11y)
    val hint = stringResource(R.string.game_tile_hint)
    // Tap haptic on the tile.
    val view = LocalView.current
    // Scale-up needs both isPicked and !off, but the ring further down checks only isPicked, so an
    // off tile that is picked still gets its ring.
    val scale = if (isPicked && !off) 1.03f else 1f
    val ring = Color(0xFFFF4D3D)
    // graphicsLayer scales without changing layout size, and the 4dp padding comes before
    // drawBehind, so the ring can draw outward into that padding band instead of being clipped by
    // neighbours.
    Box(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .padding(4.dp)
            .drawBehind {
                if (isPicked) {
                    // A stroke is centred on its path, so the rect is shifted in by stroke/2. At
                    // density 1, stroke 3 and inset 4 give topLeft -2.5 and width w+5, which
                    // places the ring's outer edge exactly at -4 and w+4.
                    val stroke = 3.dp.toPx()
                    val inset = 4.dp.toPx()
                    drawRoundRect(
                        color = ring,
                        topLeft = Offset(-inset + stroke / 2, -inset + stroke / 2),
                        size = Size(size.width + inset * 2 - stroke, size.height + inset * 2 - stroke),
                        cornerRadius = CornerRadius(22.dp.toPx(), 22.dp.toPx()),
                        style = Stroke(width = stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())))
                    )
                }
            }
            .testTag(gameTileTag(id))
    ) {
        // The sticker border values grow when picked. indication is null, so there is no ripple;
        // the haptic tick, the scale and the ring are the only tap feedback, and the tick fires
        // before onPick runs.
        Box(
            Modifier
                .fillMaxWidth()
                .sticker(
                    tileFill(id),
                    18.dp,
                    if (isPicked) 4.dp else 2.dp,
                    if (isPicked) 4.dp else 3.dp,
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = hint,
                    role = Role.Button,
                    onClick = {
                        view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                        onPick()
                    }
                )
                .semantics(mergeDescendants = true) {
                    // With mergeDescendants the child title text folds into this node, and
                    // selected exposes the picked state to accessibility services.
                    contentDescription = composed
                    selected = isPicked
                }
                .padding(8.dp)
        ) {
            // The row layout uses 48dp art and lets the title take the remaining width through
            // weight; the column layout stacks 64dp art above a centred title.
            if (row) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    GameArtCanvas(GameArt.card(id), Modifier.size(48.dp))
                    // Only the row title sets its text colour explicitly; the column title keeps
                    // the style's default colour.
                    InkText(gameTitle(id),
                        style = SelmelioType.body(15f, FontWeight.Black).copy(color = Color(0xFF2B1236)),
                        modifier = Modifier.weight(1f))
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                ) {
                    GameArtCanvas(GameArt.card(id), Modifier.size(64.dp))
                    InkText(gameTitle(id),
                        style = SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center))
                }
            }
        }
    }
}

/*
 * Draws the game screen's main action for the current connection and invite mode. Most modes show
 * an inert pill with a status label; only the idle and invited modes get tappable pills, and
 * waiting adds a countdown plus a cancel button. The waiting countdown uses the server clock
 * passed in, and its placement depends on whether large text is on.
 */
/** A pill that does nothing when tapped; [description] replaces its spoken text when given. */
@Composable
private fun DisabledButton(text: String, modifier: Modifier = Modifier, fill: Color = Color(0xFFFF5FA2), description: String? = null) {
    // Every mode's pill carries the same test tag, so tests find one node whatever the mode. The
    // semantics override is applied only when a description is given, so otherwise the spoken text
    // stays the visible label.
    PillButton(text, {}, modifier.testTag("game_main_button").let {
        if (description != null) it.semantics { contentDescription = description } else it
    }, fill, false)
}

@Composable
private fun MainButton(
    mode: Mode,
    partner: String,
    state: GameScreenState,
    large: Boolean,
    serverNow: () -> Double,
    actions: GameActions,
    picked: GameId,
) {
    when (mode) {
        Mode.OFFLINE -> DisabledButton(stringResource(R.string.game_offline))
        Mode.RECONNECTING -> DisabledButton(stringResource(R.string.game_reconnecting))
        // Emits two buttons into the caller's layout: accepting calls onAccept, and declining
        // reuses onQuit.
        Mode.INVITED_ME -> {
            PillButton(stringResource(R.string.game_lets_go), actions.onAccept, Modifier.testTag("game_main_button"))
            SoftButton(stringResource(R.string.game_not_now), actions.onQuit)
        }
        Mode.WAITING -> {
            // The countdown applies only to a game still in the INVITED phase; in any other phase
            // the pill shows just the plain waiting phrase.
            val game = state.game?.takeIf { it.phase == GameState.Phase.INVITED }
            val phrase = stringResource(R.string.game_waiting, partner)
            // Screen-reader text includes the remaining time.
            if (game != null) rememberSecondTick()
            val text = if (game != null) "$phrase, ${stringResource(R.string.game_seconds_left, game.secondsLeft(game.expiresAt, serverNow()))}" else phrase
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                DisabledButton(phrase, description = text)
                // Without large text, the timer chip is overlaid on the pill's right end.
                if (game != null && !large) {
                    TimerChip(game.expiresAt, game, serverNow, Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
                }
            }
            // With large text the countdown sits below the full-width pill.
            if (game != null && large) TimerChip(game.expiresAt, game, serverNow)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                WaitingBalloon(width = 22.dp)
                SoftButton(stringResource(R.string.game_never_mind), actions.onQuit)
            }
        }
        Mode.GAME_ON -> DisabledButton(stringResource(R.string.game_back), fill = Color(0xFFFFD23F))
        Mode.AWAY -> DisabledButton(stringResource(R.string.game_away), description = stringResource(R.string.game_away_hint, partner))
        Mode.IDLE -> {
            // Each suffix starts with a space so it stays apart from the label; any game not
            // matched here gets the balloon.
            val emoji = when (picked) {
                GameId.SNACKSNATCH -> " 🍓"
                GameId.COPYCAT -> " 🐾"
                else -> " 🎈"
            }
            // The lambda is remembered per actions and picked, so the same instance survives
            // recomposition while still inviting to the current pick.
            PillButton(text = stringResource(R.string.game_play) + emoji, onClick = remember(actions, picked) { { actions.onInvite(picked) } }, modifier = Modifier.testTag("game_main_button"))
        }
    }
}

/*
 * Shows a card for a partner's game invitation, visible while the state says the user is invited
 * or while a short declined note is showing. A change in the state's decline tick starts a timer
 * that swaps the card to the note, then hides it and calls back through the actions. Accept and
 * decline buttons pass straight to the actions. When animations are off, the card only fades;
 * otherwise it springs in. A screen reader hears an announcement when a real invitation appears.
 */
// ───────────────────────────── Invitation ─────────────────────────────

@Composable
fun GameInvitation(
    partner: String,
    state: GameScreenState,
    serverNow: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberAnimationsOff()
    val largeText = isLargeText()
    val view = LocalView.current

    // A decline shows the declined note for NOTE_MS, then clears it through the actions.
    val declinedState = remember { mutableStateOf(false) }
    var declined by declinedState
    // The effect below outlives many recompositions during its delay, so it reads the latest
    // actions through this holder instead of the one captured at launch, without restarting the
    // timer when actions change.
    val actionsNow by rememberUpdatedState(actions)
    // Keyed on the tick value, so each new tick cancels any running timer and starts a fresh one;
    // for example, a tick going from 1 to 2 mid-delay restarts the full NOTE_MS. A tick of 0 shows
    // nothing, so a fresh screen does not flash the note.
    LaunchedEffect(state.declinedTick) {
        if (state.declinedTick > 0) {
            declined = true
            delay(NOTE_MS)
            declined = false
            actionsNow.onClearDeclined()
        }
    }

    // The card stays up during the note even after invitedMe has turned false.
    val visible = state.invitedMe || declined
    val announce = stringResource(R.string.game_invite_announce, partner)

    // Announce only a genuine invitation, not the declined note.
    val announceTarget = visible && !declined
    // Keyed on the combined flag, so the announcement fires only when it turns true, not on every
    // recomposition.
    LaunchedEffect(announceTarget) {
        if (visible && !declined) view.announceForAccessibility(announce)
    }

    // The spring scale starts at 90% and is anchored at top centre, so the card grows downward
    // from its top edge.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduced) {
            fadeIn(tween(150))
        } else {
            fadeIn(spring(dampingRatio = 0.7f)) +
                scaleIn(
                    spring(dampingRatio = 0.7f),
                    initialScale = 0.9f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                )
        },
        exit = if (reduced) fadeOut(tween(150)) else fadeOut(tween(200)),
    ) {
        gameInvitationContent(state, partner, declinedState, serverNow, largeText, view, actions)
    }
}

/*
 * Renders a game invitation card naming partnerName, in one of two states. An open invite shows a
 * countdown and accept and "not now" buttons. A declined invite shows only a notice, with no timer
 * and no buttons. The declined flag and the game held by the stage drive every branch, while
 * footSpread only picks the layout: timer and buttons stacked, or placed in a row. Accepting plays
 * confirm haptic feedback before calling actions.onAccept, and "not now" calls actions.onQuit
 * directly.
 */
@Composable
private fun AnimatedVisibilityScope.gameInvitationContent(stage: GameScreenState, partnerName: String, declined: MutableState<Boolean>, nowSeconds: () -> Double, footSpread: Boolean, view: View, actions: GameActions) {
    val game = stage.game
    val gameId = game?.game
    // The whole-card description is resolved before the Column so its semantics modifier can use
    // it. SNACK and COPYCAT get their own wording, and any other id, or a null game, falls back to
    // the generic string formatted with partnerName.
    val description = if (declined.value) stringResource(R.string.game_invite_declined_a11y)
    else stringResource(
        when (gameId) {
            GameId.SNACKSNATCH -> R.string.game_invite_a11y_snack
            GameId.COPYCAT -> R.string.game_invite_a11y_copycat
            else -> R.string.game_invite_a11y
        },
        partnerName,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sticker(
                fill = Color(0xFFFFF4C8),
                radius = 24.dp,
                lift = 5.dp,
            )
            .padding(12.dp)
            .testTag("game_invitation")
            .semantics { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Both conditions are needed for the timer. With a null game the buttons still show but
        // the timer is hidden. Because every later game!! is guarded by active, those calls only
        // run when game is non-null.
        val active = !declined.value && game != null
        // When inactive, secLeft falls back to 0 and the label is built anyway. It is never
        // displayed in that case, because both TimerChip calls also require active.
        if (active) rememberSecondTick()
        val secLeft = if (active) game!!.secondsLeft(game.expiresAt, nowSeconds()) else 0
        val secLabel = stringResource(R.string.game_seconds_left, secLeft)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.height(52.dp), contentAlignment = Alignment.Center) {
                WaitingBalloon(width = 44.dp)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                InkText(
                    text = if (declined.value) stringResource(R.string.game_invite_declined)
                           else stringResource(R.string.game_invite_title, partnerName),
                    style = SelmelioType.body(17f, FontWeight.Black),
                )
                // The hand-lettered subtitle follows the same per-game choice as the description,
                // with the generic string for other or missing ids.
                if (!declined.value) {
                    val handRes = when (gameId) {
                        GameId.SNACKSNATCH -> R.string.game_invite_hand_snack
                        GameId.COPYCAT -> R.string.game_invite_hand_copycat
                        else -> R.string.game_invite_hand
                    }
                    InkText(
                        text = stringResource(handRes),
                        style = SelmelioType.hand(20f),
                    )
                }
                // With footSpread the timer sits under the text, otherwise at the end of the row.
                if (active && footSpread) {
                    Spacer(Modifier.height(6.dp))
                    TimerChip(game!!.expiresAt, game, nowSeconds, Modifier.semantics { contentDescription = secLabel })
                }
            }
            // This is the counterpart of the footSpread branch above, so when active exactly one
            // TimerChip is composed.
            if (active && !footSpread) {
                TimerChip(game!!.expiresAt, game, nowSeconds, Modifier.semantics { contentDescription = secLabel })
            }
        }
        if (!declined.value) {
            val acceptLabel = stringResource(R.string.game_lets_go)
            val notNowLabel = stringResource(R.string.game_not_now)
            // The button pair is written once as a lambda that takes a modifier, so the same pair
            // can be placed in either a Column or a Row. Only the accept PillButton receives that
            // modifier, and SoftButton keeps its own size.
            val actionButtons: @Composable (Modifier) -> Unit = { weightedModifier ->
                PillButton(text = acceptLabel, onClick = {
                    view.performHapticFeedback(confirmHaptic())
                    actions.onAccept()
                }, modifier = weightedModifier, minHeight = 46.dp)
                SoftButton(text = notNowLabel, onClick = actions.onQuit)
            }
            // In the stacked layout the accept button gets a bare Modifier. A weight inside a
            // Column would share out height rather than width.
            if (footSpread) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    actionButtons(Modifier)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Here weight(1f) is called in RowScope, so the accept button fills whatever
                    // width the "not now" button leaves.
                    actionButtons(Modifier.weight(1f))
                }
            }
        }
    }
}

/*
 * Builds the closing scorecard for a game from GameScreenState: it derives the title, the leave or
 * quit reason, both players' scores, the best-score note and the glow reward. It then draws them
 * in one of three layouts chosen by game type: Snack Snatch, Copycat, or the Balloon Bop layout
 * used for every other game. The same derived strings feed both the visible text and one joined
 * content description, so a screen reader hears the card as a single summary. A one-time effect
 * announces the title and, for finished games, fires a confirm haptic. The button row is handed
 * the same state, env and actions through EndButtons.
 */
/** The closing scorecard shown when a game ends. */
@Composable
fun GameEndCard(
    partnerName: String,
    partnerId: String,
    state: GameScreenState,
    env: GameEnv,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    // Without a game nothing is drawn, so every later step can rely on game being non-null.
    val game = state.game ?: return
    val animationsOff = rememberAnimationsOff()
    val largeText = isLargeText()
    val view = LocalView.current
    val finished = game.reason == GameState.Reason.FINISHED
    // A player missing from the scores map counts as zero, so a partner who never scored still
    // shows 0.
    val myBops = game.scores[state.myId] ?: 0
    val theirBops = game.scores[partnerId] ?: 0
    val isSnack = game.game == GameId.SNACKSNATCH
    val isCopycat = game.game == GameId.COPYCAT
    // Copycat treats each point as one round, so rounds are the sum of both scores; for example, 3
    // and 2 give 5 rounds.
    val copycatRounds = myBops + theirBops
    val titleText =
        when (GameCopy.endTitle(game)) {
            GameEndTitle.FINISHED ->
                stringResource(
                    when {
                        isSnack -> R.string.game_snack_end_title
                        isCopycat -> R.string.game_copycat_end_title
                        else -> R.string.game_end_finished
                    },
                )
            GameEndTitle.EXPIRED -> stringResource(R.string.game_end_expired)
            GameEndTitle.OVER -> stringResource(R.string.game_end_over)
        }
    val reasonText =
        when (game.reason) {
            GameState.Reason.LEFT -> stringResource(R.string.game_end_left, partnerName)
            GameState.Reason.QUIT -> stringResource(R.string.game_end_quit, partnerName)
            else -> null
        }
    // A new best needs a finished Balloon Bop run whose total beats the stored best and is above
    // zero. With previousBest 12 and bops 13 it counts, but with previousBest 0 and bops 0 it does
    // not.
    val newBest = game.game == GameId.BALLOONBOP && finished &&
        game.bops > state.previousBest && game.bops > 0
    // The previous best is only shown when this run didn't beat it.
    val bestAnnouncement =
        if (!newBest && game.game == GameId.BALLOONBOP && finished && state.previousBest > 0) {
            stringResource(R.string.game_best, state.previousBest)
        } else {
            null
        }
    // Glow earned by this game, only when the result belongs to this game.
    val glowAmount =
        if (finished) (state.result?.takeIf { it.gameId == game.gameId }?.glowDelta ?: 0.0).roundToInt() else 0

    // This is computed for every game, but the description only uses it outside Snack Snatch and
    // Copycat.
    val bopsText = pluralStringResource(R.plurals.game_bops, game.bops, game.bops)
    val scoreText = stringResource(R.string.game_you_score, myBops, partnerName, theirBops)
    // Screen-reader summary of the whole card.
    val description =
        listOfNotNull(
            titleText,
            if (!isSnack && !isCopycat) {
                bopsText
            } else {
                null
            },
            if (isCopycat && finished) {
                pluralStringResource(
                    R.plurals.game_copycat_rounds_a11y,
                    copycatRounds,
                    copycatRounds,
                )
            } else {
                null
            },
            scoreText,
            if (isSnack && finished) {
                // Equal scores are checked first, so a tie is never announced as either player
                // leading.
                when {
                    myBops == theirBops -> stringResource(R.string.game_snack_tie_a11y)
                    myBops > theirBops -> stringResource(R.string.game_snack_me_top_a11y)
                    else -> stringResource(R.string.game_snack_partner_top_a11y, partnerName)
                }
            } else {
                null
            },
            if (newBest) {
                stringResource(R.string.game_new_best_a11y)
            } else {
                bestAnnouncement
            },
            if (glowAmount > 0) {
                pluralStringResource(R.plurals.game_glow_a11y, glowAmount, glowAmount)
            } else {
                null
            },
        ).joinToString(". ")

    // Keyed on Unit, the effect runs once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        view.announceForAccessibility(titleText)
        if (finished) view.performHapticFeedback(confirmHaptic())
    }

    // The joined description sits on the outer Box, so the whole card carries a single spoken
    // summary.
    Box(
        modifier = modifier.fillMaxWidth().sticker(Color(0xFFFFF4F8), 28.dp, 6.dp)
            .testTag("game_end_card")
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                text = titleText,
                style = SelmelioType.shout(34f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.rotate(-2f).semantics { heading() },
            )
            reasonText?.let {
                InkText(text = it, style = SelmelioType.hand(22f).copy(textAlign = TextAlign.Center))
            }
            // Snack Snatch shows score deltas only for a finished game. Copycat reuses the same
            // score layout with deltas always off and adds its rounds chip only when finished.
            if (isSnack) {
                SnackScores(
                    partnerName = partnerName,
                    myScore = myBops,
                    theirScore = theirBops,
                    finished = finished,
                    large = largeText,
                )
            } else if (isCopycat) {
                SnackScores(
                    partnerName = partnerName,
                    myScore = myBops,
                    theirScore = theirBops,
                    finished = false,
                    large = largeText,
                )
                if (finished) {
                    Chip(
                        text = pluralStringResource(R.plurals.game_copycat_rounds_a11y, copycatRounds, copycatRounds),
                        modifier = Modifier.rotate(3f).testTag("game_copycat_rounds"),
                        fill = Color(0xFFFFD23F),
                    )
                }
            } else {
                // Balloon Bop: the shared run total, then each player's own count.
                Box(
                    modifier = Modifier.rotate(-4f).testTag("game_sticker_bops"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The large sticker shows the shared run total, not either player's share.
                    ScoreSticker(game.bops, Color(0xFFFFD23F), 110.dp, 34f, padding = 18.dp)
                    // The label is aligned to the bottom and pulled up 14dp, so it sits over the
                    // lower edge of the sticker.
                    Box(modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-14).dp)) {
                        CappedLabel(stringResource(R.string.game_bops_chip))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    ScoreColumn(
                        label = stringResource(R.string.game_you),
                        score = myBops,
                        fill = Color(0xFFFFD9E6),
                        tilt = 5f,
                        tag = "game_sticker_me",
                    )
                    ScoreColumn(
                        label = partnerName,
                        score = theirBops,
                        fill = Color(0xFFC9F5DF),
                        tilt = -5f,
                        tag = "game_sticker_partner",
                    )
                }
            }
            // These branches follow the same order as the spoken best phrase, so the screen and
            // the description always agree.
            if (newBest) {
                Chip(text = stringResource(R.string.game_new_best), fill = Color(0xFFFFD23F))
            } else if (bestAnnouncement != null) {
                InkText(text = bestAnnouncement, style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center))
            }
            // The chip appears under the same glowAmount > 0 rule as the spoken glow line, so
            // nothing shows for zero or for another game's result.
            if (glowAmount > 0) {
                Chip(
                    text = pluralStringResource(R.plurals.game_glow_chip, glowAmount, glowAmount),
                    modifier = Modifier.testTag("game_glow_chip"),
                    fill = Color(0xFFFFD9E6),
                )
            }
            // The buttons come last in the column, below every score and reward element.
            EndButtons(state = state, env = env, game = game, actions = actions, large = largeText)
        }
        // Confetti only for a game that actually finished.
        if (finished) GameConfetti(Modifier.matchParentSize(), animationsOff)
    }
}

/*
 * Shows the two players' snack scores, with an optional tie chip between the score cards.
 * SnackScores works out the win and tie flags, but only once the game is finished. It then lays
 * out your card and your partner's card either stacked in a column or side by side in a row.
 * CappedLabel lets its text follow the user's font size only up to a limit.
 */
// Caps the font scale at 1.3 so the label keeps fitting its card.
@Composable
private fun CappedLabel(text: String) {
    // A new Density keeps the pixel density and swaps in the clamped font scale, so a system scale
    // of 2.0 becomes 1.3 while 0.85 stays 0.85; only content inside the provider sees it.
    val d = LocalDensity.current
    val raw = d.fontScale
    val density = Density(d.density, min(raw, 1.3f))
    CompositionLocalProvider(LocalDensity provides density) {
        InkText(
            text,
            style = SelmelioType.body(12f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
}

@Composable
private fun SnackScores(
    partnerName: String,
    myScore: Int,
    theirScore: Int,
    finished: Boolean,
    large: Boolean,
) {
    // All three flags stay false until finished, so an in-progress score shows no winner or tie;
    // at most one of them can be true.
    val tie = finished && myScore == theirScore
    val youWon = finished && myScore > theirScore
    val theyWon = finished && theirScore > myScore
    // The strings are resolved once here and handed to both player calls.
    val topSnacker = stringResource(R.string.game_top_snacker)
    val tieLabel = stringResource(R.string.game_tie_chip)
    val you = stringResource(R.string.game_you)
    if (large) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Your own card always comes first; the partner call differs only in name, score,
            // colour, angle, sticker key and win flag.
            SnackScoresPlayer(large, topSnacker, you, myScore, Color(0xFFFFD9E6), 5f, "game_sticker_me", youWon, Modifier)
            if (tie) Chip(tieLabel, Modifier.rotate(4f), Color(0xFFFFD23F))
            SnackScoresPlayer(large, topSnacker, partnerName, theirScore, Color(0xFFC9F5DF), -5f, "game_sticker_partner", theyWon, Modifier)
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // weight with fill = false lets each card share the row's width without being
            // stretched to fill its share.
            SnackScoresPlayer(false, topSnacker, you, myScore, Color(0xFFFFD9E6), 5f, "game_sticker_me", youWon, Modifier.weight(1f, fill = false))
            // The bottom padding lifts the chip above the row's bottom edge; the column layout
            // needs no such offset.
            if (tie) Chip(tieLabel, Modifier.rotate(4f).padding(bottom = 30.dp), Color(0xFFFFD23F))
            SnackScoresPlayer(false, topSnacker, partnerName, theirScore, Color(0xFFC9F5DF), -5f, "game_sticker_partner", theyWon, Modifier.weight(1f, fill = false))
        }
    }
}

/*
 * Private composables that draw the end-of-game score area: a large per-player score sticker with
 * a name chip and an optional top-score chip, a smaller score column, and the end buttons.
 * EndButtons delegates the buttons themselves to endButtonsContent and chooses only whether they
 * stack vertically or share a row.
 */
/* ---- Scores ---- */

@Composable
private fun SnackScoresPlayer(
    flipped: Boolean, topLabel: String, label: String, score: Int,
    fill: Color, tilt: Float, tag: String, isTop: Boolean,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The top-score chip shows only when isTop is set; normally it sits above the sticker,
        // tilted -4°, and when flipped it moves below the name chip.
        if (isTop && !flipped) {
            Chip(
                topLabel,
                Modifier
                    .padding(bottom = 6.dp)
                    .rotate(-4f),
                fill = Color(0xFFFFD23F),
            )
        }
        // Tilt and test tag go on the sticker only, so tests locate the score itself rather than
        // the whole column.
        ScoreSticker(score, fill, size = 76.dp, numberSp = 28f,
            modifier = Modifier.rotate(tilt).testTag(tag))
        Chip(label, Modifier.widthIn(max = 120.dp), fill = fill)
        if (isTop && flipped) {
            Chip(
                topLabel,
                Modifier.padding(top = 4.dp).widthIn(max = 240.dp),
                fill = Color(0xFFFFD23F),
            )
        }
    }
}

@Composable
private fun ScoreColumn(label: String, score: Int, fill: Color, tilt: Float, tag: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScoreSticker(score, fill, size = 56.dp, numberSp = 24f,
            modifier = Modifier.rotate(tilt).testTag(tag))
        Chip(label, Modifier.widthIn(max = 110.dp), fill = fill)
    }
}

/* ---- End-of-game buttons ---- */

@Composable
private fun EndButtons(
    state: GameScreenState,
    env: GameEnv,
    game: GameState,
    actions: GameActions,
    large: Boolean,
) {
    // Both layouts emit the same content and differ only in the modifier passed to
    // endButtonsContent.
    val content: @Composable (Modifier) -> Unit = { btnModifier ->
        EndButtonRow(
            state = state, actions = actions, game = game, env = env, m = btnModifier
        )
    }
    if (large) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Large layout stacks the content start-aligned with an unmodified Modifier.
            content(Modifier)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight comes from RowScope, so it is built inside the Row; weight(1f) gives the
            // modifier an equal claim on the row's width.
            content(Modifier.weight(1f))
        }
    }
}

/*
 * Draws the end-of-game button row and a decorative confetti burst. EndButtonRow shows either an
 * accept/decline pair for an incoming invite or a rematch/done pair. GameConfetti seeds each
 * piece's random values from its index alone. Every piece reads one shared Animatable, running
 * from 0 to 1, inside its layer lambdas. When off is true, the animation never starts and pieces
 * sit in a still row.
 */
/**
 * Pieces take colours in turn by index, so piece i gets entry i mod 5.
 */
private val confettiPieceColors = listOf(
    Color(0xFF9B5CFF), Color(0xFFFF5FA2), Color(0xFFFFFFFF), Color(0xFFFFD23F), Color(0xFFC8D2FF),
)

// Button row content shown once a game has ended: accept/decline an invite, or offer a rematch.
@Composable
private fun EndButtonRow(state: GameScreenState, actions: GameActions, game: GameState, env: GameEnv, m: Modifier) {
    if (state.invitedMe) {
        PillButton(stringResource(R.string.game_lets_go), actions.onAccept, m, minHeight = 46.dp)
        SoftButton(stringResource(R.string.game_not_now), actions.onQuit)
    } else {
        // Rematch the last game if it is still offered, otherwise the first offered one.
        val next = (game.game ?: GameId.BALLOONBOP).takeIf { it in GamePlay.offered } ?: GamePlay.offered.first()
        // The rematch button is disabled while the partner is offline. Its click lambda is
        // remembered per actions and next, so the callback stays the same object across
        // recompositions.
        PillButton(
            stringResource(R.string.game_again),
            remember(actions, next) { { actions.onInvite(next) } },
            m,
            enabled = env.partnerOnline,
            minHeight = 46.dp,
        )
        SoftButton(stringResource(R.string.game_done), actions.onDismissEnd)
    }
}

/** Gentle ribbon burst. Purely decorative. */
@Composable
fun GameConfetti(modifier: Modifier = Modifier, off: Boolean) {
    // A single progress value is shared by all pieces. The lambdas read t.value during layout and
    // drawing, not in composition.
    val t = remember { Animatable(0f) }
    // Restarts whenever off changes. The 1720 ms duration makes t * 1.72 below equal elapsed
    // seconds.
    LaunchedEffect(off) { if (!off) t.animateTo(1f, tween(1720, easing = LinearEasing)) }
    // Decoration only, so the whole burst is hidden from accessibility services.
    BoxWithConstraints(modifier.clearAndSetSemantics {}) {
        val w = maxWidth.value
        val h = maxHeight.value
        // Fewer pieces laid out in a still row when off; otherwise each piece sprays out radially and falls.
        val pieces = if (off) 14 else 28
        for (i in 0 until pieces) {
            // The seed is masked to 32 unsigned bits and forced odd with or 1, so it is never
            // zero.
            val rnd = Xorshift32.outputs(((i + 1) * 2654435761L and 0xFFFFFFFFL) or 1L, 3)
            val angle = (rnd[0] % 360).toDouble() * PI / 180.0          // direction in radians
            // Flight distance ranges from 60 to 139.
            val dist = (60 + (rnd[1] % 80)).toDouble()                                // how far it flies
            // Size is (8..14) * 1.4, giving 11.2 to 19.6 dp.
            val size = (8 + (rnd[2] % 7).toInt()) * 1.4f
            val shape = GameArt.ConfettiShape.entries[i % 3]
            val color = confettiPieceColors[i % confettiPieceColors.size]
            val art = remember(i) { GameArt.confetti(shape, color) }
            // Start offsets step by 0.03 s within groups of five, up to 0.12 s.
            val delay = (i % 5) * 0.03f

            val modifier = Modifier.size(size.dp).testTag("game_confetti_$i")
            Box(modifier.gameLayer(alpha = {
                if (off) {
                    1f
                } else {
                    // For example, at t = 0.5 the elapsed time is 0.86 s; with delay 0.06, k =
                    // 0.5, eased = 0.75 and alpha = 0.25. Since k reaches 1 by 1.6 s + delay ≤
                    // 1.72 s, every piece has fully faded when t hits 1.
                    val k = ((t.value * 1.72f - delay) / 1.6f).coerceIn(0f, 1f)
                    val eased = 1f - (1f - k) * (1f - k)         // easeOutQuad
                    1f - eased                                    // fades out as it flies
                }
            }, transform = {
                if (off) {
                    // Indices 0 to 13 span 5% to 95% of the width. The y jitter runs from -6 to
                    // 23, and subtracting size / 2 centres each piece.
                    GameTransform(tx = w * (i * 0.9f / 13f + 0.05f) - size / 2f,
                        ty = (rnd[0] % 30).toFloat() - 6f - size / 2f)
                } else {
                    val k = ((t.value * 1.72f - delay) / 1.6f).coerceIn(0f, 1f)
                    val eased = 1f - (1f - k) * (1f - k)         // easeOutQuad
                    // Spread starts at 0.1, so pieces begin close to the burst origin.
                    val spread = (0.1f + eased * 0.9f).toDouble() // ring expands over the fly-out
                    val cx = w / 2f + (cos(angle) * dist * spread).toFloat()       // radial spray from the horizontal centre
                    // The burst originates at 40% of the height and drops up to 160 as eased
                    // reaches 1.
                    val cy = h * 0.4f + (sin(angle) * dist * spread).toFloat() + (160f * eased) // then fall away
                    // The final spin falls between -180 and 179 degrees and is scaled in by eased.
                    val rot = (rnd[2] % 360L - 180f) * eased
                    GameTransform(tx = cx - size / 2f, ty = cy - size / 2f, rot = rot)
                }
            })) {
                GameArtCanvas(art, Modifier.size(size.dp))
            }
        }
    }
}


