/*
 * Turns letter dates and notices into the localized strings shown for letters, and builds a heart
 * outline as a Path. dayLabel formats a date with a skeleton pattern picked by comparing years,
 * then lowercases it in the current locale. opensText and writtenText map each LetterWhen case to
 * a string or plural resource, and fall back to dayLabel for a dated case. noticeText and
 * letterSpoken map a nullable LetterNotice to banner text and spoken text. The text functions are
 * composables, so they must run during composition, where LocalLocale, LocalContext and
 * stringResource can be read.
 */
package com.selmelio.app.daily

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MediaState
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.chat.MemoPlayer
import com.selmelio.app.chat.NotePhoto
import com.selmelio.app.chat.PhotoViewer
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.Chevron
import com.selmelio.app.home.pressScale
import com.selmelio.app.ui.Gingham
import com.selmelio.app.ui.SelmelioColors
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.Letter
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val Ink: Color get() = Color(0xFF2B1236)

/** The heart on an opened envelope: the same red as the envelope's seal. */
private val Heart: Color get() = Color(0xFFFF4D3D)

/** A soft haptic tick on a press. */
private fun View.tick(): Boolean = performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

/** A name may be blank, so fall back to the soft "your person". */
@Composable
private fun who(name: String): String = if (name.isBlank()) stringResource(R.string.plans_your_person) else name

/**
 * The day as a short lowercase date, e.g. "8 jun". A date in another year than [today]
 * shows the year as well.
 */
@Composable
fun dayLabel(date: LocalDate, today: LocalDate = LetterWhen.today()): String {
    // The platform Locale drives both the formatting and the lowercasing below, so the two follow
    // the composition's locale.
    val locale = LocalLocale.current.platformLocale
    // Example: with today in 2025, a date in 2025 uses "dMMM", while a date in 2024 uses "dMMMy"
    // so its year is added.
    val pattern = if (date.year == today.year) "dMMM" else "dMMMy"
    // Lowercasing with the same locale keeps that locale's case rules, so "8 Jun" becomes "8 jun".
    return dayText(date, locale, pattern).lowercase(locale)
}

/**
 * "When" a letter opens, in plain words: "opens today", "opens tomorrow", "opens in N days"
 * or "opens" on a given day.
 */
@Composable
fun opensText(o: LetterWhen.Opens, today: LocalDate = LetterWhen.today()): String {
    // Resources is needed for the plural case, where o.days is passed twice: once to choose the
    // plural form (1 versus 5) and once as the format argument.
    val resources = LocalContext.current.resources
    return when (o) {
        LetterWhen.Opens.Today -> stringResource(R.string.letters_opens_today)
        LetterWhen.Opens.Tomorrow -> stringResource(R.string.letters_opens_tomorrow)
        is LetterWhen.Opens.InDays -> resources.getQuantityString(R.plurals.letters_opens_in_days, o.days, o.days)
        is LetterWhen.Opens.On -> stringResource(R.string.letters_opens_on, dayLabel(o.date, today))
    }
}

/**
 * Mirrors opensText for when a letter was written; [today] only matters in the dated case, where
 * it decides whether the year shows.
 */
@Composable
fun writtenText(w: LetterWhen.Written, today: LocalDate = LetterWhen.today()): String {
    val resources = LocalContext.current.resources
    return when (w) {
        LetterWhen.Written.Today -> stringResource(R.string.letters_written_today)
        LetterWhen.Written.Yesterday -> stringResource(R.string.letters_written_yesterday)
        is LetterWhen.Written.DaysAgo -> resources.getQuantityString(R.plurals.letters_written_days_ago, w.days, w.days)
        is LetterWhen.Written.On -> stringResource(R.string.letters_written_on, dayLabel(w.date, today))
    }
}

/** The "opens ..." line for a letter. */
@Composable
private fun Letter.opensOf(): String = opensText(LetterWhen.opens(opensOn))

/** The "written ..." line for a letter. */
@Composable
private fun Letter.writtenOf(): String = writtenText(LetterWhen.written(createdAt))

/** The day a letter was opened, or empty if it has not been opened. */
@Composable
private fun Letter.openedDay(): String {
    // An unopened letter returns "" here, not null.
    val at = openedAt ?: return ""
    // The instant is placed in the device's default time zone, so the label shows the local
    // calendar day of the opening.
    return dayLabel(at.atZone(ZoneId.systemDefault()).toLocalDate())
}

/**
 * The banner text for a letter notice, or null when there is none.
 *
 * Each [LetterNotice] renders to its own string; the partner-named ones take [partner].
 * A [LetterNotice.Server] shows its text as sent. The `when` is exhaustive over the sealed type.
 */
@Composable
fun noticeText(notice: LetterNotice?, partner: String): String? = when (notice) {
    // No notice means no banner.
    null -> null
    LetterNotice.TooMany -> stringResource(R.string.letters_too_many)
    // who swaps a blank partner name for the "your person" string.
    LetterNotice.AlreadyOpened -> stringResource(R.string.letters_already_opened, who(partner))
    LetterNotice.Offline -> stringResource(R.string.letters_offline)
    LetterNotice.PracticeOnly -> stringResource(R.string.practice_only_notice)
    // A blank server text falls back to the offline words.
    is LetterNotice.Server -> notice.text.ifBlank { stringResource(R.string.letters_offline) }
}

/** The spoken text for the notice strip: only the practice-only state has one. */
@Composable
fun letterSpoken(notice: LetterNotice?): String? =
    if (notice == LetterNotice.PracticeOnly) stringResource(R.string.practice_only_a11y) else null

/**
 * A heart outline in a box of size [s] at ([x], [y]); the points are given as fractions
 * of the box.
 */
private fun heartPath(x: Float, y: Float, s: Float): Path = Path().apply {
    // p maps a fraction pair into the box: with x=10, y=20 and s=100, p(0.5f, 0.9f) is (60, 110).
    fun p(fx: Float, fy: Float): Offset = Offset(x + fx * s, y + fy * s)
    // c draws one cubic curve from the current point, with both control points and the end point
    // given as fractions.
    fun c(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        cubicTo(p(x1, y1).x, p(x1, y1).y, p(x2, y2).x, p(x2, y2).y, p(x3, y3).x, p(x3, y3).y)
    }
    // The outline starts at the bottom tip. It runs up the left side and over the left lobe to the
    // centre dip at (0.5, 0.28), then over the right lobe and back down to the tip.
    moveTo(p(0.5f, 0.9f).x, p(0.5f, 0.9f).y)
    c(0.1f, 0.6f, 0f, 0.35f, 0.2f, 0.18f)
    c(0.33f, 0.08f, 0.47f, 0.15f, 0.5f, 0.28f)
    c(0.53f, 0.15f, 0.67f, 0.08f, 0.8f, 0.18f)
    c(1f, 0.35f, 0.9f, 0.6f, 0.5f, 0.9f)
    // close ends the contour at its starting point, the tip.
    close()
}


/*
 * Draws an envelope icon whose flap folds open as a 0–1 progress value rises, and picks the
 * Letters row subtitle from reachability, new-letter and waiting-letter state. The envelope's draw
 * lambda is remembered under all four of its inputs, so it is rebuilt only when tint, progress,
 * stroke width or fit change. Inside it, the flap helper is called before or after the body
 * depending on progress, which decides whether the flap shows over the body or behind it.
 */

@Composable
fun LetterEnvelope(
    tint: Color,
    modifier: Modifier = Modifier,
    open: Float = 0f,
    line: Dp = 2.5.dp,
    fits: Boolean = true,
) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
        onDraw = remember(tint, open, line, fits) {
            {
                val w = size.width
                // When fully open and fitting, the body shrinks to two thirds of the canvas and
                // moves down by the rest: height 90 gives envH 60 and dy 30, leaving room above
                // for the flipped flap.
                val envH = if (fits && open == 1f) size.height / 1.5f else size.height
                val dy = size.height - envH
                val ink = Ink
                val sw = line.toPx()
                withTransform({ translate(top = dy) }) {
                    // A flap opened past halfway sits behind the body; otherwise it is drawn over it.
                    if (open > 0.5f) drawFlap(open, w, ink, sw, envH)
                    // Corner radius is 8% of the shorter side, so it scales with the icon in
                    // either orientation.
                    val r = CornerRadius(min(w, envH) * 0.08f)
                    drawRoundRect(tint, Offset.Zero, Size(w, envH), r)
                    drawPath(
                        Path().apply {
                            // The V's ends are inset by one stroke width so the round caps stay
                            // inside the body.
                            moveTo(sw, envH - sw)
                            lineTo(w / 2f, envH * 0.48f)
                            lineTo(w - sw, envH - sw)
                        },
                        ink,
                        style = Stroke(sw * 0.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                    // Offsetting by half a stroke and shrinking by a full one keeps the whole
                    // outline inside the body's bounds.
                    drawRoundRect(
                        ink, Offset(sw / 2f, sw / 2f), Size(w - sw, envH - sw), r,
                        style = Stroke(sw),
                    )
                    if (open <= 0.5f) drawFlap(open, w, ink, sw, envH)

                    // Seal with a heart, fading out as the envelope opens
                    val cardAlpha = (1f - open).coerceIn(0f, 1f)
                    // Alpha falls linearly with progress, for example 0.7 at open 0.3, and the
                    // seal is skipped entirely once it reaches zero.
                    if (cardAlpha > 0f) {
                        val cr = envH * 0.17f
                        val center = Offset(w / 2f, envH * 0.6f)
                        drawCircle(Color(0xFFFF4D3D).copy(alpha = cardAlpha), cr, center)
                        drawCircle(ink.copy(alpha = cardAlpha), cr, center, style = Stroke(sw * 0.8f))
                        // The heart is 20% of the body height but never below 8dp, so it stays
                        // visible on small icons.
                        val hs = max(envH * 0.2f, 8.dp.toPx())
                        drawPath(
                            heartPath(center.x - hs / 2f, center.y - hs / 2f, hs),
                            Color.White.copy(alpha = cardAlpha),
                        )
                    }
                }
            }
        },
    )
}

