/*
 * Builds a profile column of couple cards from its parameters: a fading egg-prize notice, a
 * verification chip, streak and level cards, an egg card while eggs remain, streak milestones and
 * a recap shelf. UsCards holds no data of its own and reports every action through callbacks. Its
 * only local state is whether the egg odds sheet is open. That sheet is composed after the column
 * rather than inside it.
 */
package com.selmelio.app.me

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.GlowMeter
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.drawStreakFlame
import com.selmelio.app.design.pillPressMotion
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pair.Verification
import com.selmelio.app.pair.VerifyChip
import com.selmelio.app.pair.rememberVerifyShare
import com.selmelio.app.shop.pressScale
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.art.drawEgg
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.EggTier
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Level
import com.selmelio.core.model.Shop
import com.selmelio.core.rules.LevelUnlocks
import com.selmelio.core.rules.RecapPeriod
import java.time.Month
import java.time.format.TextStyle
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay

const val LEVEL_METER_TAG = "level-meter"

const val EGG_ART_TAG = "egg-art"

const val EGG_OPEN_TAG = "egg-open"

const val EGG_PRIZE_TAG = "egg-prize"

@Composable
fun UsCards(
    couple: CoupleState,
    verification: Verification,
    checking: Boolean,
    verifyUrl: () -> String,
    modifier: Modifier = Modifier,
    eggOpening: LiveMessage.Opening? = null,
    eggPrize: LiveMessage.Prize? = null,
    onOpenEgg: () -> Unit = {},
    onDismissEggPrize: () -> Unit = {},
    nowMs: () -> Long = { System.currentTimeMillis() },
    onVerifyShareOpened: () -> Unit = {},
    shop: Shop? = null,
    wrapped: RecapUi = RecapUi(),
    onOpenWrapped: ((RecapPeriod) -> Unit)? = null,
) {
    // rememberSaveable keeps this flag across configuration changes. EggCard's odds callback sets
    // it, and the sheet's dismiss callback clears it.
    var showEggOdds by rememberSaveable { mutableStateOf(false) }

    // When this flag is true, the prize notice appears and disappears with no transition. The same
    // flag is also passed to VerifyChip.
    val animationsOff = rememberAnimationsOff()

    val verifyShare = rememberVerifyShare(verifyUrl, onVerifyShareOpened)
    Column(
        modifier = modifier.widthIn(max = 440.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AnimatedVisibility(
            visible = eggPrize != null,
            enter = if (animationsOff) androidx.compose.animation.EnterTransition.None else fadeIn(),
            exit = if (animationsOff) androidx.compose.animation.ExitTransition.None else fadeOut(),
        ) {
            // Keeps the last prize so the notice can fade out after it is cleared.
            val prize = remember { mutableStateOf(eggPrize) }
            // Only a non-null prize overwrites the remembered one. When eggPrize becomes null and
            // the exit fade runs, the notice keeps showing the last prize instead of going blank.
            if (eggPrize != null) prize.value = eggPrize
            // If no prize was ever remembered, nothing is drawn.
            val shown = prize.value ?: return@AnimatedVisibility
            EggPrizeNotice(shown, shop, onDismissEggPrize)
        }

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            VerifyChip(verification, checking, animationsOff, verifyShare, onFile = true)
        }

        // Stack the two cards on narrow widths or at large font scales.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // The comparison is strict. At a font scale of exactly 1.3 and a width of 320dp the
            // cards stay side by side. At a font scale of 1.4, or a width of 280dp, they stack.
            val stacked = LocalDensity.current.fontScale > 1.3f || maxWidth < 300.dp
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    StreakCard(couple, Modifier.fillMaxWidth())
                    LevelCard(couple.level, Modifier.fillMaxWidth())
                }
            } else {
                // Side by side, both cards stretch to the taller one's height.
                Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card gets weight 1f, so each takes half the row width minus the 10dp
                    // gap. fillMaxHeight inside the IntrinsicSize.Min row matches both cards to
                    // the taller one.
                    StreakCard(couple, Modifier.weight(1f).fillMaxHeight())
                    LevelCard(couple.level, Modifier.weight(1f).fillMaxHeight())
                }
            }
        }

        // A count of zero or below hides the egg card entirely.
        if (couple.eggs > 0) {
            val onShowOdds = { showEggOdds = true }
            EggCard(
                couple.eggs, couple.oldestEggTier, couple.me.id,
                couple.partner.name, eggOpening, onOpenEgg, nowMs, onShowOdds,
            )
        }

        // Only the streak's day count is passed in; milestone progress comes from that number
        // alone.
        Milestones(couple.streak.days)
        // Practice mode hides the shelf.
        if (onOpenWrapped != null && !couple.practice) {
            // A null onOpenWrapped or practice mode hides the shelf, whatever the recap data
            // holds.
            WrappedShelf(wrapped.years, wrapped.months, onOpenWrapped)
        }
    }

    // This sits outside the Column, so opening the sheet does not change the column's layout.
    if (showEggOdds) {
        val onDismissOdds = { showEggOdds = false }
        EggOddsSheet(onDismissOdds)
    }
}

