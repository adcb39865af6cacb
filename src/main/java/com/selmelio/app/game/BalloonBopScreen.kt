/*
 * Computes per-frame animation values for a balloon passed between two players. balloonFrame
 * starts from GameState's flight progress and uses the time since the last bop and drop to produce
 * position, tilt, squash and fade. popScale and hopDp produce short sine pulses, and bopLit
 * reports whether the local player may bop now. When `off` is set, motion is replaced by instant
 * or fade effects. Nothing is stored, so callers pass the current time and elapsed values every
 * frame.
 */
package com.selmelio.app.game

import androidx.compose.ui.graphics.Color
import com.selmelio.core.model.GameState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.ui.Gingham
import com.selmelio.core.model.CoupleState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.GameId
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import androidx.compose.ui.res.pluralStringResource
import com.selmelio.app.design.rememberAnimationsOff
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.semantics.testTag
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.semantics.stateDescription
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.look
import com.selmelio.core.rules.displayMood
import java.time.Instant
import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import android.view.HapticFeedbackConstants
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.core.art.drawPet

// ── Test tags ──
const val GAME_BALLOON_TAG = "game_balloon"
const val GAME_BOP_TAG = "game_bop"
const val GAME_COURT_TAG = "game_court"
const val GAME_QUIT_TAG = "game_quit"
const val GAME_QUIT_CONFIRM_TAG = "game_quit_confirm"

// ── Palette ──
fun ink(): Color = Color(0xFF2B1236)

/**
 * Position, squash and fade of the balloon for one frame: an arc from the sender to the receiver,
 * a squash on a bop, and a fall (or a quick fade when motion is off) after a drop.
 */
fun balloonFrame(
    game: GameState,
    balloon: GameState.Balloon,
    me: String,
    nowMs: Double,
    leftX: Float,
    rightX: Float,
    headY: Float,
    floor: Float,
    bopAgo: Double?,
    dropAgo: Double?,
    off: Boolean,
): BalloonFrame {
    // The local player is always drawn at leftX, so whichever end matches me maps there and the
    // other player to rightX.
    val from = if (balloon.from == me) leftX else rightX
    val to = if (balloon.toId == me) leftX else rightX
    val p = game.balloonProgress(nowMs).toFloat()
    val flightX = from + (to - from) * p
    val dir = if (to > from) 1f else -1f
    // Arc height is headY minus 43, clamped to 0..90: headY 100 gives 57, and headY 200 caps at
    // 90.
    val apex = min(90f, max(0f, headY - 43f))
    var dy = if (off) 0f else -apex * sin(p * PI).toFloat()
    // Lean follows cos, starting at 8 toward the travel direction, 0 at the apex and -8 on
    // arrival.
    val vtilt = if (off) 0f else 8f * cos(p * PI).toFloat() * dir
    // Fade in over the 300 ms before the send time.
    val sk = ((nowMs - (balloon.sentAt - 300.0)) / 300.0).coerceIn(0.0, 1.0).toFloat()
    var stretchX = 1f
    var stretchY = 1f
    var shrink = 1f
    var alpha = 1f
    var dead = false
    // A fresh bop squashes the balloon wide and short, but with motion off the frame is only
    // flagged dead.
    if (bopAgo != null && bopAgo >= 0.0 && bopAgo < 0.15) {
        if (off) {
            dead = true
        } else {
            stretchX = 1.18f
            stretchY = 0.82f
        }
    }
    if (dropAgo != null && dropAgo >= 0.0 && dropAgo < 0.50) {
        if (off) {
            // Linear fade that reaches 0 at 0.2: a dropAgo of 0.1 gives alpha 0.5.
            alpha = (1.0 - dropAgo / 0.20).coerceAtLeast(0.0).toFloat()
        } else {
            // Gravity fall down past the floor line.
            val drop = min(1.0, dropAgo / 0.45).toFloat()
            // Quadratic ease, so by 0.45 the full floor - headY - 86 offset is added.
            dy += (floor - headY - 86f) * drop * drop
            shrink = 1f - 0.6f * min(1.0, dropAgo / 0.30).toFloat()
        }
    }
    // The fade-in multiplies last, so it also dims bop and drop frames.
    alpha = sk * alpha
    return BalloonFrame(
        transform = GameTransform(
            tx = flightX - leftX,
            ty = dy,
            rot = vtilt,
            sx = stretchX * shrink,
            sy = stretchY * shrink,
        ),
        alpha = alpha,
        ring = dead,
        swing = vtilt * -1.5,
    )
}

fun popScale(ago: Double?, off: Boolean): Float {
    if (off || ago == null || ago < 0.0 || ago >= 0.4) return 1f
    // Peaks at 1.25 when ago is 0.2 and returns to 1 at 0.4.
    return 1f + 0.25f * sin(ago * PI / 0.4).toFloat()
}

fun hopDp(ago: Double?, off: Boolean): Float {
    if (off || ago == null || ago < 0.0 || ago >= 0.30) return 0f
    return 12f * sin(ago * PI / 0.30).toFloat()
}

