/*
 * Holds a sticker sheet's per-tile drawing state and turns a tap on a tile into a copy or share of
 * its image. start runs one background pass that draws every tile, and all draws take the same
 * mutex, so only one runs at a time. tap sends a failed tile back to drawing, or passes a ready
 * tile's bytes to act. act writes the file on the background dispatcher, then calls the clipboard
 * or share callback, with busy set for the whole run. show keeps a single toast and clears it with
 * a timer, and close stops that timer and sweeps the files.
 */
package com.selmelio.app.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selmelio.core.art.Sticker
import com.selmelio.core.art.StickerRenderer
import com.selmelio.core.art.StickerSet

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Drives the sticker sheet: drawing its tiles, copying or sharing whichever one is chosen, and
 * keeping the count of copies.
 *
 * Drawing, the clipboard and the share sheet all arrive as plain functions.
 */
class StickerSheetModel(
    val stickers: List<Sticker>,
    val mode: StickerMode,
    private val petName: (Sticker) -> String,
    private val files: StickerFiles,
    private val scope: CoroutineScope,
    private val putClip: (File) -> Unit,
    private val openShare: (File) -> Unit,
    private val countCopied: () -> Unit,
    private val draw: (Sticker) -> ByteArray = StickerRenderer::png,
    private val io: CoroutineDispatcher = Dispatchers.Default,
    private val toastMillis: Long = 2_000L,
) {
    /**
     * Each sticker id starts as Loading, so tap ignores tiles until they are drawn. Stickers that
     * share an id share one tile, and an id not in the list reads as null.
     */
    val tiles: SnapshotStateMap<String, StickerTile> = mutableStateMapOf<String, StickerTile>().also { m ->
        stickers.forEach { m[it.id] = StickerTile.Loading }
    }

    /** The last said thing. Cleared on its own after [toastMillis]. */
    var toast: StickerToast? by mutableStateOf(null)
        private set

    /** Set while a copy or share is being prepared, so two taps cannot overlap. */
    var busy: Boolean by mutableStateOf(false)
        private set

    /** Stickers put on the clipboard during this sheet's lifetime. */
    var copies: Int by mutableIntStateOf(0)
        private set

    // Draws run one at a time.
    private val drawing = Mutex()
    private var toastIds = 0L
    private var toastJob: Job? = null

    /** Draws everything once, one at a time, in the background. */
    fun start() {
        // Runs as one coroutine, so tiles are drawn in list order rather than all at once.
        scope.launch(io) {
            stickers.forEach { sticker -> drawOne(sticker, onlyLoading = true) }
        }
    }

    /**
     * Draws one sticker under [drawing]. A failure becomes [StickerTile.Failed]; cancellation is
     * passed on to the caller.
     *
     * With [onlyLoading], a tile that is no longer [StickerTile.Loading] is left as it is.
     */
    private suspend fun drawOne(sticker: Sticker, onlyLoading: Boolean) {
        drawing.withLock {
            // The check sits inside the lock, so a tile another draw has already finished is not
            // drawn twice. Calling start a second time therefore skips every tile that is already
            // Ready.
            if (onlyLoading && tiles[sticker.id] !is StickerTile.Loading) return@withLock
            tiles[sticker.id] = try {
                StickerTile.Ready(draw(sticker))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopping the scope ends the draw instead of
                // marking the tile Failed.
                throw e
            } catch (e: Exception) {
                StickerTile.Failed
            }
        }
    }

    /**
     * Taps one cell. A failed tile is drawn again, a ready one is copied or shared. The press is
     * ignored while busy or while the tile is still drawing.
     */
    fun tap(sticker: Sticker) {
        // busy is set at once inside act, before its coroutine starts, so a second tap arriving
        // straight after is dropped.
        if (busy) return
        when (val tile = tiles[sticker.id]) {
            is StickerTile.Failed -> {
                // Setting Loading before the launch makes repeat taps fall into the else branch.
                // It also lets drawOne's onlyLoading check pass for this redraw.
                tiles[sticker.id] = StickerTile.Loading
                scope.launch(io) { drawOne(sticker, onlyLoading = true) }
            }
            is StickerTile.Ready -> act(sticker, tile.png)
            else -> Unit // no such sticker here, or it is still drawing
        }
    }

    /**
     * Writes the sticker's file on [io], then puts it on the clipboard or opens the share sheet,
     * depending on [mode]. A failure shows an error toast.
     */
    private fun act(sticker: Sticker, png: ByteArray) {
        busy = true
        // Only the file write moves to io; the callbacks, the counters and the busy flag all run
        // on the scope's own dispatcher.
        scope.launch {
            try {
                when (mode) {
                    // The steps run in order. If writeCopy or putClip throws, nothing is counted
                    // and the error toast is shown instead.
                    StickerMode.COPY -> withContext(io) { files.writeCopy(png) }
                        .let(putClip)
                        .also { countCopied(); copies += 1 }
                        .also { show(isError = false) }
                    // Sharing is not counted and shows no success toast.
                    StickerMode.SHARE -> withContext(io) { files.writeShare(png, StickerSet.fileName(petName(sticker))) }
                        .let(openShare)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                show(isError = true)
            } finally {
                // Runs on success, failure and cancellation alike, so a single failed attempt
                // never locks out later taps.
                busy = false
            }
        }
    }

    private fun show(isError: Boolean) {
        // Each toast gets an id one higher than the last, for example 1, then 2.
        val t = StickerToast(++toastIds, isError)
        toast = t
        toastJob?.cancel()
        toastJob = scope.launch {
            delay(toastMillis)
            // The id check stops this timer from clearing a newer toast that has replaced this
            // one.
            if (toast?.id == t.id) toast = null
        }
    }

    /** Cancels the pending toast and sweeps the written files. */
    fun close() {
        // Cancelling the timer first means no clear fires after the sheet is closed.
        toastJob?.cancel()
        files.sweep()
    }
}
