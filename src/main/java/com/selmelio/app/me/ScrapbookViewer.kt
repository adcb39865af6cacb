/*
 * Shows a couple's scrapbook entries full screen in a dialog, one entry per page of a horizontal
 * pager, and closes it when a page is dragged down far enough or flung down fast. One
 * NestedScrollConnection turns the vertical scroll that a page's own scroll leaves over into a
 * shared drag offset. Every write to that offset goes through setDrag, which clamps it and ticks
 * on crossing the close threshold; snapBack animates it back to zero through the same path. During
 * composition the offset drives the pager's translation and scale, the backdrop's alpha and the
 * top bar's alpha. Each page picks its picture by the entry's kind string, a loaded photo or a
 * keepsake stamp, and may add a film section below the card.
 */
package com.selmelio.app.me

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MediaState
import com.selmelio.app.chat.decodeThumb
import com.selmelio.app.chat.PhotoViewer
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.motionProbe
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.home.AdventureScrapbookArt
import com.selmelio.app.home.moodBackdrop
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.rules.KeepsakeWords
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Full-screen scrapbook viewer.
//
//   - Horizontal swipe between pages (HorizontalPager)
//   - A downward scroll the page doesn't use drags the viewer down; it fades
//     and shrinks slightly as it goes
//   - Haptic tick when the drag crosses the close threshold
//   - On release it closes past the threshold or on a fast downward fling,
//     otherwise it springs back (instantly when animations are off)

private const val CloseVelocityDpPerSecond = 1500f
/**
 * Drag distance past which a release closes the viewer and the haptic tick fires. It is converted
 * to pixels by density, so at density 3 it is 420px.
 */
private val CloseThresholdDp = 140.dp
/**
 * Drag distance over which the fade runs from 0 to 1. The top bar's alpha falls at twice that
 * rate, so it is already invisible at 180dp.
 */
private val FadeDistanceDp = 360.dp
/**
 * Tilt in degrees for each page's card, cycled by page index. Page 5 takes entry 5 % 4 = 1, a 2°
 * tilt.
 */
val PageTilts = listOf(-2.5f, 2f, -1.5f, 1.5f)

// How far the viewer has faded as it's dragged down: 0 when animations are
// off, reaching 1 at fadeDistancePx.
internal fun viewerFade(
    dragPx: Float,
    animationsOff: Boolean,
    fadeDistancePx: Float = 360f,
): Float {
    // With animations off the viewer never fades, so the backdrop stays opaque and the pager keeps
    // full scale however far the drag goes.
    if (animationsOff) return 0f
    // Example: a 180px drag over a 360px fade distance gives 0.5. A negative drag clamps to 0, and
    // a drag past the distance clamps to 1.
    return minOf(1f, (dragPx / fadeDistancePx).coerceAtLeast(0f))
}

/**
 * Maps an entry's kind string to the string resource for its chip label. The match is exact and
 * case-sensitive, and any kind not listed gets the generic label.
 */
fun kindLabelRes(kind: String): Int = when (kind) {
    "evolved" -> R.string.scrapbook_kind_evolved
    "letter" -> R.string.scrapbook_kind_letter
    "moment" -> R.string.scrapbook_kind_moment
    "milestone" -> R.string.scrapbook_kind_milestone
    "record" -> R.string.scrapbook_kind_record
    "adventure" -> R.string.scrapbook_kind_adventure
    "note" -> R.string.scrapbook_kind_note
    "photo" -> R.string.scrapbook_kind_photo
    "hatched" -> R.string.scrapbook_kind_hatched
    else -> R.string.scrapbook_kind_other
}

/**
 * Chip tint for each kind. Milestone and record share a tint, and every kind not listed here, such
 * as evolved, adventure, hatched or an unknown kind, takes the default.
 */
fun kindTint(kind: String): Color = Color(
    when (kind) {
        "letter" -> 0xFFFFE4CF
        "moment" -> 0xFFC8D2FF
        "milestone", "record" -> 0xFFFFD23F
        "note" -> 0xFFFFF4C8
        "photo" -> 0xFFDFF0FF
        else -> 0xFFC9F5DF
    },
)

