/*
 * Builds the full-screen recap dialog and the string helpers it relies on: test-tag constants,
 * per-period tag keys and localized period names. WrappedPlayerContent reads one RecapUi snapshot
 * and shows exactly one state, checked in a fixed order: error, loading, empty, quiet, then the
 * card recap. Tags come from the constants and from wrappedChipTag and wrappedPeriodTag, so tests
 * can find each state and each period.
 */
package com.selmelio.app.me

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.motionProbe
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.share.CardChosenReceiver
import com.selmelio.app.share.CardFiles
import com.selmelio.app.share.ChooserSetLauncher
import com.selmelio.app.share.ResourceWrappedWords
import com.selmelio.app.share.WrappedShareModel
import com.selmelio.app.share.defaultCardDecode
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.WrappedCards
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.RecapPeriod
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.WrappedFacts
import java.time.Instant
import java.time.Month
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Test tags for the player's states and buttons. They are visible to UI tests as resource ids
 * because the root Box sets testTagsAsResourceId.
 */
const val WRAPPED_AGAIN_TAG = "wrapped-again"
const val WRAPPED_CARD_TAG = "wrapped-card"
const val WRAPPED_CLOSE_TAG = "wrapped-close"
const val WRAPPED_DONE_TAG = "wrapped-done"
const val WRAPPED_ENTRY_TAG = "wrapped-entry"
const val WRAPPED_ERROR_TAG = "wrapped-error"
const val WRAPPED_LOADING_TAG = "wrapped-loading"
const val WRAPPED_QUIET_TAG = "wrapped-quiet"
const val WRAPPED_SAVE_ALL_TAG = "wrapped-save-all"
const val WRAPPED_SHARE_TAG = "wrapped-share"
const val WRAPPED_SMUDGED_TAG = "wrapped-smudged"

/**
 * Gives each period's chip a tag unique to that period, for example "wrapped-chip-0042-03" for
 * month 3 of year 42.
 */
fun wrappedChipTag(p: RecapPeriod): String = "wrapped-chip-" + wrappedPeriodKey(p)

fun wrappedPeriodTag(p: RecapPeriod): String = "wrapped-period-" + wrappedPeriodKey(p)

/**
 * Zero-pads to at least four year digits and two month digits, so year 42 gives "0042" and its
 * month 3 gives "0042-03". Year and month keys never collide because only month keys contain a
 * hyphen.
 */
private fun wrappedPeriodKey(p: RecapPeriod): String = when (p) {
    is RecapPeriod.Year -> "%04d".format(p.year)
    is RecapPeriod.Month -> "%04d-%02d".format(p.year, p.month)
}

/** Display name of a period: the year alone, or the lower-cased month name followed by the year. */
fun wrappedPeriodName(p: RecapPeriod, locale: Locale = Locale.getDefault(), short: Boolean = false): String = when (p) {
    is RecapPeriod.Year -> p.year.toString()
    is RecapPeriod.Month ->
        Month.of(p.month)
            .getDisplayName(if (short) TextStyle.SHORT_STANDALONE else TextStyle.FULL_STANDALONE, locale)
            .lowercase(locale) + " " + p.year
}

/*
 * Shows one recap period as a deck of slides. Saveable state keyed by the period holds the slide
 * index and the direction of the last move, and the index is clamped to the card list on every
 * recomposition. Below the header and optional period chips, exactly one of four bodies renders:
 * error, loading, stats-only stage, or a card stage with progress. The buttons appear only when
 * there are no cards or the last slide is showing. Stage moves between slides through step, and
 * the buttons restart the deck by resetting the index.
 */

/**
 * The recap player screen: back handling, the gingham backdrop and the column of
 * header, period chips, stage and buttons.
 */
