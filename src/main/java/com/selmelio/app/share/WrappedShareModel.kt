/*
 * Turns the recap facts into image files for sharing or saving, then passes them to the launcher.
 * Both share and saveAll go through run, which refuses to start while a run is active or the model
 * is closed, then resets the matching failure flag and starts one coroutine. That coroutine writes
 * the files on io. It opens them only if, once rendering ends, the model is open, no newer
 * generation exists and the files' epoch is unchanged. Otherwise the written files are discarded
 * in finally.
 */
package com.selmelio.app.share

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.selmelio.app.pet.FilmShareSession
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.WrappedCards
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.WrappedFacts

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders the wrapped cards into files on `io` and hands them to the [CardSetLauncher], either a
 * single story card ([share]) or the whole set ([saveAll]).
 *
 * Each run is stamped with a generation: only the most recent run may clear [printing] or report a
 * failure, and after [dispose] no running render opens its cards. Files that are not handed to the
 * launcher are discarded.
 */
class WrappedShareModel(
    private val facts: () -> WrappedFacts?,
    private val fonts: () -> HatchFilmFonts,
    val files: CardFiles,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val launcher: CardSetLauncher,
    private val count: () -> Unit,
    private val draw: ((RecapCard, ShareCard.Size) -> ByteArray)? = null,
) {
    /**
     * True from run's start until its own run's finally; while true, run returns at once, so share
     * and saveAll never overlap.
     */
    var printing by mutableStateOf(false)
        private set

    var saveFailed by mutableStateOf(false)
        private set

    var shareFailed by mutableStateOf(false)
        private set

    /** Shelf epoch at creation; a finished render is only opened while the files still carry it. */
    private val epoch = files.epoch

    /** Re-minted on every run. */
    private var session = FilmShareSession(count)

    /** Set by [dispose]: no new run starts and no running render opens its cards. */
    private var closed = false

    /** Stamped by [dispose] and by every launch: only the most recent launch may clear [printing]. */
    private var generation = 0

    private var job: Job? = null

    fun chosen() {
        session.chosen()
    }

    /**
     * A null card still yields exactly one file, built by WrappedShare.quiet rather than single; a
     * supplied draw replaces WrappedCards.png.
     */
    fun share(card: RecapCard?) = run(single = true) { facts ->
        val render: (RecapCard, ShareCard.Size) -> ByteArray =
            draw ?: { c, size -> WrappedCards.png(c, size, facts, fonts()) }
        if (card == null) {
            listOf(WrappedShare.quiet(ShareCard.Size.STORY, facts, fonts(), files, epoch))
        } else {
            listOf(WrappedShare.single(card, ShareCard.Size.STORY, facts, fonts(), files, epoch, render))
        }
    }

    fun saveAll() = run(single = false) { facts ->
        val render: (RecapCard, ShareCard.Size) -> ByteArray =
            draw ?: { c, size -> WrappedCards.png(c, size, facts, fonts()) }
        // The set gets the same draw-or-png renderer as share, so a test draw covers every card.
        WrappedSaveAll.files(facts, fonts(), files, epoch) { c, size -> render(c, size) }
    }

    private fun run(single: Boolean, render: (WrappedFacts) -> List<File>) {
        // A null facts result ends the call before any state changes, so printing stays false and
        // no flag is reset.
        if (closed || printing) return
        val facts = facts() ?: return
        printing = true
        if (single) shareFailed = false else saveFailed = false
        // With generation at 0, this run takes mine = 1; if dispose then raises generation to 2,
        // the run's checks fail and it neither opens, clears printing nor reports.
        val mine = ++generation
        val fresh = FilmShareSession(count)
        session = fresh
        job = scope.launch {
            var opened = false
            var written: List<File> = emptyList()
            try {
                // NonCancellable holds the blocking render open past dispose's cancel.
                withContext(NonCancellable + io) { written = render(facts) }
                // Only a run that still owns an open model on the same shelf epoch hands its cards on.
                if (closed || mine != generation || files.epoch != epoch) return@launch
                fresh.opened()
                launcher.open(written)
                // Set only after open returns, so files are discarded if open throws.
                opened = true
            } catch (t: CancellationException) {
                // Rethrown so a cancel skips the failure flags and still reaches finally.
                throw t
            } catch (e: CardsRevoked) {
                // The cards were revoked under the render: no failure is shown.
            } catch (t: Exception) {
                // Only the run that still owns the model reports its failure.
                if (mine == generation) if (single) shareFailed = true else saveFailed = true
            } finally {
                if (mine == generation) printing = false
                val left = written
                // Files never handed to the launcher are discarded off the main thread, even after a cancel.
                if (!opened) {
                    withContext(NonCancellable + io) {
                        // Each discard runs in its own runCatching, so one failing file does not
                        // stop the rest from being removed.
                        left.forEach { file -> runCatching { files.discard(file) } }
                    }
                }
            }
        }
    }

    /** Closes the model: no later run starts, no running render opens its cards, and the running job is cancelled. */
    fun dispose() {
        closed = true
        // Leaves every running launch's mine stale, so none of them touches printing or the
        // failure flags again.
        generation++
        job?.cancel()
    }
}
