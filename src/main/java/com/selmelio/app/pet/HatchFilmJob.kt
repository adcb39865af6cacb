/*
 * Turns frames from a HatchFrameSource into one mp4 in dir and publishes progress, the finished
 * file or a failure through a single StateFlow. render launches a lazily started coroutine on the
 * worker dispatcher, which sweeps old files, creates an encoder, writes FRAMES frames and then
 * publishes the file. cancel, discard, delete and playbackFailed all act on the same state and the
 * same job reference. The state value is the only record of which file is current, so sweep and
 * delete both read it.
 */
package com.selmelio.app.pet

import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Renders one hatch film through a [FilmEncoder].
 *
 * A failure mid-way, including a throwing [HatchFrameSource] frame, aborts the
 * encoder, deletes the partial file and reports a failed state; the file is
 * only published after [FilmEncoder.finish] returns. Cancellation is checked
 * every frame.
 */
class HatchFilmJob(
    private val dir: File,
    private val encoder: () -> FilmEncoder,
    private val frames: HatchFrameSource,
    // Keeps frame drawing and encoding off the caller's dispatcher.
    private val worker: CoroutineDispatcher = Dispatchers.Default,
) {
    /**
     * Written from both the worker coroutine and the caller, and its progress field is the guard
     * that render checks.
     */
    private val _state = MutableStateFlow(FilmState())
    val state: StateFlow<FilmState> = _state
    /**
     * Holds only the latest launched render and is never cleared after it ends; cancelling a
     * finished job has no effect.
     */
    private var job: Job? = null

    // Set once the film is no longer wanted, so a render finishing afterwards
    // removes its file.
    @Volatile
    private var discarded = false

    // Every render starts by deleting leftover mp4s in the directory other
    // than the file currently held.
    fun sweep() {
        // listFiles returns null when dir does not exist yet, so a first sweep does nothing.
        dir.listFiles { file -> file.extension == "mp4" }?.forEach { file ->
            if (file != _state.value.file) file.delete()
        }
    }

    // Does nothing while a render is already running.
    fun render(scope: CoroutineScope) {
        if (_state.value.rendering) return
        discarded = false
        // Set before launching, so a later render call returns at the check above even before the
        // first frame is drawn.
        _state.value = FilmState(progress = 0f)
        // Started lazily so that job already refers to this render when its body begins.
        val started = scope.launch(worker, CoroutineStart.LAZY) {
            var out: File? = null
            var film: FilmEncoder? = null
            try {
                sweep()
                dir.mkdirs()
                // A random name per render means a new film never overwrites the file held in
                // state, which sweep spares.
                val target = File(dir, "hatch-${UUID.randomUUID()}.mp4")
                out = target
                // A fresh encoder for every render.
                val encoder = encoder()
                film = encoder
                encoder.start(target, WIDTH, HEIGHT, FPS)
                repeat(FRAMES) { frame ->
                    ensureActive()
                    // t is in seconds: at 30 fps, frame 45 gives 1.5.
                    encoder.write(frames.frame(frame, frame / FPS.toDouble()), ptsUs(frame))
                    // After frame index 89, progress is 90 / 180 = 0.5; the last frame makes it
                    // 1.0.
                    _state.value = FilmState(progress = (frame + 1) / FRAMES.toFloat())
                }
                encoder.finish()
                _state.value = FilmState(file = target)
                // A discard arriving during finish ran delete while the state held no file, so the
                // file is removed here instead.
                if (discarded) delete()
            } catch (cancelled: CancellationException) {
                // Cancelled: drop the partial output and leave the rendering
                // state, without reporting a failure.
                runCatching { film?.abort() }
                out?.delete()
                // Only a state that still shows rendering is reset to idle; a state set elsewhere
                // in the meantime is kept.
                _state.update { if (it.rendering) FilmState() else it }
            } catch (failure: Throwable) {
                // Not Exception: Errors end the render as a failure as well.
                runCatching { film?.abort() }
                out?.delete()
                _state.value = FilmState(failed = true)
            }
        }
        job = started
        started.start()
    }

    fun cancel() {
        job?.cancel()
    }

    // The finished film could not be played back: drop it and report a failure.
    fun playbackFailed() {
        _state.value.file?.delete()
        _state.value = FilmState(failed = true)
    }

    fun delete() {
        // With no file, nothing is deleted and the state is left as it is, even while rendering.
        val file = _state.value.file ?: return
        file.delete()
        _state.value = FilmState()
    }

    // Stops a running render and deletes any finished film, including one a
    // render completes after this call.
    fun discard() {
        // Set before cancelling, so a render already past its last cancellation check still
        // deletes its result.
        discarded = true
        job?.cancel()
        delete()
    }

    companion object {
        const val WIDTH = 1080
        const val HEIGHT = 1920
        const val FPS = 30
        /**
         * 180 frames at 30 fps make a six-second film; ptsUs(179) = 179,000,000 / 30, truncated to
         * 5,966,666 microseconds.
         */
        const val FRAMES = 180

        // Widened to Long before the multiply so the product cannot overflow Int.
        fun ptsUs(frame: Int): Long = frame * 1_000_000L / FPS
    }
}