@Composable
fun WrappedPlayerContent(
    ui: RecapUi,
    facts: WrappedFacts?,
    initialIndex: Int,
    model: WrappedShareModel,
    onSwitch: (RecapPeriod) -> Unit,
    onRetry: () -> Unit,
    bitmapOf: suspend (RecapCard?) -> ImageBitmap?,
    onClose: () -> Unit,
) {
    // Nothing to play until a period is chosen.
    val period = ui.showing ?: return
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
        Gingham(base = Color(0xFFFFF4F8), stripe = Color(0xFFFF5FA2).copy(alpha = 0.1f), cell = 24.dp)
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
            Header(period, hasRecap, share = model, card = cards.getOrNull(index), reduceMotion = animationsOff, onClose = onClose, showPeriodTitle = !largeText)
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
                if (periods.size > 1) PeriodChips(periods, period, onSwitch)
                // Failure is checked first, so it wins even when a recap or cached facts are
                // present.
                if (ui.failed) {
                    ErrorCard(period, onRetry, largeText)
                } else if (!hasRecap) {
                    // This branch is reached while loading, or when the recap or facts are still
                    // null without a failure.
                    Loading(period, growing = ui.progress, reduceMotion = animationsOff, inSheet = largeText)
                } else if (cards.isEmpty()) {
                    // Thin month: clean stats only, no progress frame.
                    val stageModifier = if (largeText) Modifier else Modifier.weight(1f)
                    // Passing a null card, index 0 and an empty step lambda means this stage
                    // cannot move between slides.
                    Stage(facts!!, null, 0, direction, bitmapOf, animationsOff, largeText, stageModifier) {}
                } else {
                    // The progress frame shows only when there are at least two cards.
                    if (cards.size > 1) Progress(index = index, total = cards.size)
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
                    Stage(facts!!, card, index, direction, bitmapOf, animationsOff, largeText, stageModifier, ::step)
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

/*
 * The header lays out a close button, an optional centred period title and a share button that
 * fades in once the recap is ready and a share model exists.
 */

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

/*
 * Draws circular icon buttons: RoundButton builds a 44 dp cream circle with a dark border and a
 * solid offset shadow, and centres whatever glyph composable it is given. CloseGlyph and
 * ShareGlyph are such glyphs. Each paints round-capped strokes on a 44 dp canvas that matches the
 * button, so their dp coordinates share the circle's frame. The caller's onClick is reached both
 * by touch and through the accessibility click action.
 */

@Composable
private fun RoundButton(
    label: String,
    hint: String?,
    tag: String,
    onClick: () -> Unit,
    glyph: @Composable () -> Unit,
) {
    // Used by the shadow and the border; the glyphs declare the same colour separately.
    val ink = Color(0xFF2B1236)
    // Touch goes through clickable with indication set to null, so presses show no ripple; the
    // interaction source is remembered so it survives recomposition.
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .testTag(tag)
                // Hard offset shadow drawn behind the circle
                .drawBehind {
                    // This sits before clip in the chain, so the shadow is not cut to the circle.
                    // In a 44 dp box the radius is 22 dp and the centre moves 3 dp right and down,
                    // so the shadow pokes out past the lower right edge.
                    drawCircle(
                        color = ink,
                        radius = size.minDimension / 2f,
                        center = center + Offset(3.dp.toPx(), 3.dp.toPx()),
                    )
                }.clip(CircleShape)
                .background(Color(0xFFFFFBEA))
                .border(3.dp, ink, CircleShape)
                .clearAndSetSemantics {
                    // Glyph semantics are replaced, so screen readers announce only label, as a
                    // button.
                    contentDescription = label
                    role = Role.Button
                    // hint becomes the spoken action name; the lambda runs the same onClick used
                    // for touch and returns true to report the action as handled.
                    onClick(label = hint) {
                        onClick()
                        true
                    }
                }.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // contentAlignment centres the glyph; the 44 dp glyph canvases exactly fill the box.
        glyph()
    }
}

@Composable
fun CloseGlyph() {
    val ink = Color(0xFF2B1236)
    Canvas(modifier = Modifier.size(44.dp)) {
        // The cross spans 16 to 28 dp on both axes, a 12 dp square centred on 22 dp in the 44 dp
        // canvas.
        val inset = 16.dp.toPx()
        val opposite = 28.dp.toPx()
        drawLine(
            color = ink,
            start = Offset(inset, inset),
            end = Offset(opposite, opposite),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // Mirrors the first stroke, from top right to bottom left.
        drawLine(
            color = ink,
            start = Offset(opposite, inset),
            end = Offset(inset, opposite),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun ShareGlyph() {
    val ink = Color(0xFF2B1236)
    Canvas(modifier = Modifier.size(44.dp)) {
        val strokeWidth = 3.dp.toPx()

        // Point given in dp, converted to pixels
        fun point(x: Float, y: Float) = Offset(x.dp.toPx(), y.dp.toPx())

        // An open U: from (14, 22) down to y 31, across to x 30, then back up to y 22, leaving the
        // top open for the arrow.
        val tray =
            Path().apply {
                moveTo(point(14f, 22f).x, point(14f, 22f).y)
                lineTo(point(14f, 31f).x, point(14f, 31f).y)
                lineTo(point(30f, 31f).x, point(30f, 31f).y)
                lineTo(point(30f, 22f).x, point(30f, 22f).y)
            }
        drawPath(tray, ink, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The shaft rises from 26 dp to the tip at (22, 12), on the tray's centre line.
        drawLine(
            color = ink,
            start = point(22f, 26f),
            end = point(22f, 12f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // This stroke and the next each rise 5 dp over 5 dp to meet at the tip, forming the
        // arrowhead.
        drawLine(
            color = ink,
            start = point(17f, 17f),
            end = point(22f, 12f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = ink,
            start = point(22f, 12f),
            end = point(27f, 17f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

/*
 * Renders two private pieces of a recap screen: a horizontally scrolling row of filter chips for
 * choosing a RecapPeriod, and a segmented progress bar. PeriodChips takes the selected period from
 * its caller and reports taps through onPick without changing the selection itself, so the caller
 * must pass the new period back in. Progress draws one segment per step and fills segments up to
 * the current index.
 */

@Composable
private fun PeriodChips(list: List<RecapPeriod>, period: RecapPeriod, onPick: (RecapPeriod) -> Unit) {
    // Keep the active period chip in view.
    val listState = rememberLazyListState()
    // indexOf returns -1 when period is not in list, and the guard below then skips scrolling.
    val target = list.indexOf(period)
    // Keyed on period, so the scroll reruns only when the selection changes, and a new selection
    // cancels a scroll still running.
    LaunchedEffect(period) {
        if (target >= 0) listState.animateScrollToItem(target)
    }
    val a11yLabel = stringResource(R.string.wrapped_chips_a11y)
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                paneTitle = a11yLabel
                // Describes the chips as one row with a column per period, so 4 periods give a 1
                // by 4 collection.
                collectionInfo = CollectionInfo(rowCount = 1, columnCount = list.size)
            },
        state = listState,
        contentPadding = PaddingValues(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // wrappedPeriodKey must give distinct values for the periods in list, because LazyRow
        // rejects duplicate keys.
        itemsIndexed(list, key = { _, p -> wrappedPeriodKey(p) }) { _, p ->
            FilterChip(
                selected = p == period,
                onClick = { onPick(p) },
                label = { Text(wrappedPeriodName(p)) },
                modifier = Modifier.testTag(wrappedChipTag(p)),
            )
        }
    }
}

@Composable
private fun Progress(index: Int, total: Int) {
    val a11y = stringResource(R.string.wrapped_progress_a11y)
    // index is zero-based, so index 2 of 5 is announced as position 3 of 5.
    val a11yState = stringResource(R.string.wrapped_position, index + 1, total)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .clearAndSetSemantics {
                contentDescription = a11y
                stateDescription = a11yState
            },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Segments split the width equally through weight. With index 2, segments 0 to 2 are
        // filled, and a total of zero draws nothing.
        repeat(total) { i ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (i <= index) Color(0xFFFF5FA2) else Color(0xFF2B1236).copy(alpha = 0.15f)),
            )
        }
    }
}

/*
 * Renders one card of the wrapped recap player as a stage that responds to gestures and screen
 * readers. The card bitmap loads asynchronously, and the load restarts when facts or card change.
 * An entry animation keyed on index slides and scales the card in from the side chosen by
 * direction. Taps, horizontal swipes and accessibility actions all call onStep with -1 for back or
 * 1 for forward, so the caller changes index, which restarts both the animation and the gesture
 * handlers.
 */

// Draws the wrapped recap player stage: the card image with its entry animation,
// tap and drag gestures, and accessibility semantics.
@Composable
private fun Stage(
    facts: WrappedFacts, card: RecapCard?, index: Int, direction: Int,
    loadBitmap: suspend (RecapCard?) -> ImageBitmap?, off: Boolean,
    large: Boolean, modifier: Modifier, onStep: (Int) -> Unit,
) {
    // bitmap stays null until loadBitmap returns, so only the coloured sticker shows while
    // loading.
    val bitmap by produceState<ImageBitmap?>(null, facts, card) {
        // A failed render leaves the stage without an image.
        value = runCatching { loadBitmap(card) }.getOrNull()
    }
    // A new Animatable is created for each index, which restarts the entry; when off is true it
    // starts at 1, so the card appears in its final place with no motion.
    val progress = remember(index) { Animatable(if (off) 1f else 0f) }
    LaunchedEffect(index) {
        // A damping ratio of 0.7, below 1, lets progress briefly overshoot 1 before it settles.
        if (!off) progress.animateTo(1f, spring(0.7f, 400f))
    }
    val p = progress.value
    val density = LocalDensity.current
    // The offset shrinks from 24 dp to zero as p rises, and the sign of direction picks the side;
    // with direction 1 at p 0.5 the card sits 12 dp to the right.
    val tx = with(density) { 24.dp.toPx() } * direction * (1f - p)
    // Scale runs from 0.92 at p 0 to 1 at p 1, so it is 0.96 at p 0.5.
    val scale = 0.92f + 0.08f * p
    val base = Color(card?.base ?: 0xFFFFE3EE)
    val label = if (card == null) facts.quietLabel else facts.accessibilityLabel(card)
    val next = stringResource(R.string.wrapped_next)
    val back = stringResource(R.string.wrapped_back)
    // In large mode the card sizes from the available width; otherwise aspectRatio fits the height
    // constraints first.
    val wide = if (large) Modifier.fillMaxWidth() else Modifier.fillMaxHeight()
    Box(
        modifier = modifier.fillMaxWidth().padding(end = 6.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(wide.aspectRatio(9f / 16f, matchHeightConstraintsFirst = !large)
            .graphicsLayer { translationX = tx; scaleX = scale; scaleY = scale; alpha = p }
            .motionProbe(scale, tx)
            .sticker(base, 28.dp, 6.dp, 4.dp)
            .pointerInput(index) {
                // Taps in the left third step back and all other taps step forward; with a width
                // of 300 px, a tap at x 90 goes back.
                detectTapGestures { onStep(if (it.x < size.width / 3f) -1 else 1) }
            }
            .pointerInput(index) {
                // drag holds the signed horizontal travel of one gesture and is reset when each
                // drag starts.
                var drag = 0f
                // Only total travel of at least 50 dp counts: leftward (negative) goes forward,
                // rightward goes back, and shorter drags do nothing.
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onHorizontalDrag = { _, amount -> drag += amount },
                    onDragEnd = {
                        val swipe = 50.dp.toPx()
                        if (drag <= -swipe) onStep(1) else if (drag >= swipe) onStep(-1)
                    },
                )
            }
            .testTag(if (card == null) "wrapped-quiet" else "wrapped-card")
            .clearAndSetSemantics {
                // clearAndSetSemantics drops child semantics, so label is the only description
                // read aloud.
                contentDescription = label
                // A polite live region makes screen readers announce the new label when the card
                // changes.
                liveRegion = LiveRegionMode.Polite
                // The quiet stage gets no next or back actions; each action returns true to report
                // that it was handled.
                if (card != null) customActions = listOf(
                    CustomAccessibilityAction(next) { onStep(1); true },
                    CustomAccessibilityAction(back) { onStep(-1); true },
                )
            },
            contentAlignment = Alignment.TopStart,
        ) {
            bitmap?.let {
                // FillBounds stretches the bitmap to the 9:16 box regardless of its own
                // proportions.
                Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            }
        }
    }
}

/*
 * Lays out the end-of-wrapped action buttons (Done, Again and Save) and a failure notice above
 * them. Buttons reads the share model's printing and saveFailed flags once per composition. From
 * them it picks the Save label, icon and spoken description. It builds each button as a composable
 * lambda over a Modifier, so the same three can go in a column, a row or a mix. The arrangement
 * depends on whether there are cards, the large flag and the width BoxWithConstraints measures.
 * The Save click forwards to the share model, and Save stays disabled while no model is present.
 */



/**
 * The large flag both forces the stacked layout and gives Done 6 dp of vertical padding, while
 * cards set to false hides everything except Done.
 */
@Composable
private fun Buttons(
    cards: Boolean,
    share: WrappedShareModel?,
    onClose: () -> Unit,
    onAgain: () -> Unit,
    large: Boolean,
) {
    val done = stringResource(R.string.wrapped_done)
    val again = stringResource(R.string.wrapped_again)
    // With a null share both flags read false, so a missing model shows the Save All label with
    // the Download icon.
    val printing = share?.printing == true
    val failed = share?.saveFailed == true
    val save =
        stringResource(
            when {
                // Printing is tested before failed, so when both are true the label reads as
                // printing; the smudged notice still appears because it tests failed alone.
                printing -> R.string.wrapped_printing
                failed -> R.string.wrapped_try_again
                else -> R.string.wrapped_save_all
            },
        )

    // The spoken label follows printing only; a failed state keeps the normal save description.
    val saveA11y =
        if (printing) stringResource(R.string.wrapped_printing_cards) else stringResource(R.string.wrapped_save_all_a11y)
    // The hint becomes the label of the semantics click action on Save; that action calls
    // saveAll on the share model, as the tap on the button does.
    val hint = stringResource(R.string.wrapped_save_all_hint)

    val printFailed = stringResource(R.string.wrapped_print_failed_a11y)
    val smudgedLabel = stringResource(R.string.wrapped_ink_smudged)
    val pad = if (large) 6.dp else 0.dp

    // Each button is a lambda over a Modifier, so the when below can reuse it with fillMaxWidth or
    // weight without repeating its arguments.
    val doneButton: @Composable (Modifier) -> Unit = { modifier -> buttonsDone(done, onClose, 0f, modifier.padding(vertical = pad)) }
    val againButton: @Composable (Modifier) -> Unit = { modifier -> buttonsAgain(again, onAgain, modifier) }
    val saveButton: @Composable (Modifier) -> Unit =
        { modifier -> buttonsSaveAll(save, printing, share, saveA11y, hint, modifier) }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shown above the buttons while the last save failed; announced assertively.
        if (failed) {
            // remember keyed on the string keeps one lambda across recompositions and replaces it
            // only when the localized text changes.
            val failedDesc: SemanticsPropertyReceiver.() -> Unit =
                remember(printFailed) {
                    { contentDescription = printFailed; liveRegion = LiveRegionMode.Assertive }
                }
            // The semantics make screen readers speak the print-failed message rather than the
            // visible smudged label.
            InkText(
                smudgedLabel,
                SelmelioType.hand(18f).copy(color = Color(0xFF2B1236).copy(alpha = 0.8f), textAlign = TextAlign.Center),
                Modifier
                    .rotate(-2f)
                    .testTag("wrapped-smudged")
                    .semantics(properties = failedDesc),
            )
        }

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The branches are tested in order. A width of 280 dp stacks the buttons, 320 dp takes
            // the in-between branch and 400 dp puts all three in one row. With large set, they
            // stack even at 400 dp.
            when {
                // Without cards only Done is offered.
                !cards -> doneButton(Modifier)
                // Large or narrow: all three stacked.
                large || maxWidth < 300.dp ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Stacked order is Done, Again, Save, while the in-between layout puts
                        // Save first.
                        doneButton(Modifier.fillMaxWidth())
                        againButton(Modifier.fillMaxWidth())
                        saveButton(Modifier.fillMaxWidth())
                    }
                maxWidth >= 360.dp ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Equal weights give each button a third of the width left after the two
                        // 10 dp gaps.
                        doneButton(Modifier.weight(1f))
                        againButton(Modifier.weight(1f))
                        saveButton(Modifier.weight(1f))
                    }
                // In between: Save on its own line, Done and Again sharing the row below.
                else ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Save gets the full width here, and Done and Again then split the row
                        // below it equally.
                        saveButton(Modifier.fillMaxWidth())
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            doneButton(Modifier.weight(1f))
                            againButton(Modifier.weight(1f))
                        }
                    }
            }
        }
    }
}

/*
 * Builds parts of the wrapped recap screen: three thin wrappers that tag the shared pill and soft
 * buttons for tests, and a loading view. The save-all button sends taps through a guard that does
 * nothing while busy or before a share model exists, and it replaces its accessibility tree with a
 * single button node. The loading view picks its text from the recap period and an optional pair
 * of month counts. It rocks an egg unless reduced motion is on and exposes everything as one
 * polite live region.
 */

@Composable
private fun buttonsDone(label: String, onPrimary: () -> Unit, primaryPulse: Float, modifier: Modifier) {
    PillButton(label, onPrimary, modifier.testTag("wrapped-done"))
}

@Composable
private fun buttonsAgain(label: String, onAgain: () -> Unit, modifier: Modifier) {
    SoftButton(label, Color.White, onAgain, modifier.testTag("wrapped-again"), TextAlign.Center)
}

@Composable
private fun buttonsSaveAll(
    label: String,
    busy: Boolean,
    model: WrappedShareModel?,
    description: String,
    clickLabel: String,
    modifier: Modifier,
) {
    // Keying remember on busy and model rebuilds the click lambda whenever either one changes; a
    // lambda kept from an earlier composition would still test the old busy flag and call the old
    // model.
    SoftButton(
        label,
        Color(0xFFFFF4C8),
        remember(busy, model) {
            { if (!busy && model != null) model.saveAll() }
        },
        // The node gets a fixed description; while busy it is a live region instead of offering a click action.
        modifier.testTag("wrapped-save-all").clearAndSetSemantics {
            // clearAndSetSemantics drops the semantics of the visible label, so screen readers
            // hear this description rather than the label text.
            contentDescription = description
            role = androidx.compose.ui.semantics.Role.Button
            // Polite: announced without interrupting the user.
            if (busy) liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
            else onClick(clickLabel) { model?.saveAll(); true }
        },
        TextAlign.Center,
        enabled = !busy,
    )
}

/** The loading screen: a rocking egg with the unwrapping headline and, when known, the build progress. */
@Composable
private fun Loading(period: RecapPeriod, growing: Pair<Int, Int>?, reduceMotion: Boolean, inSheet: Boolean) {
    val headline = stringResource(if (period is RecapPeriod.Year) R.string.wrapped_unwrapping_year else R.string.wrapped_unwrapping_month)
    // The plural form is chosen by the second value and both values are format arguments, e.g.
    // Pair(3, 12) selects the form for 12 and fills in 3 and 12. With a null pair, building is
    // null and the plain layout is used.
    val building = growing?.let { pluralStringResource(R.plurals.recap_building_months, it.second, it.first, it.second) }
    // One node for the whole loading state.
    val loadingDesc = stringResource(R.string.wrapped_unwrapping_a11y, wrappedPeriodName(period))
    val rock = if (reduceMotion) {
        // Reduced motion: the egg stays still.
        0f
    } else {
        // The transition exists only while reduced motion is off, so nothing animates in the still
        // case.
        val t = rememberInfiniteTransition(label = "rock")
        // The angle eases from -4 to 4 degrees over 1200 ms and then back, a 2400 ms full swing.
        // Reading .value here means each frame's new angle reaches the canvas below.
        t.animateFloat(-4f, 4f, infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "rock").value
    }
    // In a sheet the block wraps its height instead of filling the screen; the padding gives it room.
    Column(
        (if (inSheet) Modifier.fillMaxWidth().padding(vertical = 24.dp) else Modifier.fillMaxSize()).testTag("wrapped-loading").clearAndSetSemantics {
            // The same period name is used as in the headline, so the spoken and shown states
            // match.
            contentDescription = loadingDesc
            // The build progress is read as the node's state.
            building?.let { stateDescription = it }
            // Because the node is a live region, a change in the progress text is announced as the
            // months build.
            liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
        },
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same angle goes to both the layer rotation and motionProbe, so the probe reads 0
        // whenever reduced motion holds the egg still.
        Canvas(Modifier.size(120.dp, 140.dp).graphicsLayer { rotationZ = rock }.motionProbe(rotation = rock)) { drawEgg(Hue.BUTTER, cracks = 3) }
        // With build progress known, it leads and the headline becomes a dimmed second line.
        if (building != null) {
            InkText(
                building,
                SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
            )
            InkText(
                headline,
                SelmelioType.hand(20f).copy(color = Color(0xFF2B1236).copy(alpha = .7f), textAlign = TextAlign.Center),
            )
        } else {
            // With no progress known, the headline takes the full 24-point lead style instead.
            InkText(
                headline,
                SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
            )
        }
    }
}

/*
 * Shows a centered error card for a recap screen: a decorative egg drawing, a title, a message
 * chosen by period, and a retry button that hands control back to the caller. An outer column
 * positions the card, and an inner column caps its width and tags it for UI tests.
 */

@Composable
private fun ErrorCard(period: RecapPeriod, onRetry: () -> Unit, large: Boolean) {
    // When large, the box fills the width with a 3 dp inset at the end and bottom. Otherwise it
    // fills all available space, so the card centers in both directions.
    val box = if (large) {
        Modifier
            .fillMaxWidth()
            .padding(end = 3.dp, bottom = 3.dp)
    } else {
        Modifier.fillMaxSize()
    }
    Column(
        box,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 360 dp cap stops the card from stretching across wide screens. The test tag lets UI
        // tests locate the card.
        Column(
            Modifier
                .widthIn(max = 360.dp)
                .testTag("wrapped-error")
                .sticker(fill = Color.White, radius = 24.dp, lift = 3.dp)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative illustration — the message below says it all.
            Canvas(Modifier.size(80.dp, 92.dp).clearAndSetSemantics {}) {
                drawEgg(hue = Hue.BUTTER)
            }
            InkText(
                stringResource(R.string.wrapped_error_title),
                SelmelioType.shout(26f).copy(textAlign = TextAlign.Center),
            )
            // Only RecapPeriod.Year gets the year message; every other period gets the month
            // string.
            InkText(
                stringResource(
                    if (period is RecapPeriod.Year) R.string.wrapped_error_year else R.string.wrapped_error_month,
                ),
                SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
            )
            // Retry only invokes onRetry and the card holds no state, so the caller must reload
            // the recap and stop showing this card.
            PillButton(stringResource(R.string.wrapped_try_again), onClick = onRetry, modifier = Modifier.testTag("wrapped-retry"))
        }
    }
}

/*
 * Shows the recap cards full-screen and connects them to sharing. It reads the store's state and
 * stops early while nothing is showing. Otherwise it builds cache files, fonts and words per
 * context, derives facts from the current recap and couple, and builds one share model. The
 * launcher's callback reaches that model through a one-slot holder. The model is disposed when it
 * is replaced or the player leaves, and everything is handed to the content composable along with
 * the store's callbacks.
 */

/**
 * Plays the recap cards full-screen, with sharing. Draws nothing while `showing` is null in the
 * store's state. The share model is kept for as long as the store and the card files stay the same.
 */
@Composable
fun WrappedPlayer(
    store: RecapStore,
    couple: CoupleState,
    hooks: WrappedHooks = WrappedHooks(),
) {
    val ui by store.state.collectAsState()
    // Nothing below is remembered while hidden, so files, fonts, facts and the model are all
    // rebuilt each time the player shows again.
    if (ui.showing == null) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember(context) { CardFiles(context.cacheDir) }
    // Both card fonts must be present in the app's resources.
    val fonts = remember(context) {
        HatchFilmFonts(
            bagel = checkNotNull(ResourcesCompat.getFont(context, com.selmelio.app.R.font.bagel_fat_one_regular)),
            gaegu = checkNotNull(ResourcesCompat.getFont(context, com.selmelio.app.R.font.gaegu_bold)),
        )
    }

    val words = remember(context) { ResourceWrappedWords(context.resources) }
    val recap = ui.recap

    // Facts for the shown recap; null while there is none.
    val factsRef = remember(recap, couple.id) {
        // Rebuilt only when the recap or the couple id changes, so other couple changes and the
        // time stay as they were when the facts were built.
        ui.recap?.let {
            WrappedFacts(
                recap = it,
                couple = couple,
                showNames = true,
                now = Instant.now(),
                zone = ZoneId.systemDefault(),
                words = words,
                locale = Locale.getDefault(),
            )
        }
    }
    // Updated to each new facts value, read by the model through a live reference.
    val currentFacts = rememberUpdatedState(factsRef)

    // Holds the model so the launcher's chosen callback can reach it once it is built.
    val modelHolder = remember(store, files) { arrayOfNulls<WrappedShareModel>(1) }
    val model = remember(store, files) {
        // The hook's callback reads the holder when it fires, and the holder is filled by also
        // after construction. A call before that does nothing; the default launcher gets no
        // callback and relies on the receiver below.
        val launcher = hooks.launcher?.invoke(context) { modelHolder[0]?.chosen() }
            ?: ChooserSetLauncher(context = context)
        // Facts are passed as a lambda over the updated state, so this model, built once per store
        // and files, still sees later facts.
        WrappedShareModel(
            facts = { currentFacts.value },
            fonts = { fonts },
            files = files,
            scope = scope,
            io = Dispatchers.Default,
            launcher = launcher,
            count = store::shareFinished,
            draw = hooks.draw,
        ).also { modelHolder[0] = it }
    }
    // Runs when the model is replaced by a new store or files, and when the player leaves
    // composition.
    DisposableEffect(model) {
        onDispose {
            model.dispose()
        }
    }
    val onChosen = remember(model) { { model.chosen() } }
    CardChosenReceiver(onChosen)

    // Saves every card once facts are ready, when the hooks ask for it.
    // Keyed on whether facts exist, so a new facts instance does not restart the save pass.
    LaunchedEffect(factsRef != null) {
        // Example: facts go from null to present, the key flips from false to true and saveAll
        // runs once; a later recap with facts keeps the key true and does not rerun.
        if (hooks.saveAllAtLaunch && factsRef != null) {
            model.saveAll()
        }
    }

    val onSwitch = remember(store) { store::switchPeriod }
    val onRetry = remember(store) { store::retry }
    val onClose = remember(store) { store::close }
    // Rebuilt when facts or fonts change, so cards always draw from the current facts.
    val bitmapOf: suspend (RecapCard?) -> ImageBitmap? = remember(factsRef, fonts) {
        { card -> wrappedBitmap(card, factsRef, fonts) }
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
    WrappedPlayerContent(
        ui = ui,
        facts = factsRef,
        model = model,
        bitmapOf = bitmapOf,
        onSwitch = onSwitch,
        onRetry = onRetry,
        onClose = onClose,
        initialIndex = hooks.startCard,
    )
    }
}

/*
 * Renders recap facts into a story-size PNG and decodes it into a bitmap, with both encoding and
 * decoding off the caller's thread.
 */

/**
 * Render a [card] to the decoded story-size bitmap on the default dispatcher.
 *
 * @param card the card to render; null renders the quiet card.
 * @param facts the computed facts; null → no bitmap.
 */
suspend fun wrappedBitmap(
    card: RecapCard?,
    facts: WrappedFacts?,
    fonts: HatchFilmFonts,
): ImageBitmap? {
    // Checked before switching dispatchers, so missing facts return at once without a thread hop.
    if (facts == null) return null
    return withContext(Dispatchers.Default) {
        // The quiet layout needs only the facts, with no card content.
        val png = if (card == null) WrappedCards.pngQuiet(ShareCard.Size.STORY, facts, fonts)
        else WrappedCards.png(card, ShareCard.Size.STORY, facts, fonts)
        defaultCardDecode(png)
    }
}
