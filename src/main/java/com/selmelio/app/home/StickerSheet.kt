/*
 * Shows the couple's pet stickers so the user can copy or share one, through a copy-or-share
 * chooser dialog, a sheet with a responsive grid of tiles, and a toast that reports each copy.
 * StickerHost reads a StickerHostState: while its menu flag is set the chooser is shown, and once
 * a mode is set StickerSheetHost builds one StickerSheetModel for that mode and couple, which
 * StickerSheet starts, renders and disposes. Tiles read per-sticker load states from the model and
 * call its tap when activated, and the model's copies counter and toast drive haptics and the
 * toast overlay. The model is given the clipboard and share helpers below, which hand a sticker
 * file out as a FileProvider content URI.
 */
package com.selmelio.app.home

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.FileProvider
import com.selmelio.app.R
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.Sticker
import com.selmelio.core.art.StickerSet
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetPhase
import java.io.File
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Test tag on the chooser dialog's column, so the menu can be found in the semantics tree.
 */
const val STICKER_MENU_TAG = "stickerMenu"
/**
 * Used both as the ClipDescription MIME type and as the share intent's type, so clipboard and
 * share agree on PNG.
 */
private const val STICKER_MIME = "image/png"
/**
 * Test tag on the toast row, set inside key(shown.id) so every toast carries it.
 */
const val STICKER_TOAST_TAG = "stickerToast"

/**
 * Custom semantics key that exposes a tile's current pop-in scale, readable from the semantics
 * tree.
 */
val StickerTileScale = SemanticsPropertyKey<Float>("stickerTileScale")
/**
 * Custom semantics key that exposes the toast's vertical shift in dp, set even while the toast is
 * fading out.
 */
val StickerToastShift = SemanticsPropertyKey<Float>("stickerToastShift")

/**
 * Gap between tiles in a row; it also enters the column count and tile size math in StickerSheet.
 */
private val GAP = 12.dp

/**
 * Uses remember, so the same state object survives recomposition but not recreation of the
 * activity.
 */
@Composable
fun rememberStickerHostState(): StickerHostState = remember { StickerHostState() }

/** Both pets drawn happy, for their current phases. */
fun stickerSetFor(couple: CoupleState): List<Sticker> =
    StickerSet.set(
        couple.myPet.look(Mood.HAPPY),
        couple.myPet.phase,
        couple.theirPet.look(Mood.HAPPY),
        couple.theirPet.phase,
    )

/** Pop-in scale + fade; with animations off the scale stays at 1. */
fun stickerTileLayer(animationsOff: Boolean, progress: Float): Pair<Float, Float> =
    (if (animationsOff) 1f else 0.92f + progress * 0.08f) to progress.coerceIn(0f, 1f)

/** Slide-up 24→0 + fade; with animations off, opacity only. */
fun stickerToastLayer(animationsOff: Boolean, progress: Float): Pair<Float, Float> =
    (if (animationsOff) 0f else (1f - progress) * -24f) to progress.coerceIn(0f, 1f)

/**
 * Per-sticker test tag; for example the id "mine-egg" gives "stickerTile_mine-egg".
 */
fun stickerTileTag(id: String): String = "stickerTile_$id"

/**
 * The authority is the package name plus ".stickers"; FileProvider.getUriForFile throws
 * IllegalArgumentException if the file lies outside the paths configured for that provider.
 */
fun stickerUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.stickers", file)

fun putStickerOnClipboard(context: Context, file: File) {
    val uri = stickerUri(context, file)
    // The description advertises only image/png, and the single item holds the content URI rather
    // than the bytes.
    val data = ClipData(ClipDescription("sticker", arrayOf(STICKER_MIME)), ClipData.Item(uri))
    // Replaces whatever the system clipboard held before.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(data)
}

