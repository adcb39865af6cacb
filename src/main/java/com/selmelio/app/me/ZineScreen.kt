/*
 * Builds and hosts the zine screen: a full-screen dialog that turns a year of scrapbook entries
 * into an eight-page fold-out zine. A composable remembers one ZineModel per couple and wires it
 * to the scrapbook, the media loader, a cache directory, the zine fonts and strings, a PDF chooser,
 * the system printer and a counting callback. The model is started when it enters composition and
 * disposed when it leaves or is replaced. The screen reads the model's state: a loading, failed or
 * empty card, or year chips, a page pager with a drawn preview, the swap sheet and the share and
 * print controls, and routes each user action back to a model method.
 */
package com.selmelio.app.me

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.res.ResourcesCompat
import com.selmelio.app.R
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.chat.MediaState
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.share.CardChosenReceiver
import com.selmelio.app.share.CardFiles
import com.selmelio.app.share.ChooserSetLauncher
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.look
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.zine.ZineFonts
import com.selmelio.core.zine.ZinePdf
import com.selmelio.core.zine.ZineSlot
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Ink for the zine screen's text. */
private val ink = Color(0xFF2B1236)

/**
 * One ZineModel per couple. Photos come from the media loader: each key is requested once, awaited
 * until it settles, and decoded off the main thread; a failed photo gives null.
 */
@Composable
internal fun rememberZineModel(
    couple: CoupleState,
    scrapbook: ScrapbookStore,
    media: MediaLoader,
    count: () -> Unit,
): ZineModel {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The model outlives recompositions, so it reads count through this holder.
    val countLatest = rememberUpdatedState(count)
    val model = remember(couple.id) {
        val strings = ResZineStrings(context)
        val fonts = ZineFonts(
            shout = ResourcesCompat.getFont(context, R.font.bagel_fat_one_regular),
            body = ResourcesCompat.getFont(context, R.font.grandstander_bold),
            hand = ResourcesCompat.getFont(context, R.font.gaegu_bold),
        )
        val printer = PlatformPaperPrinter(context)
        val chooser = ChooserSetLauncher(context, "application/pdf")
        ZineModel(
            // A failed walk of the scrapbook shows the failed card.
            loadEntries = { scrapbook.allEntries() ?: error("scrapbook not loaded") },
            since = couple.since,
            looks = listOf(couple.myPet, couple.theirPet).associate { it.id to it.look(it.mood) },
            photo = { key ->
                media.request(key, SealContext.PHOTO)
                val state = media.state(key).first(zinePhotoSettled)
                (state as? MediaState.Ready)?.bytes?.let { bytes ->
                    withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                }
            },
            region = Locale.getDefault().country,
            strings = strings,
            scope = scope,
            io = Dispatchers.IO,
            files = CardFiles(context.cacheDir),
            writer = realZineWriter(strings, fonts),
            shareFiles = { files: List<File> -> chooser.open(files) },
            printer = object : ZinePrinter {
                override fun print(file: File, spec: PrintSpec, onFinished: (ok: Boolean) -> Unit): Boolean =
                    printer.printDocument(file, spec, onFinished)
            },
            count = { countLatest.value() },
        )
    }
    // Keyed on the model, so a new couple disposes the old model before the new one starts.
    DisposableEffect(model) {
        model.start()
        ZineModelDisposer(model)
    }
    return model
}

/** The zine screen for [couple]: shows its state and closes through [onClose]. */
@Composable
fun ZineScreen(
    couple: CoupleState,
    scrapbook: ScrapbookStore,
    media: MediaLoader,
    count: () -> Unit,
    onClose: () -> Unit,
) {
    val model = rememberZineModel(couple, scrapbook, media, count)
    // Remembered so the receiver keeps one lambda until the model changes.
    val onChosen = remember(model) { { model.chosen() } }
    CardChosenReceiver(onChosen)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        ZineContent(model, onClose)
    }
}

