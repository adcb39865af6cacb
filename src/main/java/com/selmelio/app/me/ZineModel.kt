/*
 * Builds a ZineWriter that renders a ZineDoc to PDF bytes in memory, either as the fold layout or
 * the reading layout. Both paths hand the same page drawer, built once per writer, to ZinePdf.
 * Each call collects the output in its own new byte stream, so no buffer is shared between
 * renders.
 */
package com.selmelio.app.me

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.selmelio.app.pet.FilmShareSession
import com.selmelio.app.share.CardFiles
import com.selmelio.core.art.PetLook
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.zine.PaperSize
import com.selmelio.core.zine.ZineBook
import com.selmelio.core.zine.ZineDoc
import com.selmelio.core.zine.ZineFonts
import com.selmelio.core.zine.ZinePageModel
import com.selmelio.core.zine.ZinePaper
import com.selmelio.core.zine.ZinePdf
import com.selmelio.core.zine.ZineStrings
import com.selmelio.core.zine.swapCandidates
import com.selmelio.core.zine.swappingPhoto
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A [ZineWriter] backed by [ZinePdf]; the page drawer is built once from the
 * given fonts and strings and shared by both layouts.
 */
internal fun realZineWriter(strings: ZineStrings, fonts: ZineFonts): ZineWriter = object : ZineWriter {
    private val draw: (DrawScope, ZineDoc, ZinePageModel, PaperSize) -> Unit = ZinePdf.pages(fonts, strings)

    private fun render(doc: ZineDoc): ByteArray {
        val out = ByteArrayOutputStream()
        ZinePdf.fold(doc, out, draw)
        return out.toByteArray()
    }

    override fun fold(doc: ZineDoc) = render(doc)
    override fun reading(doc: ZineDoc): ByteArray {
        val out = ByteArrayOutputStream()
        ZinePdf.reading(doc, out, draw)
        return out.toByteArray()
    }
}

/*
 * Keeps the zine screen's state as Compose state and drives it with coroutines on the given scope.
 * start loads the entries on the io dispatcher, lists their years and opens one year, which builds
 * a ZineBook and fetches each photo at most once. doc is rebuilt from the book, looks and photos
 * on every read. An export writes a fold PDF and a reading PDF through files, then either shares
 * them or prints the fold and, once that is counted, the reading copy. The counters loadGen,
 * yearGen and exportGen, together with closed, drop late coroutine results, so dispose must be
 * called when the screen goes away.
 */

/** The zine page's state: loads the entries, builds the year's book, loads its
 *  photos and exports the zine as a fold PDF and a reading PDF. */