// Streak milestones, in days.
val MILESTONES = listOf(7, 30, 100, 365)

/**
 * Builds one tag per goal. For example, milestoneTag(30) gives "milestone-30".
 */
fun milestoneTag(goal: Int) = "milestone-$goal"

/*
 * Renders two private card composables for a couple's "me" screen: a streak card showing the
 * current day count and remaining freezes, and a level card showing level, progress meter, XP and
 * the next unlock. Both build on the same base: a sticker background with 22.dp and 4.dp
 * arguments, 12.dp padding, and merged semantics. That merging lets a screen reader treat each
 * card as one unit instead of separate text pieces. Data comes straight from `CoupleState` and
 * `Level`; neither card holds state.
 */

@Composable
private fun StreakCard(state: CoupleState, modifier: Modifier = Modifier) {
    // `freezes` is passed twice: once as the plural quantity, which picks the grammatical form,
    // and once as the format argument, which prints the number.
    val freezes = state.streak.freezes
    // The empty merging semantics block gathers the day count and freeze text into one
    // accessibility node, without adding a description.
    Row(
        modifier = modifier
            .sticker(
                Color(0xFFFF4D3D),
                22.dp,
                4.dp,
            )
            .padding(12.dp)
            .semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative flame; hidden from accessibility services.
        Canvas(
            Modifier
                .size(28.dp, 34.dp)
                .clearAndSetSemantics { },
        ) {
            drawStreakFlame(Color(0xFFFFD23F))
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The day count is shown as a bare integer.
            InkText(text = state.streak.days.toString(), style = SelmelioType.shout(32f))
            InkText(
                text = pluralStringResource(R.plurals.us_streak_freezes, freezes, freezes),
                style = SelmelioType.body(12f, FontWeight.Black),
            )
        }
    }
}

@Composable
private fun LevelCard(level: Level, modifier: Modifier = Modifier) {
    // Clamping keeps both the meter and its semantics in range, e.g. 1.3 becomes 1.0, so the meter
    // gets 100.0 and semantics report 1.0f; -0.2 becomes 0.0.
    val progress = level.progress.coerceIn(0.0, 1.0)
    Column(
        modifier = modifier
            .sticker(
                Color(0xFFFFD23F),
                22.dp,
                4.dp,
            )
            .padding(12.dp)
            .semantics(mergeDescendants = true) { },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        InkText(
            text = stringResource(R.string.us_level, level.level),
            style = SelmelioType.shout(24f),
        )
        // The meter takes a percentage; the semantics report the 0..1 fraction.
        GlowMeter(
            progress * 100.0,
            Modifier
                .testTag("level-meter")
                .semantics {
                    // Uses the clamped value, so the reported current value always lies within
                    // 0f..1f.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        current = progress.toFloat(),
                        range = 0f..1f,
                    )
                },
            Color(0xFF2F4BFF),
        )
        // `xp` and `nextAt` are passed as two format arguments, in that order.
        InkText(
            text = stringResource(R.string.us_xp, level.xp, level.nextAt),
            style = SelmelioType.body(12f, FontWeight.Black),
        )
        // Only the level number is passed on, not the XP or progress.
        NextUnlockLine(level.level)
    }
}