fun openStickerShare(context: Context, file: File) {
    val uri = stickerUri(context, file)
    // Sends the sticker as a stream extra with a read grant, so the receiving app can open the
    // content URI.
    val intent = Intent(Intent.ACTION_SEND)
        .setType(STICKER_MIME)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read-grant flag covers URIs in the intent's ClipData, so putting the stream URI there
    // lets the grant reach it.
    intent.clipData = ClipData.newRawUri("", uri)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity; the
    // chooser is passed no title.
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Entry point that shows the chooser or the sheet from a StickerHostState and closes the sheet
 * when the couple changes or the host leaves composition.
 */
@Composable
fun StickerHost(
    couple: CoupleState,
    state: StickerHostState,
    onCopied: () -> Unit,
    hooks: StickerHooks = StickerHooks(),
) {
    // The first run is the initial composition; later couple changes close the sheet.
    val first = remember { booleanArrayOf(true) }
    // Keyed on couple.id, so it runs on first composition and again on every couple switch; the
    // one-element array is a flag that changes without causing recomposition.
    LaunchedEffect(couple.id) {
        if (first[0]) first[0] = false else state.close()
    }
    // Closing on dispose means the sheet does not reopen if the host is composed again later.
    DisposableEffect(Unit) { onDispose { state.close() } }

    if (state.menu) {
        // Picking an option hands the mode to state.open; dismissing only clears the menu flag and
        // leaves the mode untouched.
        StickerMenu(state::open) { state.menu = false }
    }
    // With no mode, nothing below is composed and any earlier sheet leaves composition.
    val mode = state.mode ?: return
    // A new mode or couple id throws away the keyed subtree, so StickerSheetHost remembers a fresh
    // model instead of reusing one built for the old couple or mode.
    key(mode, couple.id) {
        StickerSheetHost(couple, mode, onCopied, hooks, state::close)
    }
}

/**
 * Builds the StickerSheetModel once per key from StickerHost and wires it to the clipboard, the
 * share chooser and the copy callback.
 */
@Composable
private fun StickerSheetHost(
    couple: CoupleState,
    mode: StickerMode,
    onCopied: () -> Unit,
    hooks: StickerHooks,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model is remembered once, so it calls this updated holder to reach the newest onCopied
    // rather than the one from the first composition.
    val currentOnCopied by rememberUpdatedState(onCopied)
    // hooks.stickers, when given, replaces the set drawn from the couple's pets.
    val model = remember {
        StickerSheetModel(
            hooks.stickers ?: stickerSetFor(couple),
            mode,
            { s ->
                when {
                    // A sticker's pet name comes from its id prefix: "mine-" uses my pet's design
                    // name and "theirs-" uses the partner's.
                    s.id.startsWith("mine-") -> couple.myPet.design.name
                    s.id.startsWith("theirs-") -> couple.theirPet.design.name
                    else -> ""
                }
            },
            hooks.files(context),
            scope,
            { putStickerOnClipboard(context, it) },
            { openStickerShare(context, it) },
            { currentOnCopied() },
            hooks.draw,
            toastMillis = hooks.toastMillis,
        )
    }
    // onClose is state::close from StickerHost, so closing the sheet goes through the host state.
    StickerSheet(couple, model, onClose)
}

/** Two-option chooser dialog: copy or share. */
@Composable
fun StickerMenu(onPick: (StickerMode) -> Unit, onClose: () -> Unit) {
    // When animations are off the dialog still fades in over 200 ms, but stickerTileLayer keeps
    // its scale at 1.
    val animationsOff = rememberAnimationsOff()
    val menuAppear = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // The spring with damping 0.7 can carry the value slightly past 1; stickerTileLayer then
        // scales a little above 1 but clamps alpha to 1.
        if (animationsOff) menuAppear.animateTo(1f, tween(200))
        else menuAppear.animateTo(1f, spring(dampingRatio = 0.7f))
    }
    val firstFocus = remember { FocusRequester() }
    // runCatching swallows any exception from requestFocus, such as when the requester is not yet
    // attached to the dialog's content.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }
    // The title is read outside the Dialog lambda and reused as the pane title, so screen readers
    // announce the dialog by name.
    val title = stringResource(R.string.sticker_title)
    Dialog(onDismissRequest = onClose) {
        // Worked values: progress 0 gives scale 0.92 and alpha 0, 0.5 gives 0.96 and 0.5, and 1
        // gives 1 and 1.
        val (appearScale, appearAlpha) = stickerTileLayer(animationsOff, menuAppear.value)
        Column(
            Modifier
                .fillMaxWidth()
                .widthIn(max = 280.dp)
                .testTag(STICKER_MENU_TAG)
                .graphicsLayer {
                    scaleX = appearScale; scaleY = appearScale; alpha = appearAlpha
                }
                .sticker(Color.White, 24.dp, 4.dp)
                .semantics { paneTitle = title }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The copy button holds the focus requester, so copy is the option focused when the
            // dialog opens.
            SoftButton(
                stringResource(R.string.sticker_copy),
                Color(0xFFFFD9E6),
                { onPick(StickerMode.COPY) },
                Modifier
                    .fillMaxWidth()
                    .focusRequester(firstFocus),
                TextAlign.Center,
            )
            // Share button; picking it passes StickerMode.SHARE to the same onPick callback.
            SoftButton(
                stringResource(R.string.sticker_share),
                Color(0xFFDFF0FF),
                { onPick(StickerMode.SHARE) },
                Modifier.fillMaxWidth(),
                TextAlign.Center,
            )
        }
    }
}