class ZineModel(
    internal val loadEntries: () -> List<ScrapbookEntry>,
    private val since: Instant?,
    val looks: Map<String, PetLook>,
    val photo: suspend (String) -> Bitmap?,
    private val region: String?,
    val strings: ZineStrings,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    internal val files: CardFiles,
    internal val writer: ZineWriter,
    /** Hands the written files on to be shared. */
    private val shareFiles: (List<File>) -> Unit,
    private val printer: ZinePrinter,
    private val count: () -> Unit,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val nowYear: Int = LocalDate.now(zone).year,
    internal val demoFail: Boolean = false,
    private val initialPage: Int = 0,
    private val openSwapAtStart: Int? = null,
) {
    /**
     * LOADING until a load returns; FAILED when loadEntries threw; EMPTY when the entries give no
     * years; READY once a year is open.
     */
    enum class Phase { LOADING, FAILED, EMPTY, READY }

    /** Which export is running. */
    enum class Export { SHARE, PRINT }

    var phase by mutableStateOf(Phase.LOADING)
        private set

    var years by mutableStateOf<List<Int>>(emptyList())
        private set
    /**
     * Starts at nowYear before any load and is replaced by open.
     */
    var year by mutableStateOf(nowYear)
        private set
    var book by mutableStateOf<ZineBook?>(null)
        private set
    var photos by mutableStateOf<Map<String, Bitmap?>>(emptyMap())
        private set

    /**
     * Always within 0..7, because goTo and start clamp it.
     */
    var page by mutableStateOf(0)
        private set
    /**
     * An index into book.photos waiting for a replacement, or null; open and swapPhoto clear it.
     */
    var swapSlot by mutableStateOf<Int?>(null)
        private set

    var exporting by mutableStateOf<Export?>(null)
        private set

    /** Set when writing the files failed. */
    var failed by mutableStateOf(false)
        private set

    /** Shown for a moment when the printer did not take the fold. */
    var noPrinter by mutableStateOf(false)
        private set
    /** Shown for a moment once the zine counted as finished. */
    var done by mutableStateOf(false)
        private set

    /** True while an export runs. */
    val busy: Boolean get() = exporting != null

    /** Whether the region prints on US Letter. */
    val letter: Boolean get() = ZinePaper.of(region) == ZinePaper.LETTER

    val paper: ZinePaper get() = ZinePaper.of(region)

    /** True once every photo slot of the book has an answer, bitmap or not. */
    val photosSettled: Boolean
        get() = book?.photos?.all { it.id in photos } ?: false

    /** True when a settled photo slot came back without a bitmap. */
    val offline: Boolean
        get() = photosSettled && book?.photos?.any { photos[it.id] == null } == true

    /** Null until a book is loaded. */
    val doc: ZineDoc?
        get() = book?.let { ZineDoc.make(it, looks, photos.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(), region, strings) }

    /**
     * Recomputed from the current book on each read, and empty before a book exists.
     */
    val swapCandidates: List<ScrapbookEntry> get() = book?.swapCandidates() ?: emptyList()

    /**
     * The files of the last current export, with the fold at 0 and the reading copy at 1; dispose
     * discards from it.
     */
    private var written: List<File> = emptyList()

    /**
     * The sizes of the fold and reading files, using 0 for a missing one, so (0, 0) before any
     * export.
     */
    val writtenBytes: Pair<Long, Long>
        get() = Pair(written.getOrNull(0)?.length() ?: 0L, written.getOrNull(1)?.length() ?: 0L)

    /**
     * Set only by dispose, and never reset.
     */
    private var closed = false

    /** Generation counters: results of a superseded load, year or export are dropped. */
    private var loadGen = 0
    /**
     * Bumped by each open and by dispose; swapPhoto reuses the current value so its loads still
     * count for the year.
     */
    private var yearGen = 0
    /**
     * The entry ids whose photo fetch is running; open clears it along with photos.
     */
    private val inFlight = HashSet<String>()

    /**
     * Bumping loadGen makes any earlier load's result be ignored, so a reload supersedes it.
     */
    fun start() {
        if (closed) return
        phase = Phase.LOADING
        val gen = ++loadGen
        scope.launch {
            // A failed load shows the FAILED phase instead of leaving it at LOADING.
            val loaded = try { withContext(io) { loadEntries() } } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            // The load is dropped if the model was disposed or a newer start ran meanwhile.
            if (closed || gen != loadGen) return@launch
            if (loaded == null) { phase = Phase.FAILED; return@launch }
            // Kept so that open can build other years' books without loading again.
            entries = loaded
            years = ZineBook.years(loaded, zone)
            if (years.isEmpty()) { phase = Phase.EMPTY; return@launch }
            // This year if it has entries, else the first year listed.
            open(if (years.contains(nowYear)) nowYear else years.first())
            // This follows open because open resets page to 0 and swapSlot to null; it runs again
            // on every reload.
            page = initialPage.coerceIn(0, 7)
            openSwapAtStart?.let { openSwap(it) }
        }
    }

    fun reload() = start()

    private var entries: List<ScrapbookEntry> = emptyList()

    private fun open(y: Int) {
        year = y
        swapSlot = null
        page = 0
        photos = emptyMap()
        inFlight.clear()
        val b = ZineBook.make(y, entries, since, zone)
        book = b
        phase = Phase.READY
        loadPhotos(b, ++yearGen)
    }

    fun selectYear(y: Int) {
        // Ignored while exporting and until the book is ready.
        if (busy || closed) return
        // With years [2023, 2024] and year 2024, selectYear(2024) and selectYear(2022) both do
        // nothing.
        if (y != year && y in years && phase == Phase.READY) open(y)
    }

    fun goTo(index: Int) {
        // For example, goTo(9) gives 7 and goTo(-1) gives 0.
        page = index.coerceIn(0, 7)
    }

    fun openSwap(slot: Int) {
        val b = book ?: return
        // An out-of-range slot leaves swapSlot as it was.
        if (slot in b.photos.indices) swapSlot = slot
    }

    fun closeSwap() {
        swapSlot = null
    }

    fun swapPhoto(entry: ScrapbookEntry) {
        val slot = swapSlot ?: return
        // Cleared even when there is no book or the swap changes nothing.
        swapSlot = null
        val b = book ?: return
        val changed = b.swappingPhoto(slot, entry)
        if (changed != b) {
            book = changed
            // Only the new entry's photo is fetched, since loadPhotos skips ids already in photos.
            loadPhotos(changed, yearGen)
        }
    }

    // ── The photos: each entry's photo loads at most once per year ──────────
    private fun loadPhotos(b: ZineBook, gen: Int) {
        for (entry in b.photos) {
            // An entry without a photoKey gets no fetch and no key in photos.
            val key = entry.photoKey ?: continue
            if (entry.id in photos) continue
            // add returns false when the id is already in flight, so a running fetch is not
            // started twice.
            if (!inFlight.add(entry.id)) continue
            scope.launch {
                // Any failure leaves the slot empty (null).
                val bmp = try { withContext(io) { photo(key) } } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
                // Results for an older year or after dispose are dropped without touching
                // inFlight, which open already cleared.
                if (closed || gen != yearGen) return@launch
                // The id leaves inFlight and its result enters photos together, under inFlight's
                // monitor.
                synchronized(inFlight) {
                    inFlight.remove(entry.id)
                    photos = photos + (entry.id to bmp)
                }
            }
        }
    }

    // ── The exports ──────────────────────────────────────────────────────────

    fun share() = export(Export.SHARE)

    fun print() = export(Export.PRINT)

    /**
     * Only hides the failure; a new attempt needs another share or print call.
     */
    fun retry() { failed = false }

    /**
     * The session's callback, given at its construction, calls finished.
     */
    fun chosen() { session.chosen() }

    /**
     * Does nothing unless a doc is READY, no export is running and the model is open.
     */
    private fun export(kind: Export) {
        val d = doc
        if (phase != Phase.READY || d == null || exporting != null || closed) return

        // Set before the launch, so a second tap is ignored.
        exporting = kind
        failed = false; noPrinter = false; done = false
        // Reset per attempt.
        printCounted = false
        val gen = ++exportGen

        scope.launch {
            // Shadows the property so that the catch can discard whatever this attempt wrote.
            var written = emptyList<File>()
            try {
                written = withContext(io) {
                    if (demoFail) throw IOException("the ink smudged")
                    // The fold is listed first and the reading copy second, which is what
                    // written[0] and written[1] below rely on.
                    files.writeSet(listOf(
                        "zine-${d.year}-fold.pdf" to { writer.fold(d) },
                        "zine-${d.year}.pdf" to { writer.reading(d) },
                    ))
                }

                // A superseded export discards what it wrote.
                if (gen != exportGen) { written.firstOrNull()?.let { files.discard(it) }; return@launch }
                this@ZineModel.written = written

                when (kind) {
                    // The session is marked opened before the files are handed to shareFiles.
                    Export.SHARE -> { session.opened(); shareFiles(written) }
                    // The fold prints first; the reading copy follows once the fold counted.
                    Export.PRINT -> {
                        val foldLetter = letter
                        // The callback passes on the reading file and this export's gen once the
                        // printer reports whether the fold counted.
                        val accepted = printer.print(written[0], PrintSpec(
                            "zine-${d.year}-fold.pdf",
                            1,
                            "zine ${d.year}",
                            foldLetter,
                            true,
                        )) { counted ->
                            foldPrinted(counted, written[1], d, gen)
                        }
                        // The printer refused the fold, so the noPrinter note shows for three
                        // seconds.
                        if (!accepted) note { noPrinter = it }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // written is still empty here if writing itself threw.
                written.firstOrNull()?.let { files.discard(it) }
                if (gen == exportGen) failed = true
            } finally {
                // Only the current export clears exporting; after dispose has bumped exportGen it
                // stays set.
                if (gen == exportGen) exporting = null
            }
        }
    }

    /**
     * Ensures that finished and the reading print happen once per export, however often the fold
     * callback fires.
     */
    private var printCounted = false

    /** Prints the reading copy once, after the fold was counted. */
    private fun foldPrinted(counted: Boolean, reading: File, d: ZineDoc, token: Int) {
        if (!counted || printCounted || (token != exportGen && !closed)) return
        printCounted = true
        finished()
        // The result of the reading print and its callback are ignored.
        if (!closed) printer.print(reading, PrintSpec("zine-${d.year}.pdf", 8, "zine ${d.year} reading", letter, false)) { }
    }

    /** Counts the finished zine and shows the done note. */
    private fun finished() {
        // count runs even after dispose; only the note is skipped.
        count()
        if (!closed) note { done = it }
    }

    private var noteJob: Job? = null

    /** Shows one note for three seconds, replacing any earlier one. */
    private fun note(set: (Boolean) -> Unit) {
        noteJob?.cancel()
        // Both flags are cleared first so that only one note is visible at a time.
        noPrinter = false; done = false
        set(true)
        noteJob = scope.launch { delay(3_000); set(false) }
    }

    /** Called by the screen when it closes: late results are dropped and the
     *  written files are handed to `files.discard`. */
    fun dispose() {
        // Bumping all three counters makes every running load, photo fetch and export drop its
        // result.
        closed = true
        loadGen++
        yearGen++
        exportGen++
        noteJob?.cancel()
        written.firstOrNull()?.let { files.discard(it) }
        written = emptyList()
    }

    private var exportGen = 0
    /**
     * Counts a shared zine as finished through the same finished path that a counted print uses.
     */
    private val session = FilmShareSession { finished() }
}