private fun DrawScope.drawFlap(open: Float, envW: Float, ink: Color, sw: Float, envH: Float) {
    // Folding is a vertical scale about the top edge: open 0 gives 1 (flap down), 0.5 gives about
    // 0.09 (nearly edge-on, where layering switches), and 1 gives about −0.98 (mirrored upward).
    val scaleY = cos(Math.toRadians(170.0 * open)).toFloat()
    withTransform({ scale(scaleX = 1f, scaleY = scaleY, pivot = Offset(envW / 2f, 0f)) }) {
        val flap = Path().apply {
            // The triangle is inset by one pixel at the top corners so its stroke stays clear of
            // the canvas edge.
            moveTo(1f, 1f)
            lineTo(envW / 2f, envH * 0.6f)
            lineTo(envW - 1f, 1f)
            close()
        }
        drawPath(flap, Color(0xFFFFD23F))
        drawPath(flap, ink, style = Stroke(sw, join = StrokeJoin.Round))
    }
}

/**
 * Cases are checked in order, so an unreachable warning outranks a newly opened letter, which
 * outranks waiting letters and then practice.
 */
@Composable
fun letterRowSubtitle(
    waiting: List<Letter>,
    hasNew: Boolean,
    unreachable: Boolean,
    partner: String,
    practice: Boolean = false,
): String = when {
    unreachable -> stringResource(R.string.letters_unreachable)
    hasNew -> stringResource(R.string.letters_row_opened, who(partner))
    // The count is passed twice, once to pick the plural form and once as a format argument,
    // alongside the first waiting letter's value.
    waiting.isNotEmpty() ->
        LocalContext.current.resources.getQuantityString(
            R.plurals.letters_row_waiting, waiting.size, waiting.size, waiting.first().opensOf(),
        )
    practice -> stringResource(R.string.practice_for_your_person)
    else -> stringResource(R.string.letters_row_empty)
}

/**
 * The saver lets the navigation state survive configuration changes and process recreation.
 */
@Composable
fun rememberLettersNav(): LettersNav =
    rememberSaveable(saver = LettersNav.Saver) { LettersNav() }

/**
 * The Letters row shows once letters have loaded, or when they could not be
 * reached, so that the warning is still visible.
 */
fun lettersRowShown(ui: LetterUi): Boolean = ui.loaded || ui.unreachable


/*
 * Shows the letters row, sheet and compose step from the flags on one shared nav: the row sets
 * sheetOpen, the sheet can clear sheetOpen or set composing, and the composer gets a callback that
 * clears composing.
 */

/**
 * The whole letters surface in one call: the waiting row, the letters sheet and the
 * compose step, each shown as [nav] asks. [composer] is the caller's compose page; it
 * gets a callback that leaves the compose step.
 */
@Composable
fun LettersCard(
    ui: LetterUi,
    lists: LetterLists,
    meId: String,
    isNew: (Letter) -> Boolean,
    partner: String,
    nav: LettersNav,
    onReload: () -> Unit,
    onRead: (Letter, animate: Boolean) -> Unit,
    onDismissMessage: () -> Unit,
    practice: Boolean = false,
    composer: @Composable (leaveCompose: () -> Unit) -> Unit,
) {
    if (lettersRowShown(ui)) {
        // hasNew holds when any opened letter addressed to meId passes isNew; unreachable holds
        // only while ui is unreachable and nothing has loaded.
        LettersRow(
            waiting = lists.waiting,
            hasNew = lists.opened.any { it.toId == meId && isNew(it) },
            unreachable = ui.unreachable && !ui.loaded,
            partner = partner,
            onOpen = remember(nav) { { nav.sheetOpen = true } },
            practice = practice,
        )
    }

    if (nav.sheetOpen) {
        // The remember(nav) lambdas keep one instance across recompositions until nav changes.
        LettersSheet(
            ui,
            lists,
            meId,
            isNew,
            partner,
            onReload,
            onRead,
            onDismissMessage,
            remember(nav) { { nav.sheetOpen = false } },
            remember(nav) { { nav.composing = true } },
            practice,
        )
    }

    // The sheet and compose step can both show when both flags are set.
    if (nav.composing && !practice) {
        // In practice the compose step never opens.
        composer(remember(nav) { { nav.composing = false } })
    }
}


/*
 * Builds the daily letters entry row: a subtitle function picks one status line from the letter
 * state, and LettersRow shows it beside an envelope, an optional new chip and a chevron. The same
 * subtitle also feeds the accessibility label, so sighted and screen-reader users get the same
 * status. The row's press scale and its click share one interaction source, and one tap goes to
 * onOpen through either the pointer or the accessibility path.
 */

/**
 * The subtitle is computed once per composition and reused for both the visible text and the
 * spoken label.
 */
@Composable
fun LettersRow(
    waiting: List<Letter>,
    hasNew: Boolean,
    unreachable: Boolean,
    partner: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    practice: Boolean = false,
) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below, so presses on the row drive this
    // scale; off is passed through with it.
    val scale = pressScale(interaction, 0.98f, off)
    val subtitle = letterRowSubtitle(waiting, hasNew, unreachable, partner, practice)
    // The spoken label wraps the current subtitle, so it changes whenever the visible status does.
    val a11yLabel = stringResource(R.string.letters_a11y_row, subtitle)
    val a11yHint = stringResource(R.string.letters_a11y_row_hint)
    // The whole row is read out as one button with its own label and hint.
    val rowModifier = modifier
        .fillMaxWidth()
        .widthIn(max = 440.dp)
        .graphicsLayer {
            // graphicsLayer scales only the drawing, so the press shrink never changes the row's
            // measured size or moves its neighbours.
            scaleX = scale
            scaleY = scale
        }
        .heightIn(min = 56.dp)
        .sticker(Color(0xFFFFFBEA), 20.dp, 3.dp)
        .clearAndSetSemantics {
            contentDescription = a11yLabel
            // clearAndSetSemantics replaces the semantics of everything inside it, including the
            // clickable that follows. The action is therefore repeated here so accessibility
            // services can still activate the row. Returning true reports the action as handled.
            onClick(label = a11yHint) { view.tick(); onOpen(); true }
        }
        .clickable(interaction, null, role = Role.Button) { view.tick(); onOpen() }
        .padding(12.dp)
    // At a 1.5x font scale or above the new chip stacks under the subtitle
    // instead of sitting beside it.
    val stacks = LocalDensity.current.fontScale >= 1.5f
    // Mirrors the chevron in right-to-left layouts.
    val chevron = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1 else 1

    Row(
        rowModifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
            LetterEnvelope(Color(0xFFFFFBEA), Modifier.size(34.dp, 24.dp))
        }
        // weight(1f) gives the text column whatever width is left after the fixed-size envelope,
        // the chip and the chevron.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            InkText(stringResource(R.string.letters_title), SelmelioType.body(16f, FontWeight.Black))
            InkText(
                subtitle,
                SelmelioType.body(12f).copy(color = SelmelioType.body(12f).color.copy(alpha = 0.65f)),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When hasNew is true, exactly one of this check and the one after the column passes,
            // so the chip appears once.
            if (hasNew && stacks) {
                Chip(stringResource(R.string.letters_new), Modifier.padding(top = 4.dp),
                    fill = Color(0xFFFFD23F))
            }
        }
        if (hasNew && !stacks) {
            Chip(stringResource(R.string.letters_new),
                fill = Color(0xFFFFD23F))
        }
        // chevron is 1 or -1, taken from the layout direction above.
        Chevron(14.dp, chevron)
    }
}


/*
 * Attaches accessibility semantics to a letter button, so assistive services announce it as a
 * button and can trigger the same path a tap takes.
 */

// Builds the semantics for a letter button in LettersRow: its description, its button role
// and its click action, which ticks the view and then runs the given callback.
private fun SemanticsPropertyReceiver.letterButtonSemantics(
    description: String,
    clickLabel: String,
    view: View,
    onLetterClick: () -> Unit,
) {
    contentDescription = description
    role = Role.Button
    // The label names the action that accessibility services announce, and each activation runs
    // tick before onLetterClick.
    onClick(label = clickLabel) {
        view.tick()
        onLetterClick()
        // Returning true tells the semantics framework the click action was handled.
        true
    }
}