/**
 * Hosts the viewer in an edge-to-edge dialog. start is the page shown first and is clamped to the
 * entries' index range. onClose is called from system back, the close button, the dialog's dismiss
 * request and the drag gesture, so the caller decides when the viewer goes away. A null filmDeps
 * hides the film section on every page.
 */
@Composable
internal fun ScrapbookViewer(
    entries: List<ScrapbookEntry>,
    start: Int,
    couple: CoupleState,
    media: MediaLoader,
    onClose: () -> Unit,
    filmDeps: ScrapbookFilmDeps? = null,
) {
    // Edge-to-edge window; the viewer draws its own opaque backdrop.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // System back closes the viewer.
        BackHandler { onClose() }
        // Read once here and passed down, so tilts, fade, haptics, press scale and snap-back all
        // agree on whether to animate.
        val animationsOff = rememberAnimationsOff()
        val density = LocalDensity.current
        // The three gesture limits are kept in pixels because nested-scroll offsets and fling
        // velocities arrive in pixels.
        val dismissPx = with(density) { CloseThresholdDp.toPx() }
        val fadeDistancePx = with(density) { FadeDistanceDp.toPx() }
        val closeVelocityPx = with(density) { CloseVelocityDpPerSecond.dp.toPx() }
        // Shared by the connection, snapBack and the pager's layer; only setDrag writes it.
        val drag = remember { mutableFloatStateOf(0f) } // ≥ 0, downward only
        // Records which side of the threshold the last write left the drag on, so the tick fires
        // once per crossing rather than on every frame past it.
        val pastThreshold = remember { mutableStateOf(false) }
        val view = LocalView.current
        val scope = rememberCoroutineScope()

        // The page count is read through a lambda, so the pager follows changes in the list's
        // size.
        val pagerState = rememberPagerState(
            initialPage = start.coerceIn(0, entries.lastIndex),
            pageCount = { entries.size },
        )

        // Rebuilt only when the limits or the animations setting change; drag, pastThreshold, view
        // and scope are captured from the composition that built it.
        val connection = remember(dismissPx, closeVelocityPx, animationsOff) {
            object : NestedScrollConnection {
                // An upward scroll first takes back any downward drag.
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    val current = drag.floatValue
                    // With no drag in progress, or a downward or zero scroll, nothing is consumed
                    // and the page scrolls as usual.
                    if (current <= 0f || available.y >= 0f) return Offset.Zero
                    setDrag(dismissPx, animationsOff, view, drag, pastThreshold, current + available.y)
                    // Returns only what the drag actually took. With a 100px drag, an upward 30px
                    // scroll sets the drag to 70 and consumes all 30px. An upward 150px scroll
                    // clamps the drag at 0 and consumes 100px, leaving 50px for the page.
                    return Offset(0f, drag.floatValue - current)
                }

                // A downward scroll the page didn't use drags the viewer.
                override fun onPostScroll(
                    consumed: Offset,
                    available: Offset,
                    source: NestedScrollSource,
                ): Offset {
                    // Only direct finger input drags the viewer, so leftover scroll from a fling
                    // of the page's content never starts a close. Everything left over is
                    // consumed.
                    if (available.y <= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
                    setDrag(dismissPx, animationsOff, view, drag, pastThreshold, drag.floatValue + available.y)
                    return Offset(0f, available.y)
                }

                // On release: close past the threshold or on a fast downward
                // fling, otherwise spring back.
                override suspend fun onPreFling(available: Velocity): Velocity {
                    // With no drag, the fling belongs to the page, so no velocity is consumed.
                    if (drag.floatValue <= 0f) return Velocity.Zero
                    // Either test closes the viewer: a slow release at 150dp down, or a release at
                    // 50dp moving down faster than 1500dp/s. A fast upward release below the
                    // threshold springs back.
                    if (drag.floatValue > dismissPx || available.y > closeVelocityPx) {
                        onClose()
                    } else {
                        snapBack(animationsOff, scope, dismissPx, view, drag, pastThreshold)
                    }
                    // All velocity is consumed, so the page doesn't also fling while the viewer
                    // closes or springs back.
                    return available
                }
            }
        }
        val nestedDispatcher = remember { NestedScrollDispatcher() }

        // 0 = untouched, 1 = fully faded.
        val fade = viewerFade(drag.floatValue, animationsOff, fadeDistancePx)

        // Later children draw on top: backdrop first, then the pager, then the top bar, so the
        // close button and position chip stay above the page.
        Box(
            Modifier
                .fillMaxSize()
                .testTag("scrapbook_viewer"),
        ) {
            // Opaque gingham backdrop (fades with the page as it's dragged away).
            Gingham(
                Modifier.alpha(1f - fade),
                Color(0xFFFFD9E6),
                Color(0xFFFF5FA2).copy(alpha = 0.16f),
            )
            // Nested scroll is attached to a Box around the pager, so it sees the vertical scroll
            // of every page's scrolling column.
            Box(
                Modifier
                    .fillMaxSize()
                    .nestedScroll(connection, nestedDispatcher),
            ) {
                HorizontalPager(
                    state = pagerState,
                    // Follows the drag and shrinks slightly as it fades.
                    modifier = Modifier
                        .testTag("scrapbook_pager")
                        .graphicsLayer {
                            // drag is read inside the layer block, so translation follows each
                            // drag change. With animations off the pager stays put, but the drag
                            // still builds up, so a release past the threshold still closes.
                            val p = if (animationsOff) 0f else drag.floatValue
                            translationY = p
                            // A half fade gives a scale of 0.96; a full fade gives 0.92.
                            val s = 1f - fade * 0.08f
                            scaleX = s
                            scaleY = s
                        },
                    pageSpacing = 16.dp,
                    // Keyed by entry id so page state follows its entry when
                    // the list changes.
                    key = { entries[it].id },
                ) { page ->
                    ScrapbookPage(
                        entry = entries[page],
                        index = page,
                        couple = couple,
                        media = media,
                        animationsOff = animationsOff,
                        filmDeps = filmDeps,
                        // Only the settled page is active.
                        isVisible = pagerState.settledPage == page,
                    )
                }
            }
            // The top bar stays clear of the system bars through the safeDrawing insets. It fades
            // at twice the page's rate.
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp)
                    .alpha((1f - fade * 2f).coerceAtLeast(0f)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CloseButton(onClose = onClose, animationsOff = animationsOff)
                // Page numbers shown are 1-based: currentPage 0 of 5 entries reads as position 1
                // of 5.
                val positionLabel = stringResource(
                    R.string.scrapbook_viewer_position,
                    pagerState.currentPage + 1,
                    entries.size,
                )
                val positionDescription = stringResource(
                    R.string.scrapbook_viewer_position_a11y,
                    pagerState.currentPage + 1,
                    entries.size,
                )
                // The chip's text is replaced by one spoken description. The polite live region
                // announces it again whenever the page changes.
                Box(
                    Modifier.clearAndSetSemantics {
                        contentDescription = positionDescription
                        liveRegion = LiveRegionMode.Polite
                    },
                ) {
                    Chip(positionLabel, fill = Color.White)
                }
            }
        }
    }
}