fun bopLit(game: GameState, me: String, nowMs: Double): Boolean =
    game.phase == GameState.Phase.PLAYING && game.balloon?.toId == me && game.isBopWindow(nowMs)

/*
 * Builds the Balloon Bop game screen from the couple and screen state passed in. It draws a
 * gingham background, then a column with the top bar, scoreboard, court, and, while the game is
 * unfinished, a turn note and bop button. One frame clock, `frame`, is read by many children, and
 * each rise of the bop or drop count stamps the frame it was seen at. A quit request from the top
 * bar sets a local flag, and `EndAndQuit` then layers either the end overlay or a quit
 * confirmation on top.
 */
/**
 * Seconds from a frame stamp to the current value of `frame`; it reads `frame.value` each time it
 * is called, so it always measures against the latest frame.
 */
private fun BalloonBopScoreFunction(frame: State<Long>): (Long) -> Double =
    { at -> (frame.value - at) / 1000.0 }

@Composable
fun BalloonBopScreen(
    couple: CoupleState,
    screen: GameScreenState,
    env: GameEnv,
    elapsed: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    val game = screen.game ?: return
    val off = rememberAnimationsOff()
    // The countdown holds play: the clock chip and the bop button wait for it.
    val paused = game.phase == GameState.Phase.COUNTDOWN
    var confirmingQuit by remember { mutableStateOf(false) }
    val over = game.phase == GameState.Phase.OVER
    // The frame clock stops once the round is over.
    val frame = rememberFrameMillis(running = !over)
    // Frame stamps of the latest bop and drop (-1 = never). Keyed on the counter, so each increase
    // records the frame at that moment, while the initial zero leaves the stamp at -1.
    var bopAt by remember { mutableLongStateOf(-1L) }
    var dropAt by remember { mutableLongStateOf(-1L) }
    LaunchedEffect(screen.bopCount) { if (screen.bopCount > 0) bopAt = frame.value }
    LaunchedEffect(screen.dropCount) { if (screen.dropCount > 0) dropAt = frame.value }
    val view = LocalView.current
    // Back ends the screen only after the round is over; during play it asks first.
    BackHandler { if (over) actions.onDismissEnd() else confirmingQuit = true }

    GameScreenFrame(modifier = modifier.fillMaxSize()) {
        Gingham(
            base = Color(0xFFDFF0FF),
            stripe = Color(0xFF2F4BFF).copy(alpha = 0.12f),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `remember` keeps a single lambda instance across recompositions; calling it only
            // opens the quit confirmation.
            TopBar(game, screen, paused, elapsed, remember { { confirmingQuit = true } })
            // The ago function is rebuilt only when the `frame` state object changes.
            val ago = remember(frame) { BalloonBopScoreFunction(frame) }
            Scoreboard(game, screen, couple, frame, ago, bopAt, off)
            Court(
                couple,
                game,
                screen,
                env,
                elapsed,
                frame,
                paused,
                off,
                bopAt,
                dropAt,
                Modifier.weight(1f),
            )
            // Once the phase is `finished`, the turn note and bop button are dropped, and
            // `EndAndQuit` shows the end overlay instead.
            if (!over) {
                TurnNote(game, couple.partner.name, screen.myId, elapsed, frame)
                BopButton(game, screen.myId, elapsed, frame, actions.onBop, view)
            }
        }
        EndAndQuit(
            over = over,
            confirmingQuit = confirmingQuit,
            setConfirmingQuit = remember { { confirmingQuit = it } },
            couple = couple,
            state = screen,
            env = env,
            actions = actions,
            off = off,
        )
    }
}

/**
 * Fills the space with a Box that has an empty pointer-input block and is marked as an
 * accessibility traversal group, so screen readers visit its children together.
 */
@Composable
fun GameScreenFrame(
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) { }
            .semantics { isTraversalGroup = true },
        content = content,
    )
}

@Composable
fun EndAndQuit(
    over: Boolean,
    confirmingQuit: Boolean,
    setConfirmingQuit: (Boolean) -> Unit,
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    actions: GameActions,
    off: Boolean,
) {
    if (over) {
        EndOverlay(couple, state, env, actions, off)
    }
    // The quit dialog is hidden once the game is over, even if `confirmingQuit` is still true.
    if (confirmingQuit && !over) {
        QuitConfirm(
            onYes = remember(setConfirmingQuit, actions) {
                {
                    // Closes the dialog first, then quits, then dismisses the end state, in that
                    // order.
                    setConfirmingQuit(false)
                    actions.onQuit()
                    actions.onDismissEnd()
                }
            },
            onKeep = remember(setConfirmingQuit) { { setConfirmingQuit(false) } },
        )
    }
}

/*
 * Builds the game screen's top bar: a quit button, a tilted game card and a clock chip counting
 * down to the game's end in server time. GameTopBar places the pieces in a row, and GameClockChip
 * works out the remaining seconds each time it composes.
 */