/*
 * Draws the letter envelope graphics on a Canvas and builds the sticker-styled letter row that
 * pairs an envelope with title and subtitle texts and a trailing slot. LetterEnvelope's flap
 * height shrinks as its progress value grows, and the row shell passes its envelopeOpen value
 * straight through as that progress. The row's custom measure policy measures the trailing slot
 * first, then decides whether the text sits beside it or above it, using the wrapSubtitle flag and
 * whether the system font scale exceeds 1.3.
 */

/** Small opened envelope with a heart. */
@Composable
fun OpenEnvelope(color: Color, modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // This is the same body and outline as LetterEnvelope, with no rotation or dimming, and a
        // flap tip fixed at 0.55 h.
        drawRoundRect(color, Offset.Zero, size, CornerRadius(20f))
        drawRoundRect(Ink.copy(alpha = 0.55f), style = Stroke(width = 4f), cornerRadius = CornerRadius(20f))
        val flap = Path().apply { moveTo(0f, 4f); lineTo(w / 2f, h * 0.55f); lineTo(w, 4f); close() }
        drawPath(flap, color)
        drawPath(flap, Ink.copy(alpha = 0.55f), style = Stroke(width = 4f))
        // little heart inside
        val heart = Path().apply {
            // The heart's tip sits at (0.5 w, 0.86 h). Two mirrored cubic curves rise to lobes and
            // meet again at (0.5 w, 0.66 h).
            moveTo(w * 0.50f, h * 0.86f)
            cubicTo(w * 0.22f, h * 0.66f, w * 0.34f, h * 0.52f, w * 0.50f, h * 0.66f)
            cubicTo(w * 0.66f, h * 0.52f, w * 0.78f, h * 0.66f, w * 0.50f, h * 0.86f)
            close()
        }
        drawPath(heart, Heart)
    }
}

/** Shared row shell: sticker pill + envelope + texts + trailing slot. */
@Composable
private fun LetterRowShell(
    fill: Color,
    envelope: Color,
    envelopeOpen: Float,
    title: String,
    subtitle: String,
    modifier: Modifier,
    wrapSubtitle: Boolean = false,
    trailing: @Composable () -> Unit,
) {
    // Switch to the stacked (wrapping) layout when the font is significantly scaled up,
    // so the subtitle can wrap instead of forcing the row wider / truncating.
    val bigFont = LocalConfiguration.current.fontScale > 1.3f
    // Inside this Row, weight(1f) gives the text-and-trailing Layout whatever width is left after
    // the 46dp envelope and the 12dp gap.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .sticker(fill = fill, radius = 18.dp, lift = 3.dp)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LetterEnvelope(
            tint = envelope,
            modifier = Modifier.size(46.dp, 32.dp),
            open = envelopeOpen,
        )
        // Text column and trailing slot. They sit side by side when they fit (with
        // wrapSubtitle: when the text's full width fits beside the trailing slot; otherwise
        // unless the font is big), and the text then gets only the remaining width.
        // Otherwise the trailing slot is placed below the text.
        Layout(
            modifier = Modifier.weight(1f),
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(if (bigFont) 6.dp else 1.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.testTag("letter_row_text"),
                ) {
                    // At a large font scale the title may take two lines before it is ellipsized.
                    InkText(title, SelmelioType.body(16f, FontWeight.Black), maxLines = if (bigFont) 2 else 1, overflow = TextOverflow.Ellipsis)
                    val subtitleStyle = SelmelioType.body(12f)
                    // The subtitle reuses the body style at 65% of its colour's alpha. It may wrap
                    // to three lines when the font is big or wrapSubtitle is set.
                    InkText(subtitle, subtitleStyle.copy(color = subtitleStyle.color.copy(alpha = 0.65f)), maxLines = if (bigFont || wrapSubtitle) 3 else 1, overflow = TextOverflow.Ellipsis)
                }
                Box(contentAlignment = Alignment.TopStart) { trailing() }
            },
            measurePolicy = androidx.compose.runtime.remember(wrapSubtitle, bigFont) {
                // The policy reads wrapSubtitle and bigFont, so it is remembered with exactly
                // those two values as keys.
                androidx.compose.ui.layout.MeasurePolicy { measurables, constraints ->
                    val textMeasurable = measurables[0]
                    // The trailing slot is measured first, capped only by the available width,
                    // because its natural size decides how much width the text gets.
                    val trailingPlaceable = measurables[1].measure(Constraints(maxWidth = constraints.maxWidth))
                    // The 12dp gap is reserved only when the trailing slot has width.
                    val spacing = if (trailingPlaceable.width > 0) 12.dp.roundToPx() else 0
                    val fitsInline = if (wrapSubtitle) {
                        // For example, with maxWidth 300, trailing width 80 and spacing 12, the
                        // layout stays inline only if the text's unwrapped width is at most 208.
                        textMeasurable.maxIntrinsicWidth(Constraints.Infinity) + spacing + trailingPlaceable.width <= constraints.maxWidth
                    } else {
                        !bigFont
                    }
                    // The text gets an exact width and unbounded height, so wrapped lines add
                    // height. coerceAtLeast keeps the width at zero or more when the trailing slot
                    // is wider than the row.
                    val textPlaceable = textMeasurable.measure(
                        Constraints.fixedWidth(
                            if (fitsInline) {
                                (constraints.maxWidth - trailingPlaceable.width - spacing).coerceAtLeast(0)
                            } else {
                                // In stacked mode the text uses the full row width.
                                constraints.maxWidth
                            },
                        ).copy(minHeight = 0, maxHeight = Constraints.Infinity),
                    )
                    // The 6dp gap below the text is added only when the trailing slot has height.
                    val trailingVertical = if (trailingPlaceable.height > 0) 6.dp.roundToPx() else 0
                    val layoutHeight = if (fitsInline) {
                        maxOf(textPlaceable.height, trailingPlaceable.height)
                    } else {
                        // In stacked mode the height is the text height, plus the gap, plus the
                        // trailing height.
                        textPlaceable.height + trailingVertical + trailingPlaceable.height
                    }
                    layout(constraints.maxWidth, layoutHeight) {
                        if (fitsInline) {
                            // Inline, both children are centred vertically against the taller one,
                            // and the trailing slot sits flush with the end edge.
                            textPlaceable.placeRelative(x = 0, y = (layoutHeight - textPlaceable.height) / 2)
                            trailingPlaceable.placeRelative(
                                x = constraints.maxWidth - trailingPlaceable.width,
                                y = (layoutHeight - trailingPlaceable.height) / 2,
                            )
                        } else {
                            textPlaceable.placeRelative(x = 0, y = 0)
                            // Stacked, the trailing slot is placed at the start edge under the
                            // text. placeRelative mirrors these x positions in right-to-left
                            // layouts.
                            trailingPlaceable.placeRelative(x = 0, y = textPlaceable.height + trailingVertical)
                        }
                    }
                }
            },
        )
    }
}


/*
 * Composes the letters sheet: a paper sheet whose banner and spoken text come from the
 * current notice, with a body that lists letters, plus a dimmed heading for its sections that
 * screen readers announce as a heading.
 */

@Composable
fun SectionHeader(text: String) {
    // Dimmed heading text, marked as a heading for accessibility.
    val headerStyle = SelmelioType.body(15f, FontWeight.Black)
    // Keeps whatever color the body style supplies and only lowers its alpha to 0.6, so the header
    // follows that style.
    InkText(
        text = text,
        style = headerStyle.copy(color = headerStyle.color.copy(alpha = 0.6f)),
        modifier = Modifier
            .padding(top = 6.dp)
            .semantics { heading() },
    )
}

/**
 * The reload is keyed on Unit, so it runs once each time the sheet enters composition, not on
 * recomposition or when onReload changes.
 */
@Composable
fun LettersSheet(
    ui: LetterUi,
    lists: LetterLists,
    meId: String,
    isNew: (Letter) -> Boolean,
    partner: String,
    onReload: () -> Unit,
    onRead: (Letter, Boolean) -> Unit,
    onDismissMessage: () -> Unit,
    onClose: () -> Unit,
    onWrite: () -> Unit = {},
    practice: Boolean = false,
) {
    // Fetch on first show.
    LaunchedEffect(Unit) { onReload() }

    val who = who(partner)

    rememberAnimationsOff()

    val view = LocalView.current

    PaperSheet(
        title = stringResource(R.string.letters_title),
        banner = noticeText(ui.notice, partner),
        onDismissBanner = onDismissMessage,
        bannerSpoken = letterSpoken(ui.notice),
        onClose = onClose,
    ) {
        // The body gets the derived who value, while the banner above uses the raw partner
        // string.
        LettersSheetBody(ui, lists, meId, isNew, who, onReload, onRead, onWrite, practice)
    }
}


/*
 * Draws the body of the letters sheet, choosing one of four states in a fixed order: loading,
 * unreachable, empty desk or the conversation list. LettersSheetBody checks the states one after
 * another and returns early from each, so exactly one renders. The list case hands its LazyColumn
 * scope to lettersSheetBodyContent, a plain function that gets every value it needs as a
 * parameter. In both the empty and list states, the write button calls tick with the host view
 * before onWrite.
 */