/** PNG → composable image, decoded off the main thread. A new key restarts
 *  `produceState`, so a stale decode is dropped. */
@Composable
private fun rememberPngBitmap(png: ByteArray?, sample: Int): ImageBitmap? =
    produceState<ImageBitmap?>(null, png, sample) {
        // A null PNG gives no bitmap and starts no decode.
        value = if (png == null) null
        else withContext(Dispatchers.Default) {
            // decodeByteArray returns null for bytes it cannot decode, which leaves the value
            // null; an inSampleSize of 2 halves each dimension, so a 400×400 PNG becomes 200×200.
            BitmapFactory.decodeByteArray(
                png, 0, png.size,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )?.asImageBitmap()
        }
    }.value

/** Sticker grid in sections (mine, theirs, together) with a toast on top. */
@Composable
fun StickerSheet(couple: CoupleState, model: StickerSheetModel, onClose: () -> Unit) {
    // The view is captured for haptic feedback and the resources for building tile labels.
    val view = LocalView.current
    val ctx = LocalContext.current
    val res = ctx.resources

    // The model is started once per model instance and disposed when the sheet leaves composition,
    // so a new key in StickerHost gives each model its own start/dispose pair.
    LaunchedEffect(model) { model.start() }
    DisposableEffect(model) { onDispose { model.close() } }

    // Haptic confirmation after each successful copy.
    LaunchedEffect(model.copies) {
        // Keyed on the copies count, so each increment fires once; the > 0 check skips the initial
        // zero, and CONFIRM needs API 30 (R) or later.
        if (model.copies > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        }
    }

    val myName = couple.myPet.design.name
    val theirName = couple.theirPet.design.name
    // At a font scale of 1.5 or more the tiles get a larger minimum width and the toast hides its
    // art.
    val large = LocalDensity.current.fontScale >= 1.5f

    // Tile states live in model.tiles keyed by sticker id, separate from this ordered list.
    val panel = model.stickers
    // True once at least one tile is no longer loading.
    val anyResolved = panel.any { model.tiles[it.id] !is StickerTile.Loading }

    // The sheet's title is the same string as the chooser's pane title, and its close action is
    // onClose.
    PaperSheet(
        stringResource(R.string.sticker_title),
        onClose,
        null,
        {},
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The 32dp taken off matches the gallery's 16dp start and end padding.
            val available = maxWidth - 32.dp
            val minTile = if (large) 150.dp else 100.dp
            // Columns = floor((available + GAP) / (minTile + GAP)), at least 1; for example 360dp
            // available with 100dp tiles gives floor(372 / 112) = 3, and with 150dp tiles
            // floor(372 / 162) = 2.
            val maxColumns = maxOf(1, floor((available + GAP) / (minTile + GAP)).toInt())
            // Shares the width left after the gaps; for the examples above, (360 − 24) / 3 = 112dp
            // and (360 − 12) / 2 = 174dp.
            val tileSize = (available - GAP * (maxColumns - 1)) / maxColumns
            // Decode at half resolution when the drawn tile is small.
            val sample = if (with(LocalDensity.current) { (tileSize - 16.dp).toPx() } <= 204f) 2 else 1

            // The whole gallery scrolls as one column; the toast is drawn outside it, so it stays
            // fixed above the scrolling content.
            val galleryPad = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp)

            // Items are spaced 14dp apart vertically, while rows within a section use GAP
            // horizontally.
            Column(galleryPad, verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The hint wording follows the model's mode, so copy and share sheets explain
                // different outcomes.
                InkText(
                    stringResource(if (model.mode == StickerMode.COPY) R.string.sticker_hint_copy else R.string.sticker_hint_share),
                    SelmelioType.hand(20f),
                )

                // An empty list shows a centred message at least 200dp tall in place of the grid.
                if (panel.isEmpty()) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 200.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        InkText(
                            stringResource(R.string.sticker_empty),
                            SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
                        )
                    }
                } else if (!anyResolved) {
                    // Every tile still loading.
                    InkSpinner(size = 22.dp, modifier = Modifier.clearAndSetSemantics { })
                }

                // Sections in display order, each a title paired with an id prefix; the third one
                // gathers the "duo-" stickers under a fixed string.
                val sections = listOf(
                    myName to "mine-",
                    theirName to "theirs-",
                    stringResource(R.string.sticker_together) to "duo-",
                )
                // A sticker lands in a section only if its id starts with one of these three
                // prefixes.
                sections.forEach { (title, prefix) ->
                    val sectionItems = panel.filter { it.id.startsWith(prefix) }
                    // Sections with no matching stickers get no heading.
                    if (sectionItems.isEmpty()) return@forEach

                    // Marked as a heading so screen readers can jump between sections.
                    InkText(
                        title,
                        SelmelioType.hand(20f),
                        Modifier
                            .padding(top = 6.dp)
                            .semantics { heading() },
                    )
                    // chunked splits a section into rows of maxColumns; for example 7 stickers in
                    // 3 columns give rows of 3, 3 and 1.
                    sectionItems.chunked(maxColumns).forEach { rowItems ->
                        Row(horizontalArrangement = Arrangement.spacedBy(GAP)) {
                            // Every tile gets the same size and sample, so the decode resolution
                            // fits the size the tiles are drawn at.
                            rowItems.forEach { sticker ->
                                StickerTileView(
                                    model = model,
                                    sticker = sticker,
                                    label = stickerLabel(res, sticker, myName, theirName),
                                    size = tileSize,
                                    sample = sample,
                                    modifier = Modifier.size(tileSize),
                                )
                            }
                            // Pad a short last row so tiles keep their columns.
                            repeat(maxColumns - rowItems.size) { Spacer(Modifier.size(tileSize)) }
                        }
                    }
                }
            }

            // Composed after the gallery inside the same box, so the toast draws over the top of
            // the tiles.
            StickerToastView(
                couple = couple,
                model = model,
                large = large,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp)
                    .fillMaxWidth(),
            )
        }
    }
}