/*
 * Shows the "next unlock" line on the Us screen: a small icon beside a handwritten message about
 * what the next level unlocks. NextUnlockLine gets the next unlock from LevelUnlocks and sorts it
 * into a kind. That kind chooses both the message string and the icon. drawUnlockIcon draws the
 * room, game and other icons on a 14-unit grid, and uses sparkle for the other kind.
 */

/** Small house icon for the "next unlock a room" line. */
private val HOUSE =
    "M3 7 Q 7 4 11 7 H 13 V 12 H 8 V 9 H 6 V 12 H 1 V 7 Z"

/**
 * The next level unlock, taken from LevelUnlocks. Picks the message from the
 * *kind* of unlock and pairs an icon with it — a house for a room, a gamepad
 * for a game, an egg for an egg, a sparkle for anything else.
 */
@Composable
internal fun NextUnlockLine(level: Int) {
    val next = LevelUnlocks.next(level)
    // The kind is worked out from the looked-up unlock, not from the current level, so the icon
    // and the message always describe the same unlock.
    val kind = LevelUnlocks.kind(next)
    // Every kind's string is formatted with next.level, so each string resource needs a
    // placeholder for the level number.
    val message = stringResource(
        when (kind) {
            LevelUnlocks.Kind.ROOM  -> R.string.us_unlock_room
            LevelUnlocks.Kind.GAME  -> R.string.us_unlock_game
            LevelUnlocks.Kind.EGG   -> R.string.us_unlock_egg
            LevelUnlocks.Kind.OTHER -> R.string.us_unlock_other
        },
        next.level,
    )

    Row(
        // The message wraps inside the weighted Box beside the icon.
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The egg line shows an egg drawn in butter; the other kinds get a line icon.
        if (kind == LevelUnlocks.Kind.EGG) {
            // The egg canvas is larger than the 14 dp line icons. Clearing its semantics hides the
            // decorative drawing from accessibility services, so only the message text is
            // announced.
            Canvas(Modifier.size(18.dp, 20.dp).clearAndSetSemantics { }) { drawEgg(Hue.BUTTER) }
        } else {
            Canvas(Modifier.size(14.dp).clearAndSetSemantics { }) {
                drawUnlockIcon(kind)
            }
        }
        // With fill = false the Box can take up to the width left over but may be narrower, so
        // short messages stay next to the icon.
        Box(Modifier.weight(1f, fill = false)) {
            InkText(
                text = message,
                style = SelmelioType.hand(19f),
                modifier = Modifier.graphicsLayer { rotationZ = -1f },
            )
        }
    }
}

/** A four-pointed sparkle of radius [r] centred on ([cx], [cy]). */
fun sparkle(r: Float, cx: Float, cy: Float): Path = Path().apply {
    moveTo(cx, cy - r)
    quadraticTo(cx, cy, cx + r, cy)
    quadraticTo(cx, cy, cx, cy + r)
    quadraticTo(cx, cy, cx - r, cy)
    quadraticTo(cx, cy, cx, cy - r)
    close()
}