/* ================================ the sheet ================================ */

/**
 * The letters sheet body: a loading spinner, the "couldn't reach" line with a retry
 * ([onReload]), the empty desk, or the conversation list.
 */
@Composable
fun LettersSheetBody(
    ui: LetterUi,
    lists: LetterLists,
    meId: String,
    isNew: (Letter) -> Boolean,
    name: String,
    onReload: () -> Unit,
    onRead: (Letter, received: Boolean) -> Unit,
    onWrite: () -> Unit,
    /**
     * The practice desk: the empty desk shows the practice line and no write button,
     * and the list leaves out its write button.
     */
    practice: Boolean = false,
) {
    // Read once in composable scope and passed down to the list, where a new letter gets its own
    // state line when animations are off.
    val animationsOff = rememberAnimationsOff()
    // The host view is captured here because lettersSheetBodyContent is not itself composable and
    // cannot read composition locals; both write buttons pass it to tick.
    val view = LocalView.current

    // Still fetching this tab's first page: an ink spinner.
    if (!ui.loaded && !ui.unreachable) {
        // Resolved outside the semantics block because stringResource is composable and the
        // semantics lambda is not.
        val loadingDesc = stringResource(R.string.loading)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 160.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Ink spinner, described to screen readers as loading.
            InkSpinner(
                28.dp,
                modifier = Modifier.semantics { contentDescription = loadingDesc },
            )
        }
        // Returning keeps the failure, empty and list states from drawing under the spinner.
        return
    }

    // The request failed: the line + the try-again button -- a failed fetch is never
    // confused with an honest empty box.
    if (!ui.loaded) {
        // Only reached when loaded is false and unreachable is true, since the check above already
        // returned for every other not-loaded case.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                stringResource(R.string.letters_unreachable),
                SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
            )
            // onReload is the only way out of this state from inside the sheet; the composable
            // only hands the tap upward.
            SoftButton(text = stringResource(R.string.letters_try_again), onClick = onReload)
        }
        return
    }

    // The empty desk: the sealed chip, an envelope, the hand line and, outside the
    // practice desk, the write button.
    if (lists.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 36.dp, end = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The sealed chip shows on the empty desk as well, so a sealed letter's opening day is
            // visible before any letter is in the list.
            SealedChip(ui.sealedOpensOn, name)
            // tilted -4deg, like it was dropped on the desk
            LetterEnvelope(
                Color(0xFFFFFBEA),
                Modifier
                    .size(width = 120.dp, height = 80.dp)
                    .rotate(-4f),
                line = 3.dp,
            )
            // On the practice desk the hand line ends the column, because the spacer and write
            // button below are skipped.
            Spacer(Modifier.size(14.dp))
            InkText(
                stringResource(
                    if (practice) R.string.practice_for_your_person else R.string.letters_write_empty,
                ),
                SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
            )
            if (!practice) {
                Spacer(Modifier.size(14.dp))
                WriteButton { view.tick(); onWrite() }
            }
        }
        return
    }

    // The conversation: every letter in one scroll.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The LazyColumn's own scope goes in as the last argument, and lettersSheetBodyContent
        // adds its items to it.
        lettersSheetBodyContent(
            lists, ui, name, practice, view, onWrite, onRead, isNew, meId, animationsOff, this,
        )
    }
}

/**
 * The conversation list's content: the sealed chip, one card per letter and, outside the
 * practice desk, the write button.
 */
private fun lettersSheetBodyContent(
    lists: LetterLists,
    ui: LetterUi,
    name: String,
    practice: Boolean,
    view: android.view.View,
    onWrite: () -> Unit,
    onRead: (Letter, Boolean) -> Unit,
    isNew: (Letter) -> Boolean,
    meId: String,
    animationsOff: Boolean,
    scope: LazyListScope,
) = with(scope) {
        // The chip is the first lazy item, so it scrolls away with the letters rather than staying
        // pinned.
        item { SealedChip(ui.sealedOpensOn, name) }
        // Keys are letter ids so a card keeps its place when the thread changes; LazyColumn throws
        // if two letters share an id.
        items(lists.thread, key = { it.id }) { l ->
            val mine = l.fromId == meId
            // The click reports received as the opposite of mine, so a letter whose author is meId
            // is opened as sent, not received.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(SelmelioColors.Paper)
                    .border(1.dp, InkRule, RoundedCornerShape(18.dp))
                    .clickable { onRead(l, !mine) }
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The state line and a small envelope cue.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InkText(
                        when {
                            mine -> stringResource(R.string.letters_state_sent)
                            isNew(l) && animationsOff -> stringResource(R.string.letters_state_came_new)
                            isNew(l) -> stringResource(R.string.letters_state_came)
                            l.isOpened -> stringResource(R.string.letters_state_opened)
                            else -> stringResource(R.string.letters_state_opened_on, isoDayLabel(l.opensOn))
                        },
                        SelmelioType.hand(16f).copy(color = InkMuted),
                    )
                    Spacer(Modifier.width(6.dp))
                    LetterEnvelope(
                        when {
                            // The cue colour ignores authorship: new wins over opened, and a
                            // sealed letter that is not new gets the strong rule colour.
                            isNew(l) -> Heart
                            l.isOpened -> InkMuted
                            else -> InkRuleStrong
                        },
                        Modifier.size(18.dp, 13.dp),
                        open = if (l.isOpened) 1f else 0f,
                        line = 1.25.dp,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Opened letters show their body, tilted by rotSeed.mod(10) minus 5, which is
                // always -5 to 4 degrees: seed 23 gives 3 - 5 = -2, and seed -13 gives 7 - 5 = 2,
                // since mod never goes negative.
                if (l.isOpened) {
                    // Opened: the letter's body.
                    InkText(
                        l.body,
                        SelmelioType.hand(20f),
                        Modifier.background(decorationForLetter(l, meId).paper).rotate((l.rotSeed.mod(10) - 5).toFloat()),
                    )
                } else {
                    // Sealed: a wax mark in place of the body.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A faded mark, tilted -7 degrees, stands in for the body, so the card
                        // takes up space before the letter opens.
                        InkText("■", SelmelioType.hand(20f).copy(color = InkRuleStrong.copy(alpha = 0.38f)), Modifier.rotate(-7f))
                    }
                }
            }
        }
        // The write button, withheld on the practice desk.
        if (!practice) item { WriteButton { view.tick(); onWrite() } }
}


/*
 * Emits the rows of a letters sheet into a lazy list: a write item that is always present, then up
 * to three sections whose header and rows appear only when their list is non-empty. Every row
 * click calls tick on the view before the caller's callback. Each click lambda is remembered, so a
 * row keeps the same lambda until one of its keys changes.
 */

// Lazy list content of the letters sheet: the sealed chip with the write button,
// then the waiting, mine and opened sections, each under its own header.
private fun LazyListScope.lettersSheetItems(
    lists: LetterLists,
    ui: LetterUi,
    senderName: String,
    hasWrittenToday: Boolean,
    view: View,
    onWrite: () -> Unit,
    onOpen: (Letter, Boolean) -> Unit,
    isMarked: (Letter) -> Boolean,
    myId: String,
    showMarks: Boolean,
) {
    item(key = "write") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SealedChip(ui.sealedOpensOn, senderName)
            // Once hasWrittenToday is true, only the sealed chip is left in this item.
            if (!hasWrittenToday) {
                WriteButton(
                    remember(view, onWrite) {
                        {
                            view.tick()
                            onWrite()
                        }
                    }
                )
            }
        }
    }

    if (lists.waiting.isNotEmpty()) {
        item(key = "h-waiting") { WaitingHeader() }
        // The w-, m- and o- prefixes keep keys unique across sections, so a letter id that appears
        // in two lists does not give duplicate lazy-list keys.
        items(
            count = lists.waiting.size,
            key = { i -> "w-" + lists.waiting[i].id },
        ) { i ->
            WaitingRow(lists.waiting[i], senderName)
        }
    }

    if (lists.mine.isNotEmpty()) {
        item(key = "h-mine") { MineHeader() }
        items(
            count = lists.mine.size,
            key = { i -> "m-" + lists.mine[i].id },
        ) { i ->
            val letter = lists.mine[i]
            // Rows in this section always open with the mark flag false.
            MineRow(
                letter,
                senderName,
                remember(view, onOpen, letter) {
                    {
                        view.tick()
                        onOpen(letter, false)
                    }
                },
            )
        }
    }

    if (lists.opened.isNotEmpty()) {
        item(key = "h-opened") { OpenedHeader() }
        items(
            count = lists.opened.size,
            key = { i -> "o-" + lists.opened[i].id },
        ) { i ->
            val letter = lists.opened[i]
            val marked = isMarked(letter)
            // fromMe is true only when the sender id equals myId exactly.
            val fromMe = letter.fromId == myId
            OpenedRow(
                letter,
                senderName,
                fromMe,
                marked,
                showMarks,
                remember(view, onOpen, letter, marked) {
                    {
                        view.tick()
                        onOpen(letter, marked)
                    }
                },
            )
        }
    }
}