/**
 * Returns the drag to zero after a release that didn't close. Since onPreFling closes anything
 * past the threshold, this only starts at or below it.
 */
private fun snapBack(
    animationsOff: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    dismissPx: Float,
    view: android.view.View,
    drag: androidx.compose.runtime.MutableFloatState,
    pastThreshold: androidx.compose.runtime.MutableState<Boolean>,
) {
    // With no animation the drag jumps straight to zero, still through setDrag, so pastThreshold
    // is reset along with it.
    if (animationsOff) {
        setDrag(dismissPx, animationsOff, view, drag, pastThreshold, 0f)
        return
    }
    scope.launch {
        // Starts from the drag's current value. Each frame writes through setDrag, so the drag and
        // the crossing state stay in step.
        val anim = Animatable(drag.floatValue)
        // No overshoot on the way back.
        anim.animateTo(0f, spring(dampingRatio = Spring.DampingRatioNoBouncy)) {
            setDrag(dismissPx, animationsOff, view, drag, pastThreshold, value)
        }
    }
}

/**
 * The single place that changes `drag`, so the threshold-crossing tick fires
 * for every change (scroll and snap-back alike). The tick is skipped when
 * [animationsOff]; the drag itself always tracks.
 */
private fun setDrag(
    dismissPx: Float,
    animationsOff: Boolean,
    view: android.view.View,
    drag: androidx.compose.runtime.MutableFloatState,
    pastThreshold: androidx.compose.runtime.MutableState<Boolean>,
    new: Float,
) {
    // Negative values clamp to 0, so an upward overshoot never lifts the page above its resting
    // place.
    drag.floatValue = new.coerceAtLeast(0f)
    // Strictly greater: a drag exactly at dismissPx counts as not past, matching the close test in
    // onPreFling.
    val nowPast = drag.floatValue > dismissPx
    // Fires on crossings in both directions, so pulling back below the threshold ticks as well.
    // pastThreshold is updated even with animations off, so later crossings compare against the
    // correct side.
    if (nowPast != pastThreshold.value) {
        pastThreshold.value = nowPast
        if (!animationsOff) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}

// Round close button with a drawn X.
@Composable
private fun CloseButton(onClose: () -> Unit, animationsOff: Boolean) {
    val ink = Color(0xFF2B1236)
    // The button owns its interaction source so the pressed state can drive the scale; the default
    // indication is turned off, leaving the scale as the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val closeLabel = stringResource(R.string.chat_a11y_close)
    androidx.compose.foundation.Canvas(
        Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClose,
            )
            .semantics { contentDescription = closeLabel }
            .scale(if (pressed && !animationsOff) 0.92f else 1f)
            .size(44.dp)
            .clip(CircleShape)
            .background(Color(0xFFFFFBEA))
            .border(3.dp, ink, CircleShape),
    ) {
        // Strokes are sized in dp via p. The X runs from 16dp to 28dp inside the 44dp button, so
        // it is centred on 22dp, drawn with 3dp round-capped lines.
        val p = 1.dp.toPx()
        val inset = 16f * p
        val end = 28f * p
        drawLine(ink, Offset(inset, inset), Offset(end, end), 3f * p, StrokeCap.Round)
        drawLine(ink, Offset(end, inset), Offset(inset, end), 3f * p, StrokeCap.Round)
    }
}