/** Draws the unlock icon on a 14-unit grid, scaled by the canvas width. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawUnlockIcon(kind: LevelUnlocks.Kind) {
    val ink = Color(0xFF2B1236)
    val scaleX = size.width / 14f
    val scaleY = size.width / 14f
    // Scaling about the top-left corner maps grid coordinates straight onto the canvas. On a 14 dp
    // canvas, grid (14, 14) lands on the far corner at any density.
    withTransform({ scale(scaleX, scaleY, pivot = androidx.compose.ui.geometry.Offset.Zero) }) {
        when (kind) {
            // "a room" -> a small house.
            LevelUnlocks.Kind.ROOM -> drawPath(
                androidx.compose.ui.graphics.vector.PathParser().parsePathString(HOUSE).toPath(), ink,
            )
            // "a game" -> a little gamepad.
            LevelUnlocks.Kind.GAME -> {
                // A corner radius of 3.5 is half the height of 7, so the body is a pill with fully
                // rounded ends.
                drawRoundRect(ink, Offset(1f, 4f), Size(12f, 7f),
                    cornerRadius = CornerRadius(3.5f, 3.5f))
                // The two white bars both centre on (4.6, 7.5) and cross to form the d-pad.
                drawRect(Color.White, Offset(2.9f, 6.9f), Size(3.4f, 1.2f))
                drawRect(Color.White, Offset(4f, 5.8f), Size(1.2f, 3.4f))
                drawCircle(Color.White, 0.9f, Offset(9.4f, 6.9f))
                drawCircle(Color.White, 0.9f, Offset(11f, 8.3f))
            }
            // anything else -> two soft sparkles.
            else -> {
                // The large sparkle fills most of the grid, and the small one sits in the upper
                // right.
                drawPath(sparkle(5.5f, 6f, 8.5f), ink)
                drawPath(sparkle(2.8f, 11.4f, 3.2f), ink)
            }
        }
    }
}

/*
 * Turns an egg prize from a live message into one of three reveals and shows it as a tappable
 * notice that closes itself after a timeout. eggReveal picks the case, while EggPrizeNotice builds
 * the known-gear test from the shop, chooses the localized text and sends both taps and
 * accessibility clicks to onDismiss.
 */

/**
 * What an egg prize reveals: a finish comes first, then an outfit, else sprinkles.
 * The outfit that took a finish is kept only when [knows] accepts it.
 */
internal fun eggReveal(prize: LiveMessage.Prize, knows: (Gear) -> Boolean): EggReveal {
    // A finish wins over an item id. For example, a prize with finish GOLDEN and an itemId whose
    // gear knows rejects gives Finish(GOLDEN, null), so the unnamed golden text is shown.
    val finish = prize.finish
    return when {
        finish != null ->
            EggReveal.Finish(finish, prize.itemId?.let { Gear.of(it) }?.takeIf(knows))
        // This case is reached only when finish is null, and the item id is never looked up here,
        // so the outfit text carries no name.
        prize.itemId != null -> EggReveal.Outfit
        else -> EggReveal.Sprinkles(prize.sprinkles)
    }
}