/*
 * Composables that render letter timing and row widgets: SealedChip turns a sealed letter's open
 * date into one localized, screen-reader-announced label, WaitingRow wraps a waiting letter in
 * LetterRowShell with a chip, and WriteButton styles a SoftButton. Date logic lives in LetterWhen,
 * opensOf and dayLabel, so this code only chooses which string resource to format.
 */

@Composable
private fun SealedChip(opensOn: String?, senderName: String) {
    // A letter with no open date gets no chip; the composable emits nothing.
    if (opensOn == null) return
    val today = LetterWhen.today()
    val ctx = LocalContext.current
    val resources = ctx.resources
    // Up to 30 days uses the plural count string; beyond that the count is turned back into a
    // date, so 45 days becomes today plus 45, formatted by dayLabel. Any other Opens result falls
    // through to the tomorrow string.
    val label = when (val o = LetterWhen.opens(opensOn, today)) {
        is LetterWhen.Opens.InDays ->
            if (o.days <= 30)
                // o.days both selects the plural form and fills the second format argument after
                // senderName.
                resources.getQuantityString(R.plurals.letters_sealed_in_days, o.days, senderName, o.days)
            else
                stringResource(
                    R.string.letters_sealed_on, senderName,
                    dayLabel(today.plusDays(o.days.toLong()), today),
                )
        is LetterWhen.Opens.On -> stringResource(R.string.letters_sealed_on, senderName, dayLabel(o.date, today))
        else -> stringResource(R.string.letters_sealed_tomorrow, senderName)
    }
    // Announce the label whenever it changes, and keep a live region so updates are read out.
    val view = LocalView.current
    // Keying on label reruns the announcement only when the text differs, not on every
    // recomposition.
    LaunchedEffect(label) { view.announceForAccessibility(label) }
    val shape = RoundedCornerShape(16.dp)
    InkText(
        label,
        SelmelioType.hand(20f),
        Modifier
            .background(Color(0xFFFFD23F), shape)
            .border(2.5.dp, Color(0xFF2B1236), shape)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // Polite lets screen readers finish current speech before reading the changed
                // label.
                liveRegion = LiveRegionMode.Polite
            },
    )
}

@Composable
private fun WriteButton(onClick: () -> Unit) {
    SoftButton(
        text = stringResource(R.string.letters_write),
        fill = Color(0xFFFFD23F),
        onClick = onClick,
    )
}

@Composable
private fun WaitingRow(letter: Letter, senderName: String) {
    // Give the row one combined description for accessibility.
    val opensText = letter.opensOf()
    val desc = stringResource(R.string.letters_a11y_waiting, senderName, opensText)
    // The same opensText feeds both the spoken description and the visible chip, so they match;
    // clearAndSetSemantics drops the children's own semantics, so the row is read once as desc.
    LetterRowShell(
        Color(0xFFC8D2FF),
        Color(0xFFFFFBEA),
        0f,
        stringResource(R.string.letters_from, senderName),
        letter.writtenOf(),
        Modifier.clearAndSetSemantics { contentDescription = desc },
        true,
    ) { Chip(text = opensText, fill = Color(0xFFFFD23F)) }
}


/*
 * Renders two kinds of tappable letter rows in a shared LetterRowShell: sealed letters the user
 * wrote, with an open count, and opened or unread letters, with a text preview. Each row builds
 * its spoken description from string resources and replaces the row's child semantics with it,
 * plus a Button role and a labelled click action. A ripple-free clickable shares its interaction
 * source with pressScale, whose value is applied through graphicsLayer, so presses shrink the row.
 * The same onTap runs from touch and from the accessibility action.
 */

/** "Sealed" row in Mine — meta: open count, partner: "to", date: when written. */
@Composable
private fun MineRow(letter: Letter, partner: String, onTap: () -> Unit) {
    // Computed once so the spoken description and the visible chip show the same count.
    val opens = letter.opensOf()
    val desc = stringResource(R.string.letters_a11y_mine, partner, opens)
    val hint = stringResource(R.string.letters_a11y_mine_hint)
    // MineRow looks up the animations-off setting itself, while OpenedRow receives it as the off
    // parameter.
    val reduce = rememberAnimationsOff()
    // Remembered so press state survives recomposition; a new source each time would break the
    // scale feedback.
    val interaction = remember { MutableInteractionSource() }
    val scale = pressScale(interaction, amount = 0.98f, off = reduce)
    LetterRowShell(
        fill = Color(0xFFFFD9E6),
        envelope = Color(0xFFFFD9E6),
        envelopeOpen = 0f,
        title = stringResource(R.string.letters_to, partner),
        subtitle = letter.writtenOf(),
        // Explicit Button role and a named tap action for accessibility.
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the heading, body and chip from accessibility
                // services, so desc must carry everything that is read aloud.
                contentDescription = desc
                role = Role.Button
                // Returning true reports the action as handled.
                onClick(hint) { onTap(); true }
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = null,
                onClick = onTap
            ),
        wrapSubtitle = true
    ) {
        Chip(text = opens, fill = Color.White, softCornersAtLargeText = true)
    }
}

/** "Read" / "New" row in From them — meta: time (read) or NEW badge (unread). */
@Composable
private fun OpenedRow(
    letter: Letter,
    partner: String,
    mine: Boolean,
    fresh: Boolean,
    off: Boolean,
    onTap: () -> Unit
) {
    val stamp = letter.openedDay()
    val desc = stringResource(
        if (fresh) {
            if (mine) R.string.letters_a11y_opened_new_to
            else R.string.letters_a11y_opened_new_from
        } else if (mine) R.string.letters_a11y_opened_to
        else R.string.letters_a11y_opened_from,
        partner,
        stamp
    )
    val hint = stringResource(R.string.letters_a11y_opened_hint)
    val interaction = remember { MutableInteractionSource() }
    val scale = pressScale(interaction, amount = 0.98f, off = off)
    // Preview: the locked text for locked letters, otherwise the first non-blank line
    // of the letter text, falling back to a generic label.
    val preview = when {
        // Checked first, so a locked letter never previews its text even when content is present.
        // Otherwise "\n  Hi there \nmore" previews as "Hi there", and null content or only blank
        // lines fall back to the generic label.
        letter.isLocked -> stringResource(R.string.letters_locked_preview)
        else -> letter.content?.text
            ?.lineSequence()
            ?.firstOrNull { it.isNotBlank() }
            ?.trim()
            ?: stringResource(R.string.letters_a_letter)
    }
    // Unread rows get the stronger fill and dim 0, read rows dim 1; the outline colour is the same
    // either way.
    LetterRowShell(
        fill = if (fresh) Color(0xFFFFF4C8) else Color(0xFFFFFBEA),
        envelope = Color(0xFFFFFBEA),
        envelopeOpen = if (fresh) 0f else 1f,
        title = stringResource(if (mine) R.string.letters_to else R.string.letters_from, partner),
        subtitle = preview,
        // Explicit Button role and a named tap action for accessibility.
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clearAndSetSemantics {
                contentDescription = desc
                role = Role.Button
                onClick(hint) { onTap(); true }
            }
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClickLabel = null,
                onClick = onTap
            ),
        wrapSubtitle = false
    ) {
        // Unread rows show the NEW chip in place of the stamp, so the day appears only in the
        // spoken description.
        if (fresh) {
            Chip(
                text = stringResource(R.string.letters_new),
                fill = Color(0xFFFFD23F)
            )
        } else {
            val style = SelmelioType.body(12f)
            // Draws the stamp at 60% of the body style's own colour alpha.
            InkText(stamp, style.copy(color = style.color.copy(alpha = 0.6f)))
        }
    }
}


/*
 * Shows one letter in a full-screen dialog, with a staged opening first when a received letter
 * arrives while the reader is watching. One tap on the stage runs openIt, which marks the letter
 * seen, gives haptic feedback, animates the flap and then flips unsealed so the reading view
 * replaces the stage. The reading view fetches and decrypts the first voice clip and every image
 * key through MediaLoader and MemoPlayback in LaunchedEffects, and shows a spinner per image until
 * its bitmap arrives. Close is always offered, delete only to the recipient, and a one-shot hearts
 * burst follows an animated opening.
 */