/** One tile: press offset, pop-in once ready, retry glyph or dashed ring otherwise. */
@Composable
private fun StickerTileView(
    model: StickerSheetModel,
    sticker: Sticker,
    label: String,
    size: Dp,
    sample: Int,
    modifier: Modifier,
) {
    // Animations-off setting; it switches off the press offset, keeps the pop-in scale at 1, and
    // dims pressed tiles.
    val reduceMotion = rememberAnimationsOff()

    // A sticker with no entry in the map is treated as still loading.
    val tile = model.tiles[sticker.id] ?: StickerTile.Loading
    val failed = tile is StickerTile.Failed
    val loading = tile is StickerTile.Loading
    val motionInteraction = remember { MutableInteractionSource() }
    val pressed by motionInteraction.collectIsPressedAsState()
    // A press moves the tile 3dp right and down over 180 ms; with animations off the target stays
    // 0dp and the tween has zero length.
    val press by animateDpAsState(
        if (pressed && !reduceMotion) 3.dp else 0.dp,
        if (reduceMotion) tween(0) else tween(180, easing = FastOutSlowInEasing),
        label = "press",
    )

    // Pops in each time the tile becomes ready.
    val pop = remember { Animatable(if (tile is StickerTile.Ready) 0f else 1f) }
    val isReady = tile is StickerTile.Ready
    // Keyed on readiness only, so a tile that goes from Failed to Loading to Ready pops again,
    // while a change between Loading and Failed does nothing.
    LaunchedEffect(isReady) {
        if (!isReady) return@LaunchedEffect
        // Snapping to 0 first makes each pop start hidden, even if an earlier one stopped partway.
        pop.snapTo(0f)
        if (!reduceMotion) {
            // Spring with damping 0.7; it can overshoot 1, which makes the image briefly slightly
            // larger.
            pop.animateTo(1f, spring(dampingRatio = 0.7f))
        } else {
            // With animations off only the 200 ms fade is visible, since stickerTileLayer holds
            // scale at 1.
            pop.animateTo(1f, tween(200))
        }
    }
    // Scale and alpha for the image, and the scale exposed through StickerTileScale.
    val (popScale, popAlpha) = stickerTileLayer(reduceMotion, pop.value)

    // The state text tells what activation will do: retry for a failed tile, otherwise copy or
    // open share depending on the mode.
    val stateLabel = stringResource(
        when {
            failed -> R.string.sticker_a11y_retry
            model.mode == StickerMode.COPY -> R.string.sticker_a11y_copies
            else -> R.string.sticker_a11y_opens_share
        },
    )
    val loadingLabel = stringResource(R.string.sticker_a11y_loading)
    // A failed tile's description wraps the sticker label in the failure string, so the label is
    // still read.
    val description = if (failed) stringResource(R.string.sticker_a11y_failed, label) else label
    // Children add no semantics of their own; this node holds all of it.
    val tileModifier = modifier
        .testTag(stickerTileTag(sticker.id))
        .offset(press, press)
        // With animations off a press dims the tile instead of moving it.
        .graphicsLayer { alpha = if (pressed && reduceMotion) 0.7f else 1f }
        .clearAndSetSemantics {
            // clearAndSetSemantics drops the image's and glyph's own semantics, so this
            // description is the only one read.
            contentDescription = description
            role = Role.Button
            // While loading, the state reads as loading rather than announcing the action.
            stateDescription = if (loading) loadingLabel else stateLabel
            this[StickerTileScale] = popScale
            // A loading tile is reported disabled and gets no click action; otherwise the
            // accessibility click calls model.tap, the same as a touch.
            if (loading) disabled() else onClick { model.tap(sticker); true }
        }
        .sticker(Color(if (failed) 0xFFFFE3EE else 0xFFFFD9E6), 22.dp, 3.dp - press)
        .clickable(
            interactionSource = motionInteraction,
            indication = null,
            enabled = !loading,
            role = Role.Button,
        ) { model.tap(sticker) }

    // Content follows the tile state: the decoded image, the retry glyph, or the dashed loading
    // ring.
    Box(modifier = tileModifier, contentAlignment = Alignment.Center) {
        when (tile) {
            is StickerTile.Ready -> {
                // Decoding is keyed on the PNG bytes and sample, so a changed size class triggers
                // a new decode at the new resolution.
                val bitmap = rememberPngBitmap(tile.png, sample)
                if (bitmap != null) {
                    // The 8dp padding on each side is the 16dp subtracted in StickerSheet's sample
                    // check, so that check measures the drawn image.
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp)
                            .graphicsLayer {
                                // Scale and fade apply to the image only, not to the tile's
                                // background.
                                scaleX = popScale
                                scaleY = popScale
                                alpha = popAlpha
                            },
                    )
                } // still decoding → the tile stays empty this frame
            }
            is StickerTile.Failed -> RetryGlyph()
            is StickerTile.Loading -> {
                // Dashed ring while loading.
                Canvas(Modifier.fillMaxSize().padding(18.dp)) {
                    // Stroke and dash are set in dp and converted here, so the ring looks the same
                    // at every screen density.
                    val stroke = 3.dp.toPx()
                    val dash = 6.dp.toPx()
                    // Radius (minDimension − stroke) / 2 keeps the whole stroke inside the canvas;
                    // dashes are 6dp on and 6dp off.
                    drawCircle(
                        Color(0xFFD9CDD3),
                        radius = (this.size.minDimension - stroke) / 2f,
                        style = Stroke(
                            width = stroke,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
                        ),
                    )
                }
            }
        }
    }
}