@Composable
private fun ZineContent(model: ZineModel, onClose: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Gingham(Modifier.fillMaxSize())
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                InkText(
                    stringResource(R.string.zine_title),
                    SelmelioType.shout(28f).copy(color = ink),
                    Modifier.weight(1f).semantics { heading() },
                )
                Chip(stringResource(R.string.close), Modifier.clickable(onClick = onClose))
            }
            InkText(stringResource(R.string.zine_note), SelmelioType.hand(20f).copy(color = ink, textAlign = TextAlign.Center))
            when (model.phase) {
                ZineModel.Phase.LOADING -> {
                    InkSpinner(size = 28.dp)
                    InkText(stringResource(R.string.zine_loading), SelmelioType.body(15f, FontWeight.Bold).copy(color = ink))
                }
                ZineModel.Phase.FAILED -> {
                    InkText(stringResource(R.string.zine_load_failed), SelmelioType.body(15f, FontWeight.Bold).copy(color = ink, textAlign = TextAlign.Center))
                    PillButton(stringResource(R.string.card_retry), onClick = model::reload)
                }
                ZineModel.Phase.EMPTY ->
                    InkText(stringResource(R.string.zine_empty), SelmelioType.body(15f, FontWeight.Bold).copy(color = ink, textAlign = TextAlign.Center))
                ZineModel.Phase.READY -> ZineReady(model)
            }
        }
        // The swap sheet sits above everything; tapping the scrim closes it.
        if (model.swapSlot != null) SwapSheet(model)
    }
}

@Composable
private fun ZineReady(model: ZineModel) {
    // Year chips, newest first as the model lists them.
    if (model.years.size > 1) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (y in model.years) {
                Chip(
                    stringResource(R.string.zine_year, y),
                    Modifier.clickable { model.selectYear(y) },
                    fill = if (y == model.year) Color(0xFFFFD23F) else Color.White,
                )
            }
        }
    }
    val doc = model.doc ?: return
    val pager = rememberPagerState(initialPage = model.page) { doc.pages.size }
    // The pager drives the model's page; the collector skips the page already shown.
    LaunchedEffect(pager, model) { snapshotFlow { pager.currentPage }.collect(ZinePagerCollector<Int>(model)) }
    // A page change from the model (a clamp or a restore) moves the pager too.
    LaunchedEffect(model.page) { if (pager.currentPage != model.page) pager.scrollToPage(model.page) }
    val context = LocalContext.current
    val draw = remember(model) {
        ZinePdf.pages(
            ZineFonts(
                shout = ResourcesCompat.getFont(context, R.font.bagel_fat_one_regular),
                body = ResourcesCompat.getFont(context, R.font.grandstander_bold),
                hand = ResourcesCompat.getFont(context, R.font.gaegu_bold),
            ),
            model.strings,
        )
    }
    val panel = doc.paper.panelSize
    HorizontalPager(pager, Modifier.widthIn(max = 440.dp).fillMaxWidth()) { index ->
        val page = doc.pages[index]
        val label = stringResource(R.string.zine_page_label, model.strings.pageName(index), index + 1, doc.pages.size)
        Canvas(
            Modifier
                .padding(horizontal = 24.dp)
                .fillMaxWidth()
                .aspectRatio((panel.width / panel.height).toFloat())
                .sticker(Color.White, 12.dp)
                .semantics { contentDescription = label },
        ) {
            // The page is drawn at its panel size in points and scaled to the canvas.
            val f = (size.width / panel.width).toFloat()
            scale(f, f, Offset.Zero) { draw(this, doc, page, panel) }
        }
    }
    InkText(
        stringResource(R.string.zine_page_of, model.page + 1, doc.pages.size),
        SelmelioType.body(13f, FontWeight.Black).copy(color = ink),
    )
    // One swap chip per photo slot on the shown page; the slot is the photo's place in the book.
    val book = model.book
    val slots = doc.pages.getOrNull(model.page)?.slots.orEmpty().filterIsInstance<ZineSlot.Photo>()
    if (book != null && slots.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (slot in slots) {
                val at = book.photos.indexOfFirst { it.id == slot.entryId }
                if (at >= 0) {
                    Chip(stringResource(R.string.zine_swap_photo), Modifier.clickable { model.openSwap(at) })
                }
            }
        }
    }
    if (model.offline) {
        InkText(stringResource(R.string.zine_offline), SelmelioType.body(13f, FontWeight.Bold).copy(color = ink, textAlign = TextAlign.Center))
    }
    ZineControls(model)
}