@Composable
fun LetterReader(
    letter: Letter,
    mine: Boolean,
    partner: String,
    myName: String,
    celebrate: Boolean,           // true → first reveal IS the "opening" moment
    media: MediaLoader,
    memos: MemoPlayback,
    onSeen: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Read during composition and captured by openIt's coroutine to choose between snapping and
    // animating.
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val partnerName = who(partner)

    // Full-screen staged moment ONLY for a letter delivered while you watch (`celebrate`),
    // and only if you received it. Otherwise skip straight to the reading view.
    val showStage = celebrate && !mine
    // Starting true when there is no stage lets the reader compose on the first frame; this flag
    // is the only switch between stage and reader.
    var unsealed by remember { mutableStateOf(!showStage) }   // both bursts done → swap gift → letter
    // Set on the first tap so later taps return early from openIt.
    var opened by remember { mutableStateOf(false) }
    var hearts by remember { mutableStateOf(false) }
    // Separates burst requested from burst finished: after onDone the Hearts call leaves the tree
    // while hearts stays true, so it cannot mount again.
    var heartsShown by remember { mutableStateOf(false) }
    var memoBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Only ever driven from 0 to 1, so any nonzero value means an opening animation has already
    // begun.
    val flap = remember { Animatable(0f) }
    // Starts at 1 when already unsealed, so the reader path begins at the end value.
    val swap = remember { Animatable(if (unsealed) 1f else 0f) }

    // Order matters: guard, set opened, call onSeen, give haptic feedback, then launch. onSeen
    // runs before any animation, so the letter counts as seen even if the dialog closes and the
    // scope is cancelled mid-animation.
    fun openIt() {   // the one tap that tips + cracks
        if (opened || flap.value != 0f) return
        opened = true
        onSeen()
        // The CONFIRM constant exists from API 30; older devices fall back to LONG_PRESS.
        view.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS)
        scope.launch {
            // This path never sets hearts, so no burst plays when animations are off.
            if (animationsOff) { unsealed = true; swap.snapTo(1f); return@launch }   // no crack/bursts/spring
            // A 450 ms tween runs first, then a 50 ms pause; hearts and unsealed flip together so
            // the burst composes over the reader view.
            flap.animateTo(1f, tween(450, easing = FastOutLinearInEasing))
            delay(50)
            hearts = true
            unsealed = true
            // Spring with damping ratio 0.6 and stiffness 200, so the value overshoots slightly
            // before settling.
            swap.animateTo(1f, spring(0.6f, 200f))
        }
    }

    // Without a staged opening the letter counts as seen right away.
    LaunchedEffect(Unit) {
        // Runs once when the composable enters; the staged path calls onSeen from openIt instead,
        // so each path reports seen once.
        if (!showStage) onSeen()
    }

    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val close = stringResource(R.string.chat_a11y_close)
    // usePlatformDefaultWidth false lets the content span the full width; decorFitsSystemWindows
    // false draws behind the system bars, which is why the top bar adds statusBarsPadding.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The third text depends only on whether myName is empty.
        if (!unsealed) LetterOpenStage(hayes(letter.padStyle).gradient, "💌", { "Un kucsì d'amùri per $partnerName" }, "Vo 'mpari a ligiri…", if (myName.isNotEmpty()) "Ni vidi a menzanotti!  💕" else "Comu ti caminia 'a jurnata?", onOpen = { openIt() })
        else {
            val pad = hayes(letter.padStyle)
            // Keyed on memoKeys, so a new list refetches; only the first key is used, and an empty
            // list or a failed load leaves memoBytes null, which hides the clip
            // row.
            LaunchedEffect(letter.memoKeys) {   // fetch+decrypt the voice clip before drawing
                memoBytes = letter.memoKeys.firstOrNull()?.let { k -> media.request(k, SealContext.MEMO); (media.state(k).first { it is MediaState.Ready || it == MediaState.Failed } as? MediaState.Ready)?.bytes }
            }
            Box(Modifier.fillMaxSize().background(AuroraGradient)) {
                // reading the letter
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 56.dp, bottom = 24.dp, start = 16.dp, end = 16.dp)) {
                    // mine picks the "sent to" wording over the "from" wording.
                    Text(if (mine) "✉️  inviata a $partnerName · ${pad.name}" else "✉️  da $partnerName · ${pad.name}", color = PeachMetaColor, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp)); Text(letter.title, style = LetterTitle.copy(color = CoralSecondary))
                    Spacer(Modifier.height(12.dp))
                    LetterBody(letter.body, pad, dim = false)
                    memoBytes?.let { bytes ->
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth().background(SelmelioColors.Paper.copy(alpha = .7f), RoundedCornerShape(10.dp)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Read from the shared playback, so it turns off when the clip stops
                            // or another memo starts.
                            val playing = memos.playingKey == letter.memoKeys.first()
                            IconButton(onClick = { memos.toggle(letter.memoKeys.first(), bytes, 3_000L) }) { Text(if (playing) "🔊" else "▶", color = Ink, fontSize = 16.sp) }
                            Text("clip vucali · 0:03", color = Ink, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                        }
                    }
                    // Every cell gets weight 1f, so with three images and two 8 dp gaps each cell
                    // takes a third of the remaining width.
                    if (letter.imageKeys.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            letter.imageKeys.forEach { k ->
                                var bmp by remember { mutableStateOf<Bitmap?>(null) }
                                LaunchedEffect(k) {   // fetch+decrypt
                                    media.request(k, SealContext.PHOTO)
                                    val b = (media.state(k).first { it is MediaState.Ready || it == MediaState.Failed } as? MediaState.Ready)?.bytes
                                    // A failed load or an undecodable image leaves bmp null, and the
                                    // spinner stays.
                                    bmp = if (b != null) BitmapFactory.decodeByteArray(b, 0, b.size) else null
                                }
                                // aspectRatio 1f makes each cell square; animateContentSize
                                // smooths the change from spinner to image.
                                Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(12.dp)).border(1.5.dp, GoldAccent, RoundedCornerShape(12.dp)).background(SelmelioColors.Paper).animateContentSize(), contentAlignment = Alignment.Center) {
                                    // The ratio is height over width, clamped: 400 by 100 gives 4,
                                    // stored as 1.6; 100 by 400 gives 0.25, stored as 0.28. A zero
                                    // width is skipped.
                                    if (bmp != null) { var ratio by remember { mutableStateOf(1f) }; SafeImage(bmp!!.asImageBitmap(), "foto in lettera", Modifier.fillMaxSize(), ContentScale.Fit, onIntrinsicSize = { if (it.width > 0f) ratio = (it.height.toFloat() / it.width).coerceIn(.28f, 1.6f) }) }
                                    else CircularProgressIndicator(Modifier.size(20.dp), color = Ink, strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                    // End alignment puts the arrow at the right edge of the scrolling column.
                    Spacer(Modifier.height(10.dp)); Text("→", modifier = Modifier.align(Alignment.End), color = Ink.copy(alpha = .6f))
                }
                // ✕ close + 🗑 delete — a top bar so it never hides behind the letter text.
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose, modifier = Modifier.semantics { contentDescription = close }) {
                        Box(Modifier.size(36.dp).background(Color.Black.copy(.38f), CircleShape), contentAlignment = Alignment.Center) { Text("✕", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                    }
                    // The weighted spacer pushes the delete button to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    // Only the sender may delete, and only a letter still sealed (as the store and the
                    // server allow): the button is IN the tree solely then.
                    if (mine && !letter.isOpened) IconButton(onClick = onDelete) { Text("🗑", fontSize = 18.sp) }
                }
                // hearts becomes true only in the animated openIt path, so reopened or sent
                // letters never show the burst.
                if (hearts && !heartsShown) HeartBurst(onDone = { heartsShown = true })   // single one-shot burst — no mid-read retrigger
            }
        }
    }
}


/*
 * Draws the letter reader as one full-screen stack: a gingham backdrop, the sealed envelope, the
 * opened page, a heart burst, a close button, and the photo and delete-confirm overlays. The
 * animatable `enter` drives a crossfade between the envelope and the page, while `opened` decides
 * which of them are composed at all. Both open controls pass the same arguments to `openLetter`.
 * The caller owns the `MutableState` holders. This code only sets and clears them, and each
 * overlay appears while its holder is set.
 */

/**
 * Body of the letter reader: the sealed envelope, the opened page, the close
 * button and the photo and delete-confirm overlays.
 */
