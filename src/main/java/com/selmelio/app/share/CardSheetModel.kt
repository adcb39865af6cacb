/*
 * Drives a share-card sheet, holding its state as Compose state. Size and name toggles start
 * re-renders that draw the card bytes and decode a preview on the io dispatcher. Each render takes
 * a new generation number, and its result or failure is applied only if that number is still
 * current, so the latest request wins. share() writes the held bytes through CardFiles under the
 * epoch captured at construction. It opens the launcher only if the sheet, generation and epoch
 * are unchanged, and otherwise discards the written file. start() produces the first frame, and
 * dispose() closes the model and cancels both jobs.
 */
package com.selmelio.app.share

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.selmelio.app.pet.FilmShareSession
import com.selmelio.core.art.HatchFilmFonts
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.ShareCards
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.rules.ShareCard
import com.selmelio.core.rules.ShareCard.Size
import com.selmelio.core.rules.displayMood

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state and operations of the card sheet, as a plain object. The composable
 * holds one and only reports gestures; everything observable lives here.
 *
 * Card bytes are drawn and decoded on [io]. Every render is fenced by a display
 * generation, so a slow render can never overwrite a newer one.
 *
 * [kind], [couple] and [now] are the frozen inputs it was created with.
 */
class CardSheetModel(
    val kind: ShareCard.Kind,
    private val couple: CoupleState,
    private val now: Instant,
    private val fonts: () -> HatchFilmFonts,
    private val files: CardFiles,
    private val scope: CoroutineScope,
    private val launcher: CardShareLauncher,
    private val count: (String) -> Unit,
    private val draw: suspend (ShareCard.Kind, Size, ShareCard.Facts, PetLook, HatchFilmFonts) -> ByteArray = defaultCardDraw,
    private val io: CoroutineDispatcher = Dispatchers.Default,
    private val decode: (ByteArray) -> ImageBitmap? = defaultCardDecode,
    startSize: Size = Size.default,
    startNames: Boolean = false,
) {
    /** The epoch bound at construction — every write is fenced to it. */
    private val epoch = files.epoch

    var size by mutableStateOf(startSize)
        private set

    /** Whether the card shows the names; hidden unless asked for. */
    var showNames by mutableStateOf(startNames)
        private set

    /**
     * The bytes of the current render, which are exactly what share() writes. They are cleared as
     * soon as a new render begins.
     */
    var png by mutableStateOf<ByteArray?>(null)
        private set

    /**
     * The decoded preview of png, always published together with it.
     */
    var bitmap by mutableStateOf<ImageBitmap?>(null)
        private set

    /**
     * True from a render's start until that same generation publishes a result or a failure. A
     * superseded render leaves it to the newer one.
     */
    var rendering by mutableStateOf(false)
        private set

    /** The write-and-open gesture is in flight (held across the file write). */
    var sharing by mutableStateOf(false)
        private set

    /** The share session reported completion. */
    var done by mutableStateOf(false)
        private set

    /** A render or the share failed — can be retried. */
    var failed by mutableStateOf(false)
        private set

    /**
     * The facts the held [png] was rendered from, so what is announced can only
     * ever be what the preview shows. Null while no render is held.
     */
    var shownFacts by mutableStateOf<ShareCard.Facts?>(null)
        private set

    /** One increment per successful render. */
    var renders by mutableIntStateOf(0)
        private set

    /** Fences stale renders out. */
    private var generation = 0
    /**
     * Guards start() so the first render happens only once. Later renders come from the toggles or
     * retry.
     */
    private var started = false
    /**
     * Held so the next render can cancel this one and dispose() can cancel it.
     */
    private var job: Job? = null
    private var shareJob: Job? = null

    /**
     * The share's telemetry session — rebuilt after a failed share. Completion
     * bumps the counter and sets [done].
     */
    private var session = newSession()

    /** The accessibility announcement's subject, or null before the first frame. */
    val cardLabel: String? get() = shownFacts?.let { ShareCard.accessibilityLabel(kind, it) }

    private fun newSession(): FilmShareSession =
        FilmShareSession {
            // Completion reports the kind's raw value through count, then marks the sheet done.
            count(kind.raw)
            done = true
        }

    /** The first render, once. */
    fun start() {
        if (!started) {
            started = true
            render()
        }
    }

    fun selectSize(value: Size) {
        if (value != size) {
            size = value
            render()
        }
    }

    fun selectNames(value: Boolean) {
        if (value != showNames) {
            showNames = value
            render()
        }
    }

    /**
     * Not gated on failed, so calling it during a render cancels that render and starts again with
     * the same toggles.
     */
    fun retry() = render()

    /** Re-render from the frozen inputs and the current toggles. */
    private fun render() {
        if (closed) return
        // Cancellation is best effort. The generation check below still drops a render that
        // finishes before the cancellation lands.
        job?.cancel()
        // For example, if generation was 2, this render owns 3. A toggle moves it to 4, so the
        // result of 3 is then dropped.
        val mine = ++generation
        // With png null, share() refuses to run until this render publishes.
        png = null
        bitmap = null
        shownFacts = null
        failed = false
        rendering = true
        // Built on the calling thread from the frozen couple and instant plus the current name
        // toggle. Only this snapshot becomes shownFacts.
        val facts = ShareCard.Facts.from(couple, now, showNames)
        val look = couple.myPet.look(displayMood(couple.myPet, now, null))
        // Captured now, so the draw uses the size that triggered this render even if the size
        // changes while it runs.
        val wanted = size
        job =
            scope.launch {
                try {
                    val pair =
                        withContext(io) {
                            files.clear()
                            val bytes = draw(kind, wanted, facts, look, fonts())
                            // A failed decode is turned into an exception so it reaches the
                            // generic catch and becomes the failed state.
                            val pixels = decode(bytes) ?: throw IOException("the card cannot be decoded")
                            bytes to pixels
                        }
                    // A slower render never overwrites a newer one.
                    if (mine == generation) {
                        png = pair.first
                        bitmap = pair.second
                        shownFacts = facts
                        rendering = false
                        renders++
                    }
                } catch (e: CancellationException) {
                    // Rethrown ahead of the generic Exception catch. Otherwise a cancelled render
                    // would be marked failed.
                    throw e
                } catch (
                    @Suppress("TooGenericExceptionCaught", "SwallowedException")
                    e: Exception,
                ) {
                    // Whatever cannot be drawn becomes the failed state, unless a
                    // newer render has superseded this one.
                    if (mine == generation) {
                        failed = true
                        rendering = false
                    }
                }
            }
    }

    /**
     * Write the held bytes and open the chooser. The open is fenced to this
     * sheet, its render generation and the file epoch; a written file that is
     * not handed to the chooser is discarded.
     */
    fun share() {
        if (closed) return
        val held = png
        // Sharing needs a held render, no render in flight and no failure. A second tap while
        // sharing is ignored.
        if (held == null || rendering || sharing || failed) return
        sharing = true
        // Snapshotted so that a re-render or dispose during the write cancels the open.
        val mine = generation
        val wanted = size
        shareJob =
            scope.launch {
                var written: File? = null
                var handedOff = false
                try {
                    // NonCancellable lets the write finish even if the share job is cancelled.
                    // That way the finally block always knows whether a file exists to discard.
                    withContext(NonCancellable + io) {
                        written = files.writeFor(epoch, held, kind, wanted)
                    }
                    // A null from writeFor ends the share without opening anything. The finally
                    // block still clears sharing.
                    val file = written ?: return@launch
                    // No chooser once the sheet is closed, re-rendered or its epoch has moved on.
                    if (!closed && mine == generation && files.epoch == epoch) {
                        session.opened()
                        // handedOff is set only after open returns, so a throwing open leaves the
                        // file to be discarded.
                        launcher.open(file)
                        handedOff = true
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: CardsRevoked) {
                    // A revoked ticket ends the share without a failure.
                } catch (
                    @Suppress("TooGenericExceptionCaught", "SwallowedException")
                    e: Exception,
                ) {
                    // Any other failure demotes to the failed state with a fresh session.
                    session = newSession()
                    // The session is replaced regardless of the generation, but only the current
                    // generation shows the failure.
                    if (mine == generation) {
                        failed = true
                    }
                } finally {
                    // Cleared on every path, including cancellation, so the gesture becomes
                    // available again.
                    sharing = false
                    val orphan = written
                    if (orphan != null && !handedOff) {
                        // Cleanup runs even when the finally block is reached through
                        // cancellation. runCatching keeps a discard error from replacing the
                        // share's outcome.
                        withContext(NonCancellable + io) {
                            runCatching { files.discard(orphan) }
                        }
                    }
                }
            }
    }

    /**
     * Set only by dispose(). It is checked at the entry of render and share, and again before the
     * chooser opens.
     */
    private var closed = false

    /** Reports that a share target was chosen. */
    fun chosen() = session.chosen()

    /**
     * Teardown: cancels the in-flight render and share. The generation bump
     * lets already-running coroutines observe their own supersession.
     */
    fun dispose() {
        closed = true
        // The bump makes every running render's and share's captured generation stale, so nothing
        // publishes even if a job completes before its cancellation takes effect.
        generation++
        job?.cancel()
        shareJob?.cancel()
    }
}

/** Turns PNG bytes into a frame; null when the bytes don't decode. */
internal val defaultCardDecode: (ByteArray) -> ImageBitmap? =
    { bytes: ByteArray -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }

/**
 * Suspending, and passes all five arguments on unchanged to ShareCards.png.
 */
internal val defaultCardDraw: suspend (ShareCard.Kind, ShareCard.Size, ShareCard.Facts, PetLook, HatchFilmFonts) -> ByteArray =
    { kind, size, facts, look, fonts -> ShareCards.png(kind, size, facts, look, fonts) }