@Composable
private fun ZineControls(model: ZineModel) {
    when {
        model.busy -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            InkSpinner(size = 18.dp)
            InkText(stringResource(R.string.zine_busy_hint), SelmelioType.body(14f, FontWeight.Bold).copy(color = ink))
        }
        model.failed -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            InkText(stringResource(R.string.paper_smudged), SelmelioType.body(14f, FontWeight.Bold).copy(color = ink, textAlign = TextAlign.Center))
            PillButton(stringResource(R.string.paper_try_again), onClick = model::retry)
        }
        else -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both wait for every photo slot to settle, so the PDF never misses a photo that is
            // still on its way.
            ZineButton(stringResource(R.string.paper_share), model.photosSettled, model::share) { ZineShareGlyph() }
            ZineButton(stringResource(R.string.paper_print), model.photosSettled, model::print) { ZinePrintGlyph() }
        }
    }
    if (model.noPrinter) {
        InkText(stringResource(R.string.paper_no_printer), SelmelioType.body(13f, FontWeight.Bold).copy(color = ink, textAlign = TextAlign.Center))
    }
    if (model.done) {
        Chip(stringResource(R.string.zine_done), fill = Color(0xFFC9F5DF))
    }
}

@Composable
private fun ZineButton(text: String, enabled: Boolean, onClick: () -> Unit, glyph: @Composable () -> Unit) {
    Row(
        Modifier
            .sticker(if (enabled) Color(0xFFFFD23F) else Color.White.copy(alpha = 0.55f), 18.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        glyph()
        InkText(text, SelmelioType.body(15f, FontWeight.Black).copy(color = ink))
    }
}

/** Lists the photos that can take the open slot; picking one swaps it in. */
@Composable
private fun SwapSheet(model: ZineModel) {
    Box(
        Modifier
            .fillMaxSize()
            .background(ink.copy(alpha = 0.35f))
            .clickable(onClick = model::closeSwap),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .pointerInput(Unit, ZineSwapSheetTapHandler)
                .sticker(Color.White, 24.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InkText(stringResource(R.string.zine_pick_photo), SelmelioType.shout(20f).copy(color = ink))
            val candidates = model.swapCandidates
            if (candidates.isEmpty()) {
                InkText(stringResource(R.string.zine_no_photos), SelmelioType.body(14f, FontWeight.Bold).copy(color = ink))
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (entry in candidates) {
                    val bitmap: Bitmap? = model.photos[entry.id]
                    Box(
                        Modifier
                            .size(88.dp)
                            .sticker(Color(0xFFFFFBEA), 12.dp)
                            .clickable { model.swapPhoto(entry) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (bitmap != null) {
                            Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            InkText(stringResource(R.string.zine_swap_hint), SelmelioType.body(11f, FontWeight.Bold).copy(color = ink, textAlign = TextAlign.Center))
                        }
                    }
                }
            }
        }
    }
}

/*
 * Forwards page numbers from a flow into the model's navigation.
 */

/**
 * Collects the pager's pages and moves `model` to a page only when it differs
 * from the model's current one.
 */
private class ZinePagerCollector<T>(
    private val model: ZineModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Emitting the page already shown does nothing, for example 3 while on 3.
        if (value != model.page) model.goTo(value)
    }
}

/*
 * Counts a media state as settled once it is Ready or Failed.
 */

private val zinePhotoSettled: suspend (MediaState) -> Boolean = { state ->
    state is MediaState.Ready || state is MediaState.Failed
}

/* Swallows taps on the swap sheet; a tap does nothing. */
private val ZineSwapSheetTapHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = { /* ignored */ }) }