/**
 * One pager page. It shows a tilted card, or a keepsake stamp for an unlocked moment, then an
 * optional film section below it, and a full-size photo viewer opened from the card's photo.
 * isVisible is true only for the pager's settled page and is passed on to the film section.
 */
@Composable
private fun ScrapbookPage(
    entry: ScrapbookEntry,
    index: Int,
    couple: CoupleState,
    media: MediaLoader,
    animationsOff: Boolean,
    filmDeps: ScrapbookFilmDeps?,
    isVisible: Boolean,
) {
    val ink = Color(0xFF2B1236)
    // Times are shown in the device's current zone. The chip uses a medium date with a short time,
    // and the spoken description uses a long date.
    val zone = ZoneId.systemDefault()
    val zoned = entry.createdAt.atZone(zone)
    val dateShort = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).format(zoned)
    val dateLong = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT).format(zoned)
    // An unlocked moment shows a keepsake stamp in place of the card.
    val keepsakeWords = if (entry.kind == "moment" && !entry.isLocked) {
        // Only reached for unlocked moments; a moment whose coupleMoment is null gets the ordinary
        // card.
        entry.coupleMoment?.let { KeepsakeWords.of(it) }
    } else {
        null
    }
    // The category chip names the kind of entry.
    val kindLabel = stringResource(kindLabelRes(entry.kind))
    // One spoken description per page: kind, date and title.
    val pageA11y = stringResource(R.string.scrapbook_page_a11y, kindLabel, dateLong, entry.title)
    // Photo opened full size from this page.
    val openPhoto = remember { mutableStateOf<ByteArray?>(null) }
    // maxWidth and maxHeight are the page's size. With a 360dp width the card is 312dp; from a
    // 468dp width up it stays at 420dp.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Card width: the screen width less 48dp, at most 420dp.
        val cardW = minOf(maxWidth - 48.dp, 420.dp)
        // The page scrolls and is at least as tall as the screen less its
        // vertical padding, so short pages stay centred.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 64.dp)
                .heightIn(min = maxHeight - 128.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Width inside the card's 14dp side padding.
            val contentW = cardW - 28.dp
            // Each page is tilted a little; held flat when animations are off.
            val mount = if (animationsOff) 0f else PageTilts[index % PageTilts.size]
            // The stamp and the card take the same tilt, so both branches sit at the page's angle.
            if (keepsakeWords != null) {
                KeepsakeStamp(
                    keepsakeWords,
                    couple,
                    entry.createdAt,
                    cardW,
                    Modifier.motionProbe(rotation = mount).rotate(mount),
                )
            } else {
                // This Box holds both the card and the washi tape, so they rotate together. Its
                // TopCenter alignment centres the tape on the card's top edge.
                Box(
                    Modifier.width(cardW).rotate(mount),
                    contentAlignment = Alignment.TopCenter,
                ) {
                // The shadow is drawn before the white background and border, so it sits behind
                // them. The 14dp side padding is what contentW subtracts, giving 284dp inside a
                // 312dp card.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .drawBehindShadow()
                        .background(Color.White)
                        .border(4.dp, ink)
                        .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A photo entry shows its photo, tappable to zoom; every
                    // other kind shows its picture inside the record below.
                    val photoKey = entry.photoKey
                    // The photo sits outside the merged record below, so it keeps its own spoken
                    // description and tap action.
                    if (photoKey != null) {
                        PhotoPicture(
                            photoKey = photoKey,
                            mood = entry.mood,
                            media = media,
                            width = contentW,
                            onZoom = { openPhoto.value = it },
                        )
                    }
                    // Merge picture + "date · type" + name into ONE speakable
                    // record.
                    Column(
                        Modifier.clearAndSetSemantics { contentDescription = pageA11y },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A photo entry has already drawn its picture above, so the kind-based
                        // picture is drawn only when there is no photo key.
                        if (photoKey == null) {
                            PagePicture(entry, couple, contentW)
                        }
                        // Kind chip and date above the title; they wrap when
                        // they don't fit on one line.
                        FlowRow(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The chip's label and tint both come from the kind string, so an
                            // unknown kind gets the generic label and the default tint.
                            Chip(kindLabel, fill = kindTint(entry.kind))
                            InkText(
                                dateShort,
                                SelmelioType.body(13f, FontWeight.Black),
                            )
                        }
                        InkText(
                            entry.title,
                            SelmelioType.hand(30f),
                        )
                    }
                }
                // Washi tape over the card's top edge.
                WashiTape(
                    96.dp,
                    Modifier.offset(y = (-9).dp),
                    Color(0xFFFF5FA2).copy(alpha = 0.75f),
                    -4f,
                )
                }
            }
            // The entry's film, when there is one, sits below the card.
            val film = if (filmDeps != null) {
                // A null from filmInputs leaves film null and draws nothing. Otherwise the deps
                // and the inputs travel as a pair, read as first and second below.
                filmInputs(entry, couple, filmDeps.receivedWrap, filmDeps.inviteWrap)?.let { filmDeps to it }
            } else {
                null
            }
            // The 18dp gap keeps the film clear of the card's shadow, which extends 8dp below the
            // card.
            if (film != null) {
                Spacer(Modifier.height(18.dp))
                Box(
                    Modifier.width(cardW),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The film section takes the card's width, so it lines up under the card.
                    ScrapbookFilmSection(
                        film.second,
                        film.first,
                        isVisible,
                        cardW,
                        animationsOff,
                    )
                }
            }
        }
    }
    // The zoomed photo; closing it clears the state.
    openPhoto.value?.let { bytes -> PhotoViewer(bytes) { openPhoto.value = null } }
}