// Top bar of the game: quit button on the left, the game's card in the
// middle and the clock chip on the right.
@Composable
fun GameTopBar(
    id: GameId,
    game: GameState,
    counting: Boolean,
    serverNow: () -> Double,
    onQuit: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuitButton(onQuit)
        // This spacer and the one after the card share the leftover width equally, putting the
        // card midway between the quit button and the clock slot.
        Spacer(Modifier.weight(1f))
        // Keyed on id, so the card is only rebuilt when the game changes.
        val card = remember(id) { GameArt.card(id) }
        GameArtCanvas(card, Modifier.size(34.dp).rotate(-4f))
        Spacer(Modifier.weight(1f))
        GameClockChip(game, counting, serverNow)
    }
}

// The clock slot. While counting, or before an end time is known, it holds
// a 60dp gap instead of the clock.
@Composable
fun GameClockChip(game: GameState, counting: Boolean, serverNow: () -> Double) {
    if (counting || game.endsAt == null) {
        androidx.compose.foundation.layout.Spacer(Modifier.width(60.dp))
        return
    }
    rememberSecondTick()
    // serverNow is called here, so each recomposition reads a fresh time.
    val secondsLeft = game.secondsLeft(game.endsAt, serverNow())
    // Splits the seconds into minutes and seconds for screen readers; for example, 125 gives 2 and
    // 5.
    val timeLeftA11y = stringResource(
        R.string.game_time_left_a11y,
        secondsLeft / 60, secondsLeft % 60,
    )
    // The chip shows the gameClock text, while the semantics give screen readers the spelled-out
    // time instead.
    Chip(gameClock(secondsLeft), Modifier.semantics { contentDescription = timeLeftA11y })
}

/*
 * Shows the end-of-game overlay by drawing a translucent scrim and then a centred, scrollable
 * column that holds the end card, which fades in and, unless `off` is set, slides up as well. Two
 * Animatables drive the card's graphics layer, and a single launched effect starts their
 * animations.
 */
// End-of-game overlay: dims the screen with the ink() colour and brings the end card in.
// With `off` set the card is already in place and only fades in; otherwise it fades and slides up.
@Composable
fun EndOverlay(
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    actions: GameActions,
    off: Boolean,
) {
    // The slide value is a fraction of a 600dp downward offset, so 1 starts the card fully below
    // its place and 0 leaves it in place.
    val slide = remember { Animatable(if (off) 0f else 1f) }
    val fade = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs once per entry into composition, so a later change to `off`
    // does not restart it.
    LaunchedEffect(Unit) {
        if (off) {
            fade.animateTo(1f, tween(150))
            return@LaunchedEffect
        }
        fade.snapTo(0f)
        // Both animations run at once with their default specs, and the scope finishes only when
        // both are done.
        coroutineScope {
            launch { fade.animateTo(1f) }
            launch { slide.animateTo(0f) }
        }
    }
    Box(
        Modifier.fillMaxSize().background(ink().copy(alpha = 0.35f)))
    // Safe-drawing insets keep the card clear of system bars, and the vertical scroll lets a tall
    // card still be reached on short screens.
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            Modifier.graphicsLayer {
                // For example, a slide value of 0.5 moves the card down by 300dp, converted to
                // pixels for the current density.
                translationY = slide.value * 600.dp.toPx()
                alpha = fade.value
            },
            contentAlignment = Alignment.TopStart,
        ) {
            GameEndCard(couple.partner.name, couple.partner.id, state, env, actions)
        }
    }
}

/*
 * Draws a 44 dp circular quit button with an offset shadow, a white fill, an ink() rim and a
 * hand-drawn X, and calls onQuit when it is tapped. Screen readers see a single button labelled by
 * the game_quit_a11y string.
 */