/** The egg prize, named; a tap or the timeout dismisses it. */
@Composable
private fun EggPrizeNotice(prize: LiveMessage.Prize, shop: Shop?, onDismiss: () -> Unit) {
    // Keyed on shop, so the test is rebuilt when the shop changes. Gear counts as known if it is
    // not dropped, is listed in the shop, or has library art. With a null shop, only the first and
    // last checks can pass.
    val known = remember(shop) {
        fun(gear: Gear) = !gear.isDropped() || shop?.items?.any { it.gear == gear } == true ||
            GearArtLibrary.art(gear) != null
    }
    val reveal = eggReveal(prize, known)
    val text = when (reveal) {
        EggReveal.Outfit -> stringResource(R.string.us_egg_prize_outfit)
        is EggReveal.Sprinkles -> pluralStringResource(R.plurals.us_egg_prize_sprinkles, reveal.n, reveal.n)
        is EggReveal.Finish -> {
            val golden = reveal.finish == Finish.GOLDEN
            val outfit = reveal.outfit
            if (outfit == null) {
                stringResource(if (golden) R.string.us_egg_prize_finish_golden else R.string.us_egg_prize_finish_shiny)
            } else {
                // The shop's item name comes first. The library name is the fallback when the shop
                // is null or does not list the outfit.
                val name = shop?.items?.firstOrNull { it.gear == outfit }?.name ?: GearArtLibrary.name(outfit)
                stringResource(
                    if (golden) R.string.us_egg_prize_finish_golden_named else R.string.us_egg_prize_finish_shiny_named,
                    name,
                )
            }
        }
    }
    val a11y = stringResource(R.string.us_egg_prize_dismiss_a11y)
    val access = LocalAccessibilityManager.current
    // Dismisses itself after the timeout the accessibility settings recommend.
    val timeout = access?.calculateRecommendedTimeoutMillis(2_800L, containsIcons = true, containsText = true)
        ?: 2_800L
    // Keyed on prize, so a new prize restarts the timer while recomposition does not. If the
    // notice leaves composition first, the effect is cancelled and the timer never calls
    // onDismiss.
    LaunchedEffect(prize) {
        delay(timeout)
        onDismiss()
    }
    // Passing indication null draws no ripple on tap.
    val takeItAway = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("egg-prize")
            .sticker(Color(0xFF3DDC97), 18.dp, 3.dp)
            .clickable(
                interactionSource = takeItAway, indication = null, onClick = onDismiss,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clearAndSetSemantics {
                // Clearing child semantics means a screen reader hears the text once. The polite
                // live region announces it when it appears.
                contentDescription = text
                liveRegion = LiveRegionMode.Polite
                // Returns true to report that the click was handled.
                onClick(label = a11y) { onDismiss(); true }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The egg drawing is hidden from accessibility, since the row already describes the prize.
        Canvas(Modifier.size(22.dp, 24.dp).clearAndSetSemantics { }) {
            drawEgg(Hue.BUTTER)
        }
        // weight(1f) gives the text all width left after the 22 dp egg and the 10 dp gap.
        InkText(text, SelmelioType.body(15f, FontWeight.ExtraBold), Modifier.weight(1f))
    }
}

/*
 * Builds the card for one egg. It picks accessibility text by tier and ticks a local clock while
 * an opening message is present. That opening counts as live only until it expires. The live
 * opening sets the status text and whether it is the viewer's turn, and all of these go to helper
 * composables inside a full-width box.
 */

// The EggCard composable draws one egg with its opening state, a live countdown and an odds hint.
@Composable
private fun EggCard(
    eggs: Int,
    tier: EggTier,
    myId: String,
    partner: String,
    eggOpening: LiveMessage.Opening?,
    onOpen: () -> Unit,
    nowMs: () -> Long,
    onShowOdds: () -> Unit,
) {
    val a11y =
        stringResource(
            when (tier) {
                EggTier.GOLDEN -> R.string.us_egg_golden_a11y
                EggTier.SPECKLED -> R.string.us_egg_speckled_a11y
                EggTier.PLAIN -> R.string.us_egg_plain_a11y
            },
        )
    // Refresh the clock every second while an opening is live; expiresAt is in seconds.
    var nowAt by remember { mutableLongStateOf(nowMs()) }
    // Keyed on eggOpening, so a new message restarts the loop and a null one skips it.
    LaunchedEffect(eggOpening) {
        while (eggOpening != null) {
            nowAt = nowMs()
            delay(1_000)
        }
    }
    // Seconds become milliseconds: expiresAt 100 stays live at nowAt 99_999 but not at 100_000.
    val opening = eggOpening?.takeIf { it.expiresAt * 1000L > nowAt }
    val openA11y = stringResource(R.string.us_egg_open_a11y)
    // True only when the partner, not this user, started the opening.
    val yourTurn = opening != null && opening.byId != myId
    val status =
        when {
            opening == null -> stringResource(R.string.us_egg_idle)
            // The remaining time is truncated: expiresAt 100 at nowAt 97_400 shows 2 seconds.
            opening.byId == myId ->
                stringResource(R.string.us_egg_waiting, partner, ((opening.expiresAt * 1000L - nowAt) / 1000L).toInt())
            else -> stringResource(R.string.us_egg_partner_opening, partner)
        }
    val oddsHint = stringResource(R.string.us_odds_hint)
    val icon: @Composable () -> Unit = { EggArt(tier, oddsHint, a11y, onShowOdds) }
    val body: @Composable (Modifier) -> Unit = { modifier -> EggRowInfo(eggs, status, yourTurn, modifier) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passes the BoxWithConstraints scope along.
        EggCardContent(openA11y, onOpen, icon, body)
    }
}

/*
 * Draws a tappable egg illustration with a small round badge, and the caption column that goes
 * beside it on the egg cards. EggArt passes one interaction source to both pressScale and
 * clickable, so the scale it draws with follows this box's own presses, and a tap calls the
 * caller's onCycle. Screen readers hear only the caption passed in, not the drawing. EggRowInfo
 * chooses the title text from the count and can mark its subtitle for announcement.
 */

// This part of the file holds two composable helpers used by the egg cards:
// the egg artwork with its badge, and the caption column beside it.

@Composable
private fun EggArt(
    tier: EggTier,
    clickLabel: String,
    contentDescription: String,
    onCycle: () -> Unit,
) {
    // remember keeps the same interaction source across recompositions; without it, pressScale and
    // clickable would see a new source each time and presses would be lost.
    val interaction = remember { MutableInteractionSource() }
    val pressScale = pressScale(interaction, true)
    Box(
        Modifier
            .size(58.dp, 64.dp)
            .graphicsLayer {
                // Scaling in graphicsLayer changes only how the box is drawn, not its 58 by 64 dp
                // layout size, so nearby content does not move.
                scaleX = pressScale
                scaleY = pressScale
            }
            .testTag("egg-art")
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClickLabel = clickLabel,
                role = Role.Button,
                onClick = onCycle,
            )
            .clearAndSetSemantics { this.contentDescription = contentDescription },
    ) {
        // The hue is always Hue.BUTTER; only the tier changes how the egg looks.
        Canvas(Modifier.fillMaxSize()) { drawEgg(Hue.BUTTER, tier = tier) }
        // Offsetting 4 dp right and 2 dp up lets the 20 dp badge stick out past the egg's
        // top-right corner.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .offset(4.dp, (-2).dp)
                .size(20.dp)
                .background(Color.White, CircleShape)
                .border(2.5.dp, Color(0xFF2B1236), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Badge text ignores the user's font scale so it fits the fixed circle.
            val nonScalingStyle = SelmelioType.body(11f, FontWeight.ExtraBold).copy(fontSize = (11f / LocalDensity.current.fontScale).sp)
            // The parent's clearAndSetSemantics hides this glyph from accessibility services, so
            // only the given contentDescription is read.
            InkText("%", style = nonScalingStyle)
        }
    }
}