// Hard offset shadow behind the card.
private fun Modifier.drawBehindShadow(): Modifier = drawBehind {
    // Same size as the card, shifted 6dp right and 8dp down, so it shows as a band along the right
    // and bottom edges. drawBehind doesn't clip, so the shadow extends past the card's bounds.
    drawRect(
        Color(0xFF2B1236),
        topLeft = Offset(6.dp.toPx(), 8.dp.toPx()),
        size = size,
    )
}

// ── per-type artifacts ───────────────────────────────────────────────

@Composable
private fun PagePicture(entry: ScrapbookEntry, state: CoupleState, width: Dp) {
    // Picks the picture by exact kind string. Kinds not named here, including photo entries
    // without a photo key, get the pet-in-mood tile.
    when (entry.kind) {
        "letter" -> {
            // An open letter shows its text from the top; a locked letter
            // shows a centred envelope and a locked note.
            val letter = entry.letter
            // The minimum height is 60% of the width, such as 170.4dp for a 284dp content width; a
            // long letter makes the box taller.
            Box(
                Modifier
                    .width(width)
                    .heightIn(min = width * 0.6f)
                    .background(Color(0xFFFFF4C8))
                    .padding(14.dp),
                contentAlignment = if (!entry.isLocked && letter != null) {
                    Alignment.TopStart
                } else {
                    Alignment.Center
                },
            ) {
                // Text shows only for an unlocked entry that has a letter. Locked letters, and
                // unlocked ones with no letter, both show the envelope.
                if (!entry.isLocked && letter != null) {
                    InkText(letter.text, SelmelioType.hand(24f))
                } else {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Decorative; hidden from accessibility.
                        InkText(
                            "💌",
                            SelmelioType.body(54f).copy(fontSize = 54.sp),
                            Modifier.clearAndSetSemantics { },
                        )
                        InkText(
                            stringResource(R.string.scrapbook_letter_locked),
                            SelmelioType.body(15f, FontWeight.Black).copy(
                                color = Color(0xFF2B1236).copy(alpha = 0.6f),
                                textAlign = TextAlign.Center,
                            ),
                        )
                    }
                }
            }
        }
        "moment" -> {
            Box(
                Modifier
                    .width(width)
                    .heightIn(min = width * 0.6f)
                    .background(Color(0xFFC8D2FF))
                    .padding(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The negative spacing overlaps the two pets by 8% of the width. Each is 42%
                    // wide, so the pair spans 76%: about 216dp at 284dp.
                    Row(
                        // Decorative; hidden from accessibility.
                        Modifier.clearAndSetSemantics { },
                        horizontalArrangement = Arrangement.spacedBy(-width * 0.08f),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both pets are always drawn happy, whatever the entry's mood.
                        listOf(state.myPet, state.theirPet).forEach { pet ->
                            val look = pet.look(Mood.HAPPY)
                            androidx.compose.foundation.Canvas(Modifier.size(width * 0.42f)) {
                                drawPet(look, 0.0)
                            }
                        }
                    }
                    // The moment's own title shows only when it differs from the entry's title, so
                    // the same words never appear twice on the card.
                    entry.coupleMoment?.title?.takeIf { it != entry.title }?.let {
                        InkText(
                            it,
                            SelmelioType.hand(26f).copy(textAlign = TextAlign.Center),
                        )
                    }
                }
            }
        }
        "adventure" -> AdventureScrapbookArt(entry, width)
        "note" -> Unit // no picture
        else -> {
            // The entry's pet in its mood, over the mood backdrop.
            val pet = listOf(state.myPet, state.theirPet).firstOrNull { it.id == entry.petId }
            // A square tile in the entry's mood backdrop. If neither pet's id matches the entry's
            // petId, only the backdrop shows.
            Box(
                Modifier
                    .width(width)
                    .aspectRatio(1f)
                    .clipToBounds()
                    .background(moodBackdrop(entry.mood))
                    // Decorative; hidden from accessibility.
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.TopStart,
            ) {
                if (pet != null) {
                    val look = pet.look(entry.mood)
                    androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                        // Inset the pet by 12% of the width on every side.
                        val i = 0.12f * size.width
                        // Shrinks the drawing area on every side. On a 300px tile the inset is
                        // 36px, leaving a 228px square for the pet.
                        drawContext.transform.inset(i, i, i, i)
                        try {
                            drawPet(look, 0.0)
                        } finally {
                            // Undoing the inset in finally restores the transform even if drawPet
                            // throws, so nothing drawn later on this canvas is shifted.
                            drawContext.transform.inset(-i, -i, -i, -i)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Requests the photo by key from the media loader, watches its state flow, and decodes the ready
 * bytes into a bitmap sized to the shown width. Until the bitmap exists, a 4:3 placeholder in the
 * mood backdrop shows a spinner, or a photo glyph once loading has failed. A tap hands the raw
 * bytes to onZoom.
 */
@Composable
private fun PhotoPicture(
    photoKey: String,
    mood: Mood,
    media: MediaLoader,
    width: Dp,
    onZoom: (ByteArray) -> Unit,
) {
    val state by media.state(photoKey).collectAsState()
    // Keyed by photoKey, so the request runs once per key and not on every recomposition.
    LaunchedEffect(photoKey) { media.request(photoKey, SealContext.PHOTO) }
    // Only the Ready state carries bytes; every other state leaves them null.
    val bytes = (state as? MediaState.Ready)?.bytes
    // Decode a bitmap sized to the shown width, off the main thread, again
    // only when the bytes change.
    val density = LocalDensity.current
    // Example: a 284dp width at density 2.75 gives 781px. The floor of 1 keeps the target
    // positive.
    val targetPx = (width.value * density.density).toInt().coerceAtLeast(1)
    // Starts as null and reruns whenever bytes change. Null bytes clear the bitmap too.
    val bitmap by produceState<ImageBitmap?>(null, bytes) {
        value = bytes?.let {
            withContext(Dispatchers.Default) { decodeThumb(it, targetPx) }
        }
    }

    // One spoken description for the photo, tappable to open full size. The
    // placeholder below is hidden from accessibility.
    val pictureA11y = stringResource(R.string.chat_a11y_photo)
    val openA11y = stringResource(R.string.scrapbook_a11y_open_photo)
    val ready = bitmap
    // Both are required: the bitmap is what is drawn, and the bytes are what onZoom passes to the
    // full-size viewer.
    if (ready != null && bytes != null) {
        // Fit the photo's own aspect ratio, never cropped; height is capped at
        // 1.35× the width.
        val ratio = ready.width.toFloat() / ready.height.toFloat()
        // Sized from the bitmap's own ratio. An 800×600 bitmap gives a ratio of about 1.33, so at
        // 284dp wide it stands about 213dp tall, under the 383.4dp cap.
        Image(
            bitmap = ready,
            contentDescription = null,
            modifier = Modifier
                .width(width)
                .heightIn(max = width * 1.35f)
                .aspectRatio(ratio)
                .clickable(onClickLabel = openA11y, role = Role.Button) { onZoom(bytes) }
                .semantics { contentDescription = pictureA11y },
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(
            Modifier
                .width(width)
                .aspectRatio(4f / 3f)
                .background(moodBackdrop(mood))
                .clearAndSetSemantics { }, // placeholder state — hidden from a11y
            contentAlignment = Alignment.Center,
        ) {
            // Any state other than Failed shows the spinner, including Ready while the bitmap is
            // still decoding.
            if (state is MediaState.Failed) {
                // Failed: photo glyph; otherwise still loading.
                PhotoGlyph(34.dp)
            } else {
                InkSpinner(24.dp)
            }
        }
    }
}