@Composable
internal fun LetterReaderContent(
    enter: Animatable<Float, AnimationVector1D>,
    opened: MutableState<Boolean>,
    sender: String,
    letter: Letter,
    canOpen: Boolean,
    openProgress: Animatable<Float, AnimationVector1D>,
    onOpen: () -> Unit,
    hostView: View,
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    burstState: MutableState<Boolean>,
    isOwner: Boolean,
    recipient: String,
    loader: MediaLoader,
    playback: MemoPlayback,
    confirmState: MutableState<Boolean>,
    photoState: MutableState<ByteArray?>,
    closeLabel: String,
    onBack: () -> Unit,
    onDelete: () -> Unit,
) {
    // Children are drawn in order, so later ones sit on top. The close button comes after both
    // pages so it stays above them, and the photo viewer and dialog come last.
    Box(modifier = Modifier.fillMaxSize()) {
        Gingham(base = Color(0xFFFFF4F8), stripe = Color(0xFFFF5FA2).copy(alpha = 0.1f))
        // Clamped so envelope and page alpha stay within 0..1 even if `enter` overshoots. For
        // example, a value of 0.5 fades the envelope to half and moves it 130dp down.
        val t = enter.value.coerceIn(0f, 1f)

        // The sealed envelope, shown until the page has fully come in.
        if (!opened.value || t < 1f) {
            // The envelope stays composed while the letter is unopened or the entry is still
            // running. During the transition it overlaps the page, and it is dropped once `opened`
            // is true and `t` reaches 1.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .graphicsLayer {
                        // At t = 0.25 the envelope is 75% opaque and shifted 65dp down.
                        alpha = 1f - t
                        translationY = 260.dp.toPx() * t
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                InkText(
                    stringResource(R.string.letters_sealed_from, sender),
                    SelmelioType.shout(26f).copy(textAlign = TextAlign.Center),
                    modifier = Modifier
                        .padding(top = 64.dp)
                        .semantics { heading() },
                )
                val writtenStyle = SelmelioType.body(14f)
                // The date line reuses the body colour at 65% alpha, so it reads quieter than the
                // heading.
                InkText(letter.writtenOf(), writtenStyle.copy(color = writtenStyle.color.copy(alpha = 0.65f)))

                val openA11y = stringResource(R.string.letters_a11y_open)
                val pressSource = remember { MutableInteractionSource() }
                // Passing `!canOpen` as `off` keeps the envelope from shrinking under a press
                // that cannot open it.
                val press = pressScale(pressSource, amount = 0.96f, off = !canOpen)
                // Height follows width through the aspect ratio: at the full 250dp the box is
                // about 168dp tall. It is then tilted 3 degrees counter-clockwise.
                Box(
                    modifier = Modifier
                        .padding(vertical = 10.dp)
                        .widthIn(max = 250.dp)
                        .aspectRatio(1.4880953f)
                        .rotate(-3f),
                ) {
                    // Drawn before the envelope and offset 5dp right and down, so it shows as a
                    // hard shadow behind it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .offset(5.dp, 5.dp)
                            .background(Ink, shape = RoundedCornerShape(13.dp)),
                    )
                    // Takes `openProgress.value` directly, so the envelope recomposes on each
                    // frame of that animation. The click has no ripple, and the press scale
                    // supplies the feedback.
                    LetterEnvelope(
                        Color(0xFFFFFBEA),
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { scaleX = press; scaleY = press }
                            .semantics { contentDescription = openA11y; role = Role.Button }
                            .clickable(interactionSource = pressSource, indication = null, role = Role.Button) {
                                // `canOpen` is handed to `openLetter` instead of disabling the
                                // click, so taps always reach it.
                                openLetter(openProgress, onOpen, hostView, scope, opening,
                                    canOpen, enter, opened, burstState)
                            },
                        openProgress.value,
                        4.dp,
                        false,
                    )
                }
                // Its semantics are cleared so a screen reader meets the open action only once, on
                // the envelope.
                PillButton(
                    stringResource(R.string.letters_open_it),
                    onClick = { openLetter(openProgress, onOpen, hostView, scope, opening,
                        canOpen, enter, opened, burstState) },
                    modifier = Modifier
                        .widthIn(max = 240.dp)
                        .clearAndSetSemantics { },
                    fill = Color(0xFF3DDC97),
                )
                Spacer(Modifier.size(64.dp))
            }
        }

        // The opened page, rising in as the envelope leaves.
        if (opened.value) {
            // The page fades in with `t` but scales and slides with the raw `enter` value. At
            // enter = 0.4 it is 40% opaque, scaled to 0.91 and lowered 240dp. At 1 it sits at full
            // size in place.
            Column(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        alpha = t
                        val scale = enter.value * 0.15f + 0.85f
                        scaleX = scale
                        scaleY = scale
                        translationY = 400.dp.toPx() * (1f - enter.value)
                    }
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(start = 20.dp, top = 64.dp, end = 20.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Shown only to the owner and only while `letter.isOpened` is false. It holds the
                // opening-time chip and the delete action.
                if (isOwner && !letter.isOpened) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // With two weight-1 children, the non-filling chip takes at most half the
                        // row. The spacer pushes the delete action to the end.
                        Chip(stringResource(R.string.letters_opens_for, letter.opensOf(), sender),
                            Modifier.weight(1f, fill = false), fill = Color(0xFFFFD23F))
                        Spacer(Modifier.weight(1f))
                        InkText(
                            stringResource(R.string.letters_delete),
                            SelmelioType.body(14f, FontWeight.Black),
                            Modifier
                                .heightIn(min = 44.dp)
                                .sticker(Color.White, 16.dp, 2.dp)
                                .clickable(role = Role.Button) { confirmState.value = true }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                        )
                    }
                }
                // A tapped photo's bytes land in `photoState`, which opens the viewer below.
                LetterPaper(letter, isOwner, sender, recipient, loader, playback) {
                    photoState.value = it
                }
            }
        }

        // `HeartBurst` clears the flag itself through its callback, which removes it.
        if (burstState.value) {
            HeartBurst { burstState.value = false }
        }

        // Close button, top right, inside the safe drawing area.
        Box(Modifier
            .align(Alignment.TopEnd)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        ) {
            // The stock semantics are replaced with a label, a button role and an accessibility
            // click that calls `onBack` and reports it handled. The visible `clickable` adds no
            // ripple.
            Canvas(
                Modifier
                    .size(44.dp)
                    .clearAndSetSemantics {
                        contentDescription = closeLabel
                        role = Role.Button
                        onClick { onBack(); true }
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    )
                    .padding(horizontal = 2.dp, vertical = 3.dp)
                    .sticker(Color.White, 14.dp, 2.dp),
            ) {
                // Two strokes run 7dp each way from the centre, crossing as a 14dp-wide X with
                // round caps.
                val cx = size.width / 2f
                val cy = size.height / 2f
                val reach = 7.dp.toPx()
                val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                drawLine(Ink, Offset(cx - reach, cy - reach), Offset(cx + reach, cy + reach), stroke.width, stroke.cap)
                drawLine(Ink, Offset(cx + reach, cy - reach), Offset(cx - reach, cy + reach), stroke.width, stroke.cap)
            }
        }

        // Dismissing the viewer sets the state back to null, which removes it on the next
        // recomposition.
        photoState.value?.let { PhotoViewer(it) { photoState.value = null } }
        if (confirmState.value) {
            // Dismissing outside the dialog lowers `confirmState`. The dialog body also receives
            // that state along with `onBack` and `onDelete`.
            Dialog(onDismissRequest = { confirmState.value = false }) {
                DeleteLetterContent(sender, onDelete, onBack, confirmState)
            }
        }
    }
}


/*
 * Shows a confirmation panel for deleting one letter, with the letter's name in the message. The
 * caller owns the Boolean state and passes the two callbacks. Both buttons set that state to
 * false, and only the delete button runs the callbacks.
 */