/** Failed tile: clockwise retry arc with an arrowhead. */
@Composable
private fun RetryGlyph() {
    // Fixed at 24dp, with an 8dp radius and a 3dp stroke, centred in the tile by the parent box.
    Canvas(Modifier.size(24.dp)) {
        val ink = Color(0xFF2B1236)
        val stroke = 3.dp.toPx()
        val r = 8.dp.toPx()
        val c = Offset(size.width / 2f, size.height / 2f)
        // Angles go clockwise from 3 o'clock because y points down, so the arc runs from −60° to
        // 230° and leaves a 70° gap.
        drawArc(
            ink,
            startAngle = -60f,
            sweepAngle = 290f,
            useCenter = false,
            topLeft = Offset(c.x - r, c.y - r),
            size = Size(r * 2f, r * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Arrowhead at the arc's end, pointing along the clockwise tangent.
        val end = Math.toRadians(230.0) // start -60° + sweep 290°
        // Point on the circle at the arc's end angle, where both barbs start.
        val tip = Offset(
            x = c.x + r * cos(end).toFloat(),
            y = c.y + r * sin(end).toFloat(),
        )
        // Derivative of (cos θ, sin θ), which is the clockwise direction of travel in y-down
        // coordinates.
        val tangent = Offset(x = -sin(end).toFloat(), y = cos(end).toFloat())
        val head = 6.dp.toPx()
        for (angle in listOf(0.7, -0.7)) { // two barbs
            // Rotates the backward tangent (−tangent) by ±0.7 rad (about 40°), so the two barbs
            // open back from the tip on either side of the arc.
            val bx = (-tangent.x * cos(angle) + tangent.y * sin(angle)).toFloat()
            val by = (-tangent.x * sin(angle) - tangent.y * cos(angle)).toFloat()
            // Each barb is 6dp long, measured from the tip.
            val barbEnd = Offset(tip.x + bx * head, tip.y + by * head)
            drawLine(ink, tip, barbEnd, strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}

/** Copy result toast: small pet art and "Copied" or the failure text,
 *  announced assertively while it is live. */
@Composable
private fun StickerToastView(
    couple: CoupleState,
    model: StickerSheetModel,
    large: Boolean,
    modifier: Modifier,
) {
    // When animations are off the toast only fades; stickerToastLayer returns zero shift.
    val reduceMotion = rememberAnimationsOff()
    // The model's current toast, or null once the model has cleared it.
    val live = model.toast

    // Keeps the last shown toast so it can animate out after the model clears it.
    val displayedToast = remember { mutableStateOf(live) }
    if (live != null) {
        val currentDisplayed = displayedToast.value
        // Replaced only when a toast with a different id arrives, so recompositions that keep the
        // same toast do not reset it.
        if (currentDisplayed == null || currentDisplayed.id != live.id) {
            displayedToast.value = live
        }
    }
    val appear = remember { Animatable(0f) }
    // Keyed on the toast id, so a new toast restarts the animation while a null id plays the exit.
    LaunchedEffect(live?.id) {
        // Dismissal always uses a 200 ms tween, whatever the motion setting.
        if (live == null) {
            // Dismiss.
            appear.animateTo(0f, tween(200))
        } else {
            // Each new toast enters from the start.
            appear.snapTo(0f)
            if (reduceMotion) {
                // With animations off the entry is a plain 200 ms fade.
                appear.animateTo(1f, tween(200))
            } else {
                // Spring with damping 0.7; it can overshoot 1, which briefly pushes the shift
                // slightly below zero while alpha stays clamped at 1.
                appear.animateTo(1f, spring(dampingRatio = 0.7f))
            }
        }
    }
    // Nothing has ever been shown, so nothing is composed.
    val shown = displayedToast.value ?: return

    // Leave once the exit animation has finished.
    if (live == null && appear.value <= 0f) return

    // Worked values: progress 0 gives −24dp and alpha 0, 0.5 gives −12dp and 0.5, and 1 gives 0dp
    // and 1, so the toast moves down into place from 24dp above.
    val (liftDp, alphaTarget) = stickerToastLayer(reduceMotion, appear.value)

    // The text comes from the shown toast, so a fading toast keeps its own message after the model
    // clears it.
    val message =
        stringResource(if (shown.isError) R.string.sticker_oops else R.string.sticker_copied)
    // Captured here so the semantics block knows whether the toast is still live.
    val announce = live != null
    // Keyed on the toast id, so each toast gets its own node and a new one is announced again.
    key(shown.id) {
        val toastModifier = modifier
            .testTag(STICKER_TOAST_TAG)
            .graphicsLayer {
                // The shift is converted from dp to pixels here, within the layer's density scope.
                translationY = liftDp.dp.toPx()
                alpha = alphaTarget
            }
            .clearAndSetSemantics {
                // Announce only while the toast is live, not while it fades out.
                if (announce) {
                    contentDescription = message
                    // Assertive live region, so the copy result interrupts other speech.
                    liveRegion = LiveRegionMode.Assertive
                }
                // Set outside the announce check, so the shift stays readable while the toast
                // fades out.
                this[StickerToastShift] = liftDp
            }
            .sticker(Color(if (shown.isError) 0xFFFFE3EE else 0xFFC9F5DF), 24.dp, 4.dp)
            .padding(start = 8.dp, top = 6.dp, end = 16.dp, bottom = 6.dp)
        // The message takes the remaining width through weight(1f), and the art sits before it.
        Row(
            modifier = toastModifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No art at large text sizes.
            if (!large) ToastArt(couple, model, shown.isError)
            InkText(
                message,
                SelmelioType.body(17f, FontWeight.Black),
                Modifier.weight(1f),
            )
        }
    }
}

/** Toast art: the egg sticker before hatching, otherwise the pet drawn on a Canvas. */
@Composable
private fun ToastArt(couple: CoupleState, model: StickerSheetModel, isError: Boolean) {
    // The art always shows my pet, never the partner's.
    val pet = couple.myPet
    if (pet.phase != PetPhase.HATCHED) {
        // Reuses the egg tile's already loaded PNG; until that tile is Ready the 48dp box stays
        // empty.
        val ready = model.tiles["mine-egg"] as? StickerTile.Ready
        // Sample 2 halves the decode, since the art is drawn at only 48dp.
        val bitmap = rememberPngBitmap(ready?.png, sample = 2)
        Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize(),
                )
            }
        }
    } else {
        // The pet is drawn fresh from its design hue and ears, with a MEH mood for an error toast
        // and HAPPY otherwise.
        val look = PetLook(
            pet.design.hue,
            pet.design.ears,
            if (isError) Mood.MEH else Mood.HAPPY,
        )
        // Drawn directly on a 48dp canvas, so no sticker tile has to be loaded.
        Canvas(
            Modifier.size(48.dp),
        ) { drawPet(look, t = 0.6, calm = true) }
    }
}

/** Custom accessibility actions that open the sheet in copy or share mode. */
@Composable
fun stickerCustomActions(actions: StickerPetActions): List<CustomAccessibilityAction> {
    // The labels are the same strings as the chooser's buttons, so the actions read like the menu
    // options.
    val labelCopy = stringResource(R.string.sticker_copy)
    val labelShare = stringResource(R.string.sticker_share)
    // Each action opens the sheet in its mode through actions.onOpen and returns true, which
    // reports the action as handled.
    return listOf(
        CustomAccessibilityAction(labelCopy) { actions.onOpen(StickerMode.COPY); true },
        CustomAccessibilityAction(labelShare) { actions.onOpen(StickerMode.SHARE); true },
    )
}
