package com.selmelio.app.me

import android.graphics.Typeface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selmelio.app.pet.FilmShareSession
import com.selmelio.app.share.CardFiles
import com.selmelio.core.model.PetState
import com.selmelio.core.zine.PaperMood
import com.selmelio.core.zine.PapercraftPdf
import com.selmelio.core.zine.ZinePaper
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The real writer: writes the PDF with the given typeface. */
internal fun realPaperWriter(typeface: Typeface?) = PaperPdfWriter { prepared, names, out ->
    out.outputStream().use { PapercraftPdf.write(prepared.layout, prepared.geometry, names, typeface, it) }
}

/** Whether a print job counts: queued, started or completed. */
internal fun printJobCounts(queued: Boolean, started: Boolean, completed: Boolean): Boolean =
    queued || started || completed

/*
 * Drives a paper-craft screen: it prepares one page per mood off the main thread, caches it, and
 * exports it as a PDF to share or print. Compose state fields hold the selected mood, the prepared
 * page, the running export and short-lived outcome notes. Each export takes a generation token,
 * and dispose bumps the generation so results that arrive after closing are dropped. start must
 * run for the first page to appear, since nothing else prepares it before a mood change or export.
 */

/**
 * The paper screen's whole flow as a plain class.
 *
 * Two exports: Share writes a PDF and hands it to the share sheet; Print
 * writes the same PDF and hands it to the printer.
 *
 * Transient outcomes ([noPrinter], [snipped]) vanish after 3 s; [failed]
 * waits for [retry]. A second export while one runs is dropped, never
 * queued. The mood is captured at the click, so a later mood change cannot
 * alter the page being exported.
 */