@Composable
fun QuitButton(onQuit: () -> Unit) {
    // Read during composition because stringResource is composable; the semantics block below is
    // not, so it captures this value.
    val quitLabel = stringResource(R.string.game_quit_a11y)
    // Passing indication = null means a press shows no ripple. The interaction source is
    // remembered so it stays the same across recompositions.
    Box(
        modifier = Modifier
            .size(44.dp)
            // Solid circle offset down-right, drawn as a drop shadow behind the button.
            .drawBehind {
                // drawBehind comes before clip in the chain, so the shadow is not cut by
                // CircleShape. With the default radius of 22 dp, it shows 3 dp past the
                // bottom-right edge.
                drawCircle(color = ink(), center = center + Offset(3.dp.toPx(), 3.dp.toPx()))
            }
            .clip(CircleShape)
            .background(Color.White)
            .border(3.dp, ink(), CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onQuit,
            )
            .semantics(mergeDescendants = true) { contentDescription = quitLabel }
            .testTag("game_quit"),
        contentAlignment = Alignment.Center,
    ) {
        // The "X" glyph is decorative; the button itself carries the description.
        Canvas(modifier = Modifier.size(16.dp).clearAndSetSemantics {}) {
            // The round caps extend each line by half this width, 1.5 dp, past the corners of the
            // 16 dp canvas.
            val stroke = 3.dp.toPx()
            // The first diagonal runs from the top-left to the bottom-right corner.
            drawLine(
                color = ink(),
                start = Offset(0f, 0f),
                end = Offset(size.width, size.height),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
            // The second diagonal runs from the top-right to the bottom-left corner, crossing the
            // first at (8 dp, 8 dp).
            drawLine(
                color = ink(),
                start = Offset(size.width, 0f),
                end = Offset(0f, size.height),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

/*
 * Shows a modal quit-confirmation prompt over a game screen. It keeps no state: the caller decides
 * what quitting and resuming do through the two callbacks. The prompt is a full-size dimmed box
 * with a centred card inside.
 */
// Dimmed overlay asking whether to quit; tapping outside the card keeps playing,
// taps on the card itself are swallowed.
@Composable
fun QuitConfirm(onYes: () -> Unit, onKeep: () -> Unit) {
    // The scrim is ink at 35% alpha. Setting indication to null stops a ripple from flashing
    // across the whole screen. The remembered interaction source lasts across recompositions.
    Box(
        modifier = Modifier.fillMaxSize().background(ink().copy(alpha = 0.35f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onKeep),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The outer 24dp padding sits outside the card's clickable,
        // so taps there reach the scrim and resume play. The inner clickable comes before the 16dp
        // padding, so the card and its padding swallow taps.
        Column(
            modifier = Modifier.padding(24.dp).fillMaxWidth()
                .sticker(Color(0xFFFFF4F8), 24.dp, 5.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null) {}
                .padding(16.dp)
                .testTag("game_quit_confirm"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(stringResource(R.string.game_quit_title), SelmelioType.shout(22f))
            PillButton(stringResource(R.string.game_yes), onYes, minHeight = 44.dp)
            // This button and the scrim share onKeep, so both ways of dismissing resume play the
            // same way.
            SoftButton(stringResource(R.string.game_keep_playing), onKeep)
        }
    }
}

/*
 * Builds the game's top bar as one row: the quit button at the start, a group of three heart
 * slots, and the clock chip at the end. Two equal-weight spacers keep the hearts between the other
 * two. The hearts read the lives left and the drop count from the game state. They are exposed to
 * accessibility as one merged description.
 */
// Top bar of the game: the quit button, the hearts left, and the clock chip.
@Composable
private fun TopBar(
    game: GameState,
    state: GameScreenState,
    counting: Boolean,
    serverNow: () -> Double,
    onQuit: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QuitButton(onQuit = onQuit)
        Spacer(Modifier.weight(1f))
        // The count picks the plural form and also fills the number into the text, so 1 life left
        // reads with the singular form.
        val sem = pluralStringResource(
            R.plurals.game_hearts_left, game.livesLeft, game.livesLeft,
        )
        Row(
            modifier = Modifier
                .semantics(mergeDescendants = true) {
                    // Merging descendants lets a screen reader announce one sentence instead of
                    // three separate images.
                    contentDescription = sem
                }
                .testTag("game_hearts"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val animOff = rememberAnimationsOff()
            // There are always three slots, and slot i is filled when i is less than livesLeft.
            // For example, with livesLeft 2 and drops 1, slots 0 and 1 are full and slot 2 is the
            // knocked one.
            for (i in 0 until 3) {
                // The heart just lost is drawn slightly enlarged, unless animations are off.
                val knocked = i == game.livesLeft && game.drops > 0 && !animOff
                // The key is the filled flag, so the art is rebuilt only when a slot flips between
                // full and empty.
                val art = remember(i < game.livesLeft) { GameArt.lifeHeart(i < game.livesLeft) }
                GameArtCanvas(
                    pic = art,
                    modifier = Modifier
                        .size(24.dp)
                        .graphicsLayer {
                            // Scaling in the graphics layer changes only drawing, so the 24dp slot
                            // and its neighbours do not move.
                            scaleX = if (knocked) 1.10f else 1f
                            scaleY = if (knocked) 1.10f else 1f
                        },
                )
            }
        }
        // This matches the weight of the first spacer, so the leftover width is split evenly on
        // both sides of the hearts.
        Spacer(Modifier.weight(1f))
        GameClockChip(game, counting, serverNow)
    }
}

/*
 * Draws the game's scoreboard row: the local player's score sticker on the left, the shared bop
 * count with its chip in the centre, and the partner's score sticker on the right. Scores are
 * looked up by each player's id in the game state. Each sticker's layer effect is computed inside
 * gameLayer from the frame state, the ago function, the last bop time and the off flag.
 */
// Scoreboard: the bop count between the two players' score stickers.
@Composable
private fun Scoreboard(
    gameState: GameState,
    screenState: GameScreenState,
    couple: CoupleState,
    frame: State<Long>,
    ago: (Long) -> Double,
    bopAt: Long,
    off: Boolean
) {
    val myId = screenState.myId
    val partnerId = couple.partner.id
    // A player with no entry in the scores map is shown as 0, so the row still renders before
    // anyone has scored.
    val myScore = gameState.scores[myId] ?: 0
    val partnerScore = gameState.scores[partnerId] ?: 0
    // gameState.bops is passed twice: first to choose the plural form (1 picks the singular form
    // in English), then as the first format argument, followed by my score, the partner's name and
    // the partner's score.
    val a11y = pluralStringResource(
        R.plurals.game_scoreboard_a11y, gameState.bops, gameState.bops, myScore, couple.partner.name, partnerScore
    )
    // The whole row is read out as one description instead of its separate stickers
    val semanticsModifier = Modifier
        .fillMaxWidth()
        .clearAndSetSemantics {
            contentDescription = a11y
            // The test tag is set here because clearAndSetSemantics replaces the row's semantics,
            // so the tag would otherwise be lost.
            testTag = "game_scoreboard"
        }
    Row(
        modifier = semanticsModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // My score sticker
        Box(
            modifier = Modifier.gameLayer { frame.value; scoreboardPop(screenState, ago, bopAt, off, myId) }
                .testTag("game_sticker_me"),
            contentAlignment = Alignment.TopStart,
        ) {
            ScoreSticker(
                number = myScore,
                fill = Color(0xFFFFD9E6),
                size = 60.dp, numberSp = 24f, modifier = Modifier.rotate(5f), padding = 14.dp,
            )
        }
        // Bops sticker with its chip
        Box(
            modifier = Modifier.padding(bottom = 8.dp)
                .gameLayer {
                    // The value is read and discarded so the layer block depends on the frame
                    // state, and a caller that observes snapshot reads runs it again for each new
                    // frame.
                    frame.value
                    scoreboardPop(screenState, ago, bopAt, off, null)
                }.testTag("game_sticker_bops"),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Box(Modifier.rotate(-4f), contentAlignment = Alignment.TopStart) {
                // The centre sticker is larger than the two side stickers (92dp against 60dp),
                // which marks the shared count as the main figure.
                ScoreSticker(
                    number = gameState.bops, fill = Color(0xFFFFD23F),
                    size = 92.dp, numberSp = 34f, padding = 22.dp,
                )
            }
            // The chip is aligned to the bottom and moved down 8dp into the space left by the
            // outer box's bottom padding, so it overlaps the sticker's lower edge.
            Chip(text = stringResource(R.string.game_bops_chip), modifier = Modifier.offset(y = 8.dp))
        }
        // Partner score sticker
        Box(
            modifier = Modifier.gameLayer { frame.value; scoreboardPop(screenState, ago, bopAt, off, partnerId) }
                .testTag("game_sticker_partner"),
            contentAlignment = Alignment.TopStart,
        ) {
            // This rotation mirrors my sticker's 5 degrees, so the two side stickers tilt away
            // from each other.
            ScoreSticker(
                number = partnerScore,
                fill = Color(0xFFC9F5DF),
                size = 60.dp, numberSp = 24f, modifier = Modifier.rotate(-5f), padding = 14.dp,
            )
        }
    }
}

/*
 * Lays out the balloon game court and provides a helper that scales the scoreboard pop. Court
 * computes both pets' looks once per relevant change and derives a turn label that is re-checked
 * on every frame. It merges the bop count, hearts left and that label into a single accessibility
 * node, then hands drawing to courtContent inside a BoxWithConstraints. scoreboardPop turns the
 * time since a tick into one uniform scale.
 */
// Pops a scoreboard entry only when the last bop was made by [popFor] (or when no owner is given).
private fun scoreboardPop(
    state: GameScreenState,
    secondsSince: (Long) -> Double,
    tick: Long,
    off: Boolean,
    popFor: String?,
): GameTransform {
    // If popFor is set and someone else made the last bop, popScale gets null instead of the
    // elapsed seconds.
    val s = popScale(if (popFor != null && state.bopBy != popFor) null else secondsSince(tick), off)
    // The same value on both axes keeps the pop uniform.
    return GameTransform(sx = s, sy = s)
}

/** The court: both pets, the bobbing balloon, and the contextual status line. */
@Composable
private fun Court(
    couple: CoupleState,
    game: GameState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    frame: State<Long>,
    counting: Boolean,
    off: Boolean,
    bopAt: Long,
    dropAt: Long,
    modifier: Modifier,
) {
    val myId = state.myId
    val partnerId = couple.partner.id
    val bob = rememberBobClock(off)
    // Remembered without keys, so moods are judged against the instant of first composition rather
    // than the current time.
    val now = remember { Instant.now() }
    // The pets show their live display mood.
    val myLook = remember(couple.myPet, couple.partner.status) {
        // Only my pet's mood takes the partner's status into account, which is why that status is
        // a key here.
        couple.myPet.look(displayMood(couple.myPet, now, couple.partner.status))
    }
    // Keyed only on their pet.
    val theirLook = remember(couple.theirPet) {
        couple.theirPet.look(displayMood(couple.theirPet, now))
    }
    val getReady = stringResource(R.string.game_get_ready)
    val nowLabel = stringResource(R.string.game_now)
    val yourTurn = stringResource(R.string.game_your_turn)
    val theirTurn = stringResource(R.string.game_partner_turn, couple.partner.name)
    // Reading frame.value re-evaluates the label every frame, but recomposition happens only when
    // the resulting string changes.
    val label by remember(game, myId) {
        derivedStateOf {
            frame.value // frame-synced updates so "Now!" flips the instant the window opens
            val balloon = game.balloon
            when {
                balloon == null -> getReady
                balloon.toId == myId ->
                    if (game.isBopWindow(serverNow())) nowLabel
                    else yourTurn
                else -> theirTurn
            }
        }
    }
    // The count is passed twice: once to pick the plural form and once as the format argument.
    val bopCount = pluralStringResource(R.plurals.game_bops, game.bops, game.bops)
    val heartCount = pluralStringResource(R.plurals.game_hearts_left, game.livesLeft, game.livesLeft)
    val courtDesc = stringResource(R.string.game_balloon_bop)
    val view = LocalView.current

    // The court is at least 220dp tall and fills the width.
    val courtMod = modifier
        .fillMaxWidth()
        .heightIn(min = 220.dp)
    BoxWithConstraints(
        modifier = courtMod.clearAndSetSemantics {
            contentDescription = courtDesc
            // Reads as the bop count, then hearts left, then the current turn label, separated by
            // ", ".
            stateDescription = listOf(bopCount, heartCount, label).joinToString(", ")
            testTag = "game_court"
        },
    ) {
        // Passing the BoxWithConstraints scope as this lets courtContent read the court's measured
        // constraints.
        courtContent(
            game, myId, partnerId, myLook, theirLook, frame, state, bopAt, off,
            bob, couple, dropAt, serverNow, counting, view, env,
        )
    }
}

/*
 * Lays out the balloon game court inside a constraints box and places every element by absolute dp
 * offsets worked out from the box's width and height. Phase and balloon data decide what appears.
 * The shared nowMs clock is read inside layer and derived-state lambdas, so those values are
 * recomputed whenever the clock changes. The balloon's alpha, transform and ring come from one
 * frame lambda that calls courtBalloonFrame, while the GO chip's visibility lives in remembered
 * flags updated by a launched effect.
 */
// Draws the court for the balloon game: both pets, their name chips, the balloon,
// the countdown, the GO chip and the reconnecting notice.
@Composable
private fun BoxWithConstraintsScope.courtContent(
        state: GameState,
        meId: String,
        partnerId: String,
        meLook: PetLook,
        partnerLook: PetLook,
        nowMs: State<Long>,
        gameScreenState: GameScreenState,
        bopAt: Long,
        off: Boolean,
        sway: State<Double>,
        coupleState: CoupleState,
        dropAt: Long,
        serverNow: () -> Double,
        showCountdown: Boolean,
        view: View,
        env: GameEnv,
) {
    // Width and height become plain dp floats, so all the geometry below is in dp and is converted
    // to pixels only inside the Canvas.
    val maxW = maxWidth.value
    val maxH = maxHeight.value
    // For a 400 by 600 box: bandBottom is 420, balloonSize is min(152, 420) = 152, petTop is 268
    // and balloonTop is 238. Pets stand on the ground band and the balloon sits 30 above their
    // tops.
    val bandBottom = maxH * 0.7f
    val balloonSize = minOf(maxW * 0.38f, bandBottom)
    val petTop = bandBottom - balloonSize
    val balloonTop = petTop - 30f
    // Pets are centred at a quarter and three quarters of the width, 100 and 300 for a 400 wide
    // box.
    val meX = maxW * 0.25f
    val partnerX = maxW * 0.75f
    val bal = state.balloon
    // meId is non-null, so a missing balloon makes this false rather than matching.
    val balToMe = bal?.toId == meId
    val playing = state.phase == GameState.Phase.PLAYING

    // ground line, and a dashed ring under the pet the balloon is heading to
    Canvas(Modifier.fillMaxSize()) {
        // Every dp value is multiplied by density here, because Canvas drawing works in pixels.
        val s = density
        drawLine(
                ink(),
                Offset(0f, bandBottom * s),
                Offset(maxW * s, bandBottom * s),
                strokeWidth = 3f * s
        )
        if (playing && state.balloon != null) {
            // If the balloon is heading to neither player, only the ground line is drawn and the
            // ring is skipped.
            if (!balToMe && state.balloon?.toId != partnerId) return@Canvas
            val bcx = (if (balToMe) meX else partnerX) * s
            // The ring's centre sits a little above the ground. With balloonSize 152 its half
            // width is 60.8 and its half height is 12.16, before scaling by density.
            val cy = (bandBottom - balloonSize * 0.04f) * s
            val halfW = balloonSize * 0.4f * s
            val halfH = balloonSize * 0.08f * s
            drawOval(
                    color = Color(0xFFFFD23F),
                    topLeft = Offset(bcx - halfW, cy - halfH),
                    size = Size(halfW * 2f, halfH * 2f),
                    style = Stroke(width = 4f * s, pathEffect =
                            androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(7f * s, 6f * s)))
            )
        }
    }

    // the two pets, hopping when they bop the balloon
    for ((x, look, id) in listOf(
            Triple(meX, meLook, meId),
            Triple(partnerX, partnerLook, partnerId),
    )) {
        Canvas(
                Modifier
                    .offset(
                            x = (x - balloonSize / 2f).dp,
                            y = petTop.dp,
                    )
                    .size(balloonSize.dp)
                    .gameLayer {
                        // Reading the clock here makes the layer block depend on nowMs, so the hop
                        // is worked out again on every tick.
                        nowMs.value
                        GameTransform(
                                ty = -hopDp(
                                        ago = if (gameScreenState.bopBy == id && bopAt >= 0)
                                            (nowMs.value - bopAt) / 1000.0 else null,
                                        off = off,
                                ),
                        )
                    }
                    .testTag(if (id == meId) "game_pet_me" else "game_pet_partner")
        ) {
            drawCourtPet(look, off, sway)
        }
    }

    // name chips under the pets
    NameChip(stringResource(R.string.game_you), Color(0xFFFFD9E6), meX, bandBottom + 24f)
    // The partner's chip sits in the same row as the player's, 24 below the ground line.
    NameChip(coupleState.partner.name, Color(0xFFC9F5DF), partnerX, bandBottom + 24f)

    // the balloon
    if (playing && bal != null) {
        // frame is a lambda rather than a value, so each caller gets a result computed when it
        // runs. The alpha, transform and ring lookups all call it separately.
        val frame = {
            courtBalloonFrame(
                    state,
                    bal,
                    meId,
                    serverNow,
                    meX,
                    partnerX,
                    balloonTop,
                    bandBottom,
                    bopAt,
                    dropAt,
                    nowMs,
                    off,
            )
        }
        // swing rounded down to half steps, so the art is rebuilt only when that step changes
        val swing by remember(state, bal, meId, bopAt, dropAt, off, balloonTop, bandBottom, meX, partnerX) {
            derivedStateOf { nowMs.value; (frame().swing * 2.0).toInt() / 2.0 }
        }
        val img = remember(swing) { GameArt.balloon(swingDeg = swing) }
        Box(
                Modifier
                    .offset(
                            x = (meX - 36f).dp,
                            y = (balloonTop - 43f).dp,
                    )
                    .size(72.dp, 86.dp)
                    .gameLayer(
                            TransformOrigin(0.5f, 1f),
                            { nowMs.value; frame().alpha },
                            { nowMs.value; frame().transform },
                    )
                    .testTag("game_balloon")
        ) {
            GameArtCanvas(img, Modifier.fillMaxSize())
            // ring around the balloon
            if (frame().ring) {
                Box(
                        Modifier.size(96.dp).align(androidx.compose.ui.Alignment.Center).border(3.dp, ink(), CircleShape)
                )
            }
        }
    }

    // 3‑2‑1
    if (showCountdown) {
        // A translucent ink layer dims the court while the countdown shows.
        Box(Modifier.fillMaxSize().background(ink().copy(alpha = 0.35f)))
        // When countdownNumber returns null, only the dim layer is drawn.
        val n = state.countdownNumber(serverNow())
        if (n != null) Numeral(n, maxW, maxH, off) { announceCount(view, n) }
    }

    // GO! chip after the countdown
    val goShown = remember { mutableStateOf(false) }
    val lastCountdown = remember { mutableStateOf(showCountdown) }
    LaunchedEffect(showCountdown, playing) { goShownDelay(showCountdown, playing, lastCountdown, goShown) }
    if (goShown.value) {
        Box(
                Modifier.align(Alignment.TopStart)
                    .offset(
                            x = (maxW / 2f - 30f).dp,
                            y = (maxH * 0.4f - 16f).dp,
                    )
                    .graphicsLayer {
                        // When off is set the chip keeps its normal size; otherwise it is drawn at
                        // 1.4 times its size.
                        scaleX = if (off) 1f else 1.4f
                        scaleY = if (off) 1f else 1.4f
                    }
        ) {
            Chip(
                    text = stringResource(R.string.game_go),
                    fill = Color(0xFFFFD23F),
            )
        }
    }

    // reconnecting badge
    if (!env.socketLive && playing) {
        Box(Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 4.dp)) {
            Chip(text = stringResource(R.string.game_reconnecting))
        }
    }
}

/*
 * Shows the balloon game's turn message and bop button. Both composables read a frame ticker and a
 * server clock inside derivedStateOf, so their values are recomputed every frame, but readers are
 * only invalidated when the derived result changes. TurnNote picks a message from the phase, the
 * balloon's recipient and the clock, then crossfades it. BopButton lights up, ticks a haptic and
 * marks its lit state in semantics.
 */
@Composable
private fun TurnNote(game: GameState, partner: String, me: String, serverNow: () -> Double, frame: State<Long>) {
    // Strings are resolved here because stringResource is composable and cannot run inside the
    // derivedStateOf lambda.
    val oops        = stringResource(R.string.game_oops_again)
    val now         = stringResource(R.string.game_now_bang)
    val yourTurn    = stringResource(R.string.game_your_turn_bang)
    val partnerTurn = stringResource(R.string.game_partner_turn, partner)
    // Keyed on game and me, so a new GameState or player id rebuilds the derived state. Otherwise
    // it keeps capturing the old snapshot.
    val text by remember(game, me) { derivedStateOf {
        // Reading the frame ticker re-evaluates the note every frame.
        frame.value
        val serverTime = serverNow()
        val b = game.balloon
        when {
            game.phase != GameState.Phase.PLAYING || b == null -> " "
            // The oops note needs the clock to be more than 300 before sentAt and at least one
            // drop. For example, sentAt 5000 and now 4600 gives oops.
            serverTime < b.sentAt - 300 && game.drops > 0       -> oops
            // This case is only reached when the balloon is headed to this player. It shows the
            // now note during the bop window and the your-turn note otherwise.
            b.toId == me                                         -> if (game.isBopWindow(serverTime)) now else yourTurn
            else                                                 -> partnerTurn
        }
    } }

    // Crossfade between turn notes; snapped when animations are turned off.
    val reduceMotion = rememberAnimationsOff()
    Crossfade(
        targetState = text,
        modifier = Modifier.fillMaxWidth(),
        animationSpec = if (reduceMotion) snap() else tween(200),
        label = "turnNote",
    ) { current ->
        Text(current,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun BopButton(game: GameState, me: String, serverNow: () -> Double, frame: State<Long>,
                      onBop: () -> Unit, view: View) {
    // lit only changes when the bopLit result flips, so LaunchedEffect restarts on transitions,
    // not on every frame.
    val lit by remember(game, me) { derivedStateOf {
        frame.value; bopLit(game, me, serverNow())
    } }

    // Haptic tick when the bop button lights up.
    LaunchedEffect(lit) { if (lit) view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
    val a11y    = stringResource(R.string.game_bop_a11y)
    val litDesc = stringResource(R.string.game_bop_hint)
    val label   = stringResource(R.string.game_bop_button)

    PillButton(
        label, onClick = onBop,
        modifier = Modifier.testTag("game_bop")
            .semantics {
                contentDescription = a11y
                if (lit) stateDescription = litDesc
                // This keeps the lit flag in the node's semantics so it tracks the same state that
                // sets the colour.
                gameLit = lit
            },
        fill = if (lit) Color(0xFFFFD23F) else Color(0xFFFFD9E6),
        minHeight = 84.dp, textSize = 34f,
    )
}

/*
 * Supplies drawing and layout helpers for the balloon-bop court: pet and balloon frames, name
 * chips placed by their centre, and a pop-in count numeral. The off flag is passed on to the art
 * code, and when off is set the numeral only fades in instead of springing and tilting. Both
 * frame helpers read clock values from Compose State when they are called.
 */
private fun DrawScope.drawCourtPet(look: PetLook, off: Boolean, nowMs: State<Double>) = drawPet(look, nowMs.value, calm = off)

/**
 * A negative bopMs or dropMs means no such event and passes null. Otherwise the elapsed seconds
 * are passed, e.g. clock 2500 with bopMs 1000 gives 1.5.
 */
private fun courtBalloonFrame(game: GameState, balloon: GameState.Balloon, me: String, nowMs: () -> Double, leftX: Float, rightX: Float, headY: Float, floor: Float, bopMs: Long, dropMs: Long, clockMs: State<Long>, off: Boolean) = balloonFrame(game, balloon, me, nowMs(),
        leftX, rightX, headY, floor,
        if (bopMs >= 0) (clockMs.value - bopMs) / 1000.0 else null,
        if (dropMs >= 0) (clockMs.value - dropMs) / 1000.0 else null,
        off = off)

/** Reads the count out to TalkBack. */
private fun announceCount(view: View, n: Int) { view.announceForAccessibility(n.toString()) }

// Read/write helpers for the court's two boolean states.
private fun courtFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setCourtFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun courtOtherFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setCourtOtherFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun NameChip(text: String, fill: Color, centerX: Float, centerY: Float) {
    // The chip box is 140 wide and shifted left by half that, so its centre sits on centerX. The
    // top sits 14 above centerY.
    Box(Modifier.offset((centerX - 70f).dp, (centerY - 14f).dp).width(140.dp),
        contentAlignment = Alignment.TopCenter) {
        Chip(text, fill = fill)
    }
}

/** Numeral art centered on the court. Each new [n] restarts its pop-in
 *  animation and calls [announce] first. */
@Composable fun Numeral(n: Int, w: Float, h: Float, off: Boolean, announce: () -> Unit) {
    // Both animatables are keyed on n, so each new count starts from fresh values. With off, scale
    // stays at 1 and only alpha animates from 0. Otherwise alpha stays at 1 and scale springs from
    // .3.
    val scale = remember(n) { Animatable(if (off) 1f else .3f) }
    val appear = remember(n) { Animatable(if (off) 0f else 1f) }
    // Announcing before animating keeps TalkBack from waiting on the spring or fade.
    LaunchedEffect(n) {
        announce()
        if (off) appear.animateTo(1f, tween(150)) else scale.animateTo(1f, spring(.5f, 400f))
    }
    // For w = 400, size is 184 and the left offset is 108. The art is treated as 1.2 times size
    // tall, centred at 45% of h.
    val size = .46f * w
    val art = remember(n) { GameArt.numeral(n) }
    Box(Modifier.offset((w / 2f - size / 2f).dp, (.45f * h - size * 1.2f / 2f).dp).width(size.dp)
        .gameLayer(alpha = { appear.value },
            transform = { GameTransform(rot = if (off) 0f else if (n % 2 == 0) 6f else -8f,
                sx = scale.value, sy = scale.value) })
        .testTag("game_numeral")) {
        GameArtCanvas(art, Modifier.fillMaxWidth())
    }
}