// Content of the letter reader's delete confirmation sheet. Confirming closes the sheet,
// then runs the delete and the after-delete callbacks.
@Composable
private fun DeleteLetterContent(
    name: String,
    onDelete: () -> Unit,
    onDeleted: () -> Unit,
    state: MutableState<Boolean>,
) {
    Column(
        Modifier
            .sticker(Color(0xFFFFFBEA), 22.dp, 4.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Marking the title as a heading lets accessibility services announce it and jump to it.
        InkText(
            stringResource(R.string.letters_delete_title),
            SelmelioType.shout(20f),
            Modifier.semantics { heading() },
        )
        // The letter name fills the placeholder of the formatted message string.
        InkText(
            stringResource(R.string.letters_delete_message, name),
            SelmelioType.body(15f, FontWeight.Bold),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Cancel only clears the state and runs neither callback.
            SoftButton(stringResource(R.string.plans_cancel), { state.value = false })
            // Styled text made clickable with the Button role acts as the delete button. The 44dp
            // minimum height keeps the touch target usable, and the padding applied after
            // clickable stays inside the tap area.
            InkText(
                stringResource(R.string.letters_delete_it),
                SelmelioType.body(15f, FontWeight.Black),
                Modifier
                    .heightIn(min = 44.dp)
                    .sticker(Color(0xFFFF4D3D), 14.dp, 2.dp)
                    .clickable(role = Role.Button) {
                        // The state is cleared first, then onDelete runs, then onDeleted, so
                        // onDeleted runs only after onDelete has returned.
                        state.value = false
                        onDelete()
                        onDeleted()
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
        }
    }
}


/*
 * Renders one letter as a tilted sheet of paper whose look depends on whether the current user
 * wrote it and whether it is locked. Background, header line and signature are worked out first,
 * then stacked in a padded column around either the body or a locked notice. Photo and voice
 * playback are handed to NotePhoto and MemoPlayer with the given MediaLoader and MemoPlayback.
 */

// The letter paper view: it lays out the written-for line,
// the signature, the letter body with any photo or voice memo, and the washi tape.
@Composable
fun LetterPaper(
    letter: Letter,
    mine: Boolean,
    partner: String,
    myName: String,
    media: MediaLoader,
    memos: MemoPlayback,
    onOpenPhoto: (ByteArray) -> Unit,
) {
    // Locked is checked first, so a locked letter of one's own still gets the locked background.
    val bg = when {
        letter.isLocked -> Color(0xFFD9CDD3)
        mine -> Color(0xFFFFD9E6)
        else -> Color(0xFFFFFBEA)
    }
    // For one's own letter, the result of writtenOf and the partner's name are formatted into the
    // written-for string; otherwise the result is shown as is.
    val written = letter.writtenOf().let { w ->
        if (mine) stringResource(R.string.letters_written_for, w, partner) else w
    }
    val signature = stringResource(R.string.letters_signature, if (mine) myName else partner)

    Box(modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // The paper tilts +0.6 degrees for own letters and -0.6 for the partner's; the tape
        // outside this Box keeps its own rotation.
        Box(modifier = Modifier.rotate(if (mine) 0.6f else -0.6f), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .sticker(bg, radius = 10.dp, lift = 4.dp)
                    .padding(start = 20.dp, end = 20.dp, top = 28.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                InkText(
                    written,
                    style = SelmelioType.body(13f).let { it.copy(color = it.color.copy(alpha = 0.6f)) },
                )
                // A null content is treated like a locked letter, which keeps the non-null
                // assertion in the else branch from throwing.
                if (letter.isLocked || letter.content == null) {
                    InkText(
                        stringResource(R.string.letters_locked),
                        style = SelmelioType.hand(24f).let { it.copy(color = it.color.copy(alpha = 0.7f)) },
                    )
                } else {
                    val c = letter.content!!
                    // Blank text is skipped, so a photo-only or memo-only letter shows no empty
                    // text line.
                    if (c.text.isNotBlank()) {
                        SelectionContainer {
                            InkText(c.text, SelmelioType.hand(26f))
                        }
                    }
                    // Photo and memo are independent and optional; when both exist they appear in
                    // this order after the text.
                    c.photoKey?.let { NotePhoto(it, media, onOpenPhoto) }
                    c.voiceKey?.let { MemoPlayer(it, mine, partner, media, memos) }
                }
                // fillMaxWidth gives the end alignment room to push the signature to the right
                // edge.
                InkText(
                    signature,
                    style = SelmelioType.hand(24f).copy(textAlign = TextAlign.End),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // The -10dp offset lifts the tape over the paper's top edge, where the 28dp top padding
        // keeps it clear of the header.
        if (mine) {
            WashiTape(
                84.dp, Modifier.offset(y = (-10).dp),
                tint = Color(0xFFFF5FA2).copy(alpha = 0.7f), rotation = 3f,
            )
        } else {
            WashiTape(
                84.dp, Modifier.offset(y = (-10).dp),
                tint = Color(0xFF2F4BFF).copy(alpha = 0.7f), rotation = -3f,
            )
        }
    }
}


/*
 * The small pieces the letter list and the reader draw with: ink shades for rules and muted
 * lines, a letter's paper, tilt seed and text parts read from its content, the section headers,
 * the staged opening, the pads behind a letter, and the open step the reader's envelope and
 * button share.
 */

/** Ink at 60%, for quiet state lines. */
private val InkMuted: Color get() = Ink.copy(alpha = 0.6f)

/** Ink at 18%, for a card's hairline. */
private val InkRule: Color get() = Ink.copy(alpha = 0.18f)

/** Ink at 40%, for a sealed letter's cue. */
private val InkRuleStrong: Color get() = Ink.copy(alpha = 0.4f)

/** The reader's yellow accent. */
private val GoldAccent: Color get() = Color(0xFFFFD23F)

/** The reader's line over the letter: who it is from or to, and its pad. */
private val PeachMetaColor: Color get() = Color(0xFFB0604A)

/** The letter's title in the reader. */
private val CoralSecondary: Color get() = Color(0xFFFF6F61)

/** The reader's title style. */
private val LetterTitle: androidx.compose.ui.text.TextStyle get() = SelmelioType.shout(24f)

/** The soft wash behind the letter being read. */
private val AuroraGradient: androidx.compose.ui.graphics.Brush
    get() = androidx.compose.ui.graphics.Brush.verticalGradient(
        listOf(Color(0xFFFFF4F8), Color(0xFFFFFBEA), Color(0xFFDFF0FF)),
    )

/** The day of an ISO date ("2025-06-08") as [dayLabel] shows it. */
@Composable
private fun isoDayLabel(iso: String): String = dayLabel(LocalDate.parse(iso))

/** How a letter's card looks: the [paper] behind its text. */
private class LetterDecoration(val paper: Color)

/** A locked letter is grey, one of [meId]'s own pink, and one from the partner cream. */
private fun decorationForLetter(letter: Letter, meId: String): LetterDecoration = LetterDecoration(
    when {
        letter.isLocked -> Color(0xFFD9CDD3)
        letter.fromId == meId -> Color(0xFFFFD9E6)
        else -> Color(0xFFFFFBEA)
    },
)

/** A steady seed for a letter's tilt and pad, from its id. */
private val Letter.rotSeed: Int get() = id.hashCode()

/** The letter's text, or empty while it is locked. */
private val Letter.body: String get() = content?.text.orEmpty()

/** The first non-blank line of the letter's text. */
private val Letter.title: String get() = body.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

/** The pad the letter is shown on. */
private val Letter.padStyle: Int get() = rotSeed

/** The letter's voice clip, if any, as a list of keys. */
private val Letter.memoKeys: List<String> get() = listOfNotNull(content?.voiceKey)

/** The letter's photo, if any, as a list of keys. */
private val Letter.imageKeys: List<String> get() = listOfNotNull(content?.photoKey)

/** Header over the letters waiting for the viewer. */
@Composable
private fun WaitingHeader() = SectionHeader(stringResource(R.string.letters_for_you))

/** Header over the letters the viewer has sealed. */
@Composable
private fun MineHeader() = SectionHeader(stringResource(R.string.letters_sealed_by_you))

/** Header over the letters already opened. */
@Composable
private fun OpenedHeader() = SectionHeader(stringResource(R.string.letters_opened))

/** A letter pad: its [name] and the [gradient] of its opening stage. */
private class LetterPad(val name: String, val gradient: androidx.compose.ui.graphics.Brush)

private val LETTER_PADS = listOf(
    LetterPad("rosa", androidx.compose.ui.graphics.Brush.verticalGradient(listOf(Color(0xFFFFD9E6), Color(0xFFFF5FA2)))),
    LetterPad("celu", androidx.compose.ui.graphics.Brush.verticalGradient(listOf(Color(0xFFDFF0FF), Color(0xFFC8D2FF)))),
    LetterPad("limuni", androidx.compose.ui.graphics.Brush.verticalGradient(listOf(Color(0xFFFFF4C8), Color(0xFFFFD23F)))),
)

/** The pad for [style]; any number picks one, the same each time. */
private fun hayes(style: Int): LetterPad = LETTER_PADS[style.mod(LETTER_PADS.size)]

/** The letter's text, written on [pad], faded when [dim]. */
@Composable
private fun LetterBody(text: String, pad: LetterPad, dim: Boolean) {
    val style = SelmelioType.hand(24f)
    InkText(
        text,
        if (dim) style.copy(color = style.color.copy(alpha = 0.5f)) else style,
        Modifier.fillMaxWidth(),
    )
}

/** A photo that reports its pixel size once through [onIntrinsicSize]. */
@Composable
private fun SafeImage(
    bitmap: androidx.compose.ui.graphics.ImageBitmap,
    description: String,
    modifier: Modifier,
    contentScale: ContentScale,
    onIntrinsicSize: (Size) -> Unit,
) {
    LaunchedEffect(bitmap) { onIntrinsicSize(Size(bitmap.width.toFloat(), bitmap.height.toFloat())) }
    androidx.compose.foundation.Image(bitmap, description, modifier, contentScale = contentScale)
}

/**
 * The staged opening: a full-screen [background] with the big [emoji], the [title], [subtitle] and
 * [footer]; one tap anywhere calls [onOpen].
 */
@Composable
private fun LetterOpenStage(
    background: androidx.compose.ui.graphics.Brush,
    emoji: String,
    title: () -> String,
    subtitle: String,
    footer: String,
    onOpen: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(background)
            .clickable(role = Role.Button, onClick = onOpen)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InkText(emoji, SelmelioType.body(72f))
        InkText(title(), SelmelioType.shout(26f).copy(textAlign = TextAlign.Center), Modifier.semantics { heading() })
        InkText(subtitle, SelmelioType.hand(22f).copy(textAlign = TextAlign.Center))
        InkText(footer, SelmelioType.body(14f).copy(textAlign = TextAlign.Center))
    }
}

/**
 * The one open step of the reader: only when [canOpen] and not already [opening], it reports
 * [onOpen], ticks [hostView], folds the flap ([openProgress]), then shows the page ([opened]),
 * starts the hearts ([burstState]) and brings the page in ([enter]).
 */
private fun openLetter(
    openProgress: Animatable<Float, AnimationVector1D>,
    onOpen: () -> Unit,
    hostView: View,
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    canOpen: Boolean,
    enter: Animatable<Float, AnimationVector1D>,
    opened: MutableState<Boolean>,
    burstState: MutableState<Boolean>,
) {
    if (!canOpen || opening.value) return
    opening.value = true
    onOpen()
    hostView.tick()
    scope.launch {
        openProgress.animateTo(1f, tween(450, easing = FastOutLinearInEasing))
        opened.value = true
        burstState.value = true
        enter.animateTo(1f, spring(0.7f, 200f))
    }
}