internal class PapercraftModel(
  private val pets: List<PetState>,
  val names: List<String?>,
  private val region: String?,
  private val scope: CoroutineScope,
  private val io: CoroutineDispatcher,
  internal val files: CardFiles,
  internal val prepare: (PaperMood) -> PaperPrepared,
  internal val writer: PaperPdfWriter,
  private val shareFile: (File) -> Unit,
  private val printer: PaperPrinter,
  private val count: () -> Unit,
  initial: PaperMood = PaperMood.RADIANT,
  /** When set, every export fails. */
  internal val demoFail: Boolean = false,
) {
  /**
   * Only select changes it, and only while no export runs.
   */
  var mood by mutableStateOf(initial)
    private set

  var exporting by mutableStateOf<Export?>(null)
    private set

  var failed by mutableStateOf(false)
    private set

  var noPrinter by mutableStateOf(false)
    private set

  var snipped by mutableStateOf(false)
    private set

  /** The current mood's page, for the card to show; null while it is being prepared. */
  var prepared by mutableStateOf<PaperPrepared?>(null)
    private set

  /** Each prepared mood, kept: tapping around the moods never repaints. */
  private val cache = HashMap<PaperMood, PaperPrepared>()
  private val session = FilmShareSession { finished() }
  private var noteJob: Job? = null
  /**
   * Bumped by each export and by dispose; a coroutine whose token no longer matches leaves the
   * state alone.
   */
  private var generation = 0
  private var closed = false

  /** Whether the current print job has already been counted. */
  private var printCounted = false

  /** The PDF this model wrote, kept so closing the screen can delete it. */
  private var written: File? = null

  /**
   * True when the region maps to LETTER; passed to the printer with each print.
   */
  val letter: Boolean get() = ZinePaper.of(region) == ZinePaper.LETTER
  val isEmpty: Boolean get() = pets.isEmpty()
  val busy: Boolean get() = exporting != null

  /** Size of the written PDF in bytes, or 0 when there is none. */
  val writtenBytes: Long get() = written?.length() ?: 0L

  fun start() {
    // With no pets there is nothing to show, so prepared stays null.
    if (pets.isEmpty()) return
    show(mood)
  }

  private fun show(target: PaperMood) {
    // A cached mood is shown at once, without starting a coroutine.
    cache[target]?.let { prepared = it; return }
    prepared = null
    scope.launch {
      val pages = try {
        // Prepare the page off the main thread.
        withContext(io) { prepare(target) }
      } catch (cancelled: CancellationException) { throw cancelled }
      catch (_: Exception) {
        // Preparing failed: leave the page unset.
        return@launch
      }
      // After dispose, a late page is neither cached nor shown.
      if (closed) return@launch
      cache[target] = pages
      // The page is cached even if the user moved on, but shown only if its mood is still
      // selected: selecting A and then B before A finishes caches A and leaves prepared null until
      // B arrives.
      if (mood == target) prepared = pages
    }
  }

  fun select(value: PaperMood) {
    // Blocked while busy so the shown mood matches the page being exported.
    if (busy || value == mood) return
    mood = value
    show(value)
  }

  fun share() = export(Export.SHARE)

  fun print() = export(Export.PRINT)

  fun retry() {
    failed = false
  }

  /** Tells the share session that a target was chosen. */
  fun chosen() = session.chosen()

  private fun export(kind: Export) {
    if (pets.isEmpty() || exporting != null || closed) return
    exporting = kind
    failed = false
    noPrinter = false
    snipped = false
    printCounted = false
    // Example: the first export gets token 1; if dispose runs before the write ends, generation
    // becomes 2, the file is discarded at the check below and exporting is not cleared.
    val token = ++generation
    val target = mood
    scope.launch {
      var pdf: File? = null
      try {
        // The cache is read and written only here on the calling thread, never on io.
        val cached = cache[target]
        var fresh: PaperPrepared? = null
        pdf = withContext(io) {
          // All disk work runs on io.
          if (demoFail) throw IOException("the ink smudged")
          // Use the cached page, or prepare it now; it is cached after the write.
          val paper = cached ?: prepare(target).also { fresh = it }
          files.writeDocument("paper-pets.pdf") { out ->
            writer.write(paper, names.map { it.orEmpty() }, out)
          }
        }
        fresh?.let { cache[target] = it }
        if (token != generation) {
          files.discard(pdf)
          pdf = null
          return@launch
        }
        written = pdf
        when (kind) {
          Export.SHARE -> {
            session.opened()
            shareFile(pdf)
          }
          Export.PRINT -> {
            // The callback reports whether the job should count; printed ignores repeats.
            val opened = printer.print(pdf, letter) { counted -> printed(counted) }
            // The printer could not be opened: show the no-printer note.
            if (!opened) note { noPrinter = it }
          }
        }
      } catch (gone: CancellationException) {
        throw gone
      } catch (_: Exception) {
        // A failed export discards its file.
        pdf?.let { files.discard(it) }
        if (token == generation) failed = true
      } finally {
        // A stale coroutine never clears exporting, so only the current export ends the busy
        // state.
        if (token == generation) exporting = null
      }
    }
  }

  internal fun printed(counted: Boolean) {
    // Counts a print job once, however often the printer reports it; export resets the flag for
    // each new job.
    if (!counted || printCounted) return
    printCounted = true
    finished()
  }

  private fun finished() {
    // Reached from the share session callback or a counted print; count runs even after close, but
    // no note is shown then.
    count()
    if (!closed) note { snipped = it }
  }

  /** Arm a transient outcome flag; it clears after three seconds. */
  private fun note(set: (Boolean) -> Unit) {
    // Cancelling the old timer and clearing both flags keeps one note visible at a time: a
    // no-printer note followed by a snip within three seconds shows only the snip, for a full
    // three seconds.
    noteJob?.cancel()
    noPrinter = false
    snipped = false
    set(true)
    noteJob = scope.launch {
      delay(3000L)
      set(false)
    }
  }

  /** Closing the screen drops in-flight results and deletes the written file. */
  fun dispose() {
    // Marking closed stops new exports and late page preparations; bumping generation makes
    // running exports discard their files.
    closed = true
    generation++
    noteJob?.cancel()
    written?.let { files.discard(it) }
    written = null
  }

  enum class Export { SHARE, PRINT }
}