@Composable
private fun EggRowInfo(count: Int, subtitle: String, live: Boolean, modifier: Modifier) {
    Column(
        // Read the title and subtitle as one utterance.
        modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        InkText(
            if (count == 1) {
                stringResource(R.string.us_eggs_title_one)
            } else {
                pluralStringResource(R.plurals.us_eggs_many, count, count)
            },
            SelmelioType.body(17f, FontWeight.Black),
        )
        // Announced politely on change, but only while `live` is set.
        InkText(
            subtitle,
            style = SelmelioType.body(13f, FontWeight.ExtraBold),
            modifier = if (live) {
                Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                }
            } else {
                // When live is false, this empty Modifier leaves the subtitle as ordinary text
                // that is not announced.
                Modifier
            },
        )
    }
}

/*
 * Lays out two private pieces of a card area: the body of an egg card that switches between one
 * row and a stacked column, and a wrapping row of milestone content for a day count. The egg body
 * must run inside a BoxWithConstraints so that maxWidth is known. The caller supplies the icon and
 * text slots and the open action.
 */

// Body of EggCard's BoxWithConstraints: with large fonts or a narrow card the open
// button moves below the icon/text row instead of sitting at its end.
@Composable
private fun BoxWithConstraintsScope.EggCardContent(
    description: String,
    onOpen: () -> Unit,
    icon: @Composable () -> Unit,
    body: @Composable (Modifier) -> Unit
) {
    // Either condition alone stacks the layout. For example, fontScale 1.5 stacks even at 400.dp,
    // and fontScale 1.0 stacks at 280.dp. The test is strict, so a fontScale of exactly 1.3 at
    // 300.dp stays in one row.
    val stacked = LocalDensity.current.fontScale > 1.3f || maxWidth < 300.dp
    // Both layouts put the same test tag and content description on the button, so tests and
    // screen readers find it the same way in either layout.
    val openModifier = Modifier
        .testTag("egg-open")
        .semantics { contentDescription = description }

    if (stacked) {
        Column(
            Modifier
                .fillMaxWidth()
                .sticker(Color(0xFFC8D2FF), 24.dp, 4.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                icon()
                // weight(1f) gives the body all the width left after the icon, so long text wraps
                // instead of crowding the icon.
                body(Modifier.weight(1f))
            }
            SoftButton(
                stringResource(R.string.us_egg_open),
                Color.White,
                onOpen,
                openModifier.fillMaxWidth().wrapContentWidth()
            )
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .sticker(Color(0xFFC8D2FF), 24.dp, 4.dp)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            // Here the weight also leaves room for the button at the end, so the button keeps its
            // natural width.
            body(Modifier.weight(1f))
            SoftButton(stringResource(R.string.us_egg_open), Color.White, onOpen, openModifier)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Milestones(days: Int) {
    // Whatever MilestoneChips emits wraps onto new lines when a line is full, with 6.dp gaps
    // between items and between lines.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        MilestoneChips(days)
    }
}

/*
 * Renders a milestone section in a flow row: a heading label, then one chip for each fixed day
 * threshold, filled green once the given day count reaches it. Each chip shows only the number but
 * is announced with a plural-aware description, and it carries a test tag from milestoneTag.
 */

@Composable
private fun FlowRowScope.MilestoneChips(days: Int) {
    InkText(
        stringResource(R.string.us_milestones),
        style = SelmelioType.body(13f, FontWeight.Black),
        modifier = Modifier.align(Alignment.CenterVertically).semantics { heading() },
    )
    MILESTONES.forEach { goal ->
        val achieved = days >= goal
        // The goal is passed twice, once to pick the plural form and once as the format argument.
        val a11y = pluralStringResource(
            if (achieved) R.plurals.us_milestone_reached_a11y else R.plurals.us_milestone_a11y,
            goal,
            goal,
        )
        // Each chip replaces its own semantics with the spoken description and a test tag.
        Chip(
            text = "$goal",
            fill = if (achieved) Color(0xFF3DDC97) else Color.White,
            style = SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center),
            modifier = Modifier
                .widthIn(min = 48.dp)
                .clearAndSetSemantics {
                    contentDescription = a11y
                    testTag = milestoneTag(goal)
                },
        )
    }
}

/*
 * Renders a titled, horizontally scrolling shelf of recap cards and reports a tapped card's period
 * through onOpen. Year cards come first, then month cards. Each card takes its fill from its
 * position and builds its visible and spoken text from the RecapPeriod and the current locale.
 * Each card shrinks or grows while pressed, through pillPressMotion, and that function also
 * receives the animations-off flag. Accessibility services see each card as a single button whose
 * description and click action stand in for its inner texts.
 */

/**
 * Card fills are picked by card index modulo this list's size, so adding or removing an entry
 * changes which fill each card gets.
 */
private val SHELF_FILLS = listOf(0xFF8F5CFFL, 0xFFFF9A9EL, 0xFF2FC5A0L)

/**
 * The Us shelf's Wrapped entry: a horizontally scrolling row of year and month
 * cards. Each card is its own a11y button that opens its recap.
 */
@Composable
fun WrappedShelf(
    years: List<RecapPeriod>,
    months: List<RecapPeriod>,
    onOpen: (RecapPeriod) -> Unit,
) {
    // Year cards always precede month cards, so the first month card's fill index continues from
    // the number of years, not from zero.
    val cards = years + months
    // With no periods at all the function emits nothing, not even the heading, so the shelf takes
    // no space.
    if (cards.isEmpty()) return
    val reduceMotion = rememberAnimationsOff()
    // The platform locale drives both wrappedPeriodName and the short month names below, so
    // visible and spoken labels follow the same locale.
    val locale = LocalLocale.current.platformLocale
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .fillMaxWidth()
            .testTag("wrapped-entry"),
    ) {
        InkText(
            stringResource(R.string.wrapped_shelf_title),
            SelmelioType.body(17f, FontWeight.Black),
            Modifier.semantics { heading() },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 2.dp, vertical = 3.dp),
        ) {
            cards.forEachIndexed { index, period ->
                val fill = SHELF_FILLS[index % SHELF_FILLS.size]
                val accent = Color(fill)
                // Light ink on the one dark fill, dark ink on the rest.
                val ink = if (fill == 0xFF8F5CFFL) {
                    Color(0xFFFFF4F8)
                } else {
                    Color(0xFF2B1236)
                }
                val year = period is RecapPeriod.Year
                val label = wrappedPeriodName(period, locale)
                val cardA11y = if (period is RecapPeriod.Month) {
                    stringResource(
                        R.string.wrapped_month_a11y,
                        label.substringBeforeLast(' '),
                        period.year,
                    )
                } else {
                    stringResource(R.string.wrapped_year_a11y, label)
                }
                // This text becomes the label of the accessibility click action, worded
                // differently for year and month cards.
                val playsText = stringResource(
                    if (year) R.string.wrapped_plays_year else R.string.wrapped_plays_month,
                )
                // Each card remembers its own interaction source, so pressing one card scales only
                // that card.
                val cardInteraction = remember { MutableInteractionSource() }
                val pressed by cardInteraction.collectIsPressedAsState()
                // The scale is applied in graphicsLayer, which changes only drawing, so a pressed
                // card does not shift its neighbours in the row.
                val pressScale = pillPressMotion(pressed, reduceMotion).scale
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .testTag(wrappedPeriodTag(period))
                        .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                        .widthIn(min = if (year) 96.dp else 84.dp)
                        .heightIn(min = 96.dp)
                        .sticker(accent, line = 3.dp, radius = 18.dp, lift = 3.dp)
                        .clearAndSetSemantics {
                            // Clearing descendant semantics stops the egg and the two texts from
                            // being read separately. The card is announced once with this
                            // description.
                            contentDescription = cardA11y
                            role = Role.Button
                            // Returning true reports the action as handled. It calls onOpen
                            // directly, just like a touch tap does.
                            onClick(label = playsText) {
                                onOpen(period)
                                true
                            }
                        }
                        .clickable(
                            interactionSource = cardInteraction,
                            indication = null,
                            role = Role.Button,
                        ) {
                            onOpen(period)
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    // Every card, whether year or month, shows the same outlined egg at the top,
                    // drawn in a 22 by 26 dp canvas.
                    Canvas(Modifier.size(22.dp, 26.dp)) { drawEgg(Hue.BUTTER) }
                    if (period is RecapPeriod.Month) {
                        // Month card: the month word is the hero, the year the subtitle.
                        val month = Month.of(period.month)
                            .getDisplayName(TextStyle.SHORT_STANDALONE, locale)
                        InkText(month, SelmelioType.shout(28f).copy(color = ink, textAlign = TextAlign.Center))
                        InkText(
                            period.year.toString(),
                            SelmelioType.hand(17f).copy(color = ink, textAlign = TextAlign.Center),
                        )
                    } else {
                        // Year cards use the shared period label as the large title and a fixed
                        // all-year caption as the subtitle.
                        InkText(label, SelmelioType.shout(28f).copy(color = ink, textAlign = TextAlign.Center))
                        InkText(
                            stringResource(R.string.wrapped_all_year),
                            SelmelioType.hand(17f).copy(color = ink, textAlign = TextAlign.Center),
                        )
                    }
                }
            }
        }
    }
}
