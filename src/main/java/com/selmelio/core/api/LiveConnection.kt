/*
 * Keeps one WebSocket to the server alive for as long as the owner wants it. connect schedules an
 * attempt that fetches a ticket and opens the socket; on open, periodic pings start, and any close
 * or failure clears the socket and schedules another attempt after the next backoff pause. All
 * state sits behind one lock, and every scheduled task runs on one daemon thread. A generation
 * counter, bumped by connect, close and an expired sign-in, ties each attempt, listener and ping
 * to the session that started it, so stale callbacks do nothing.
 */
package com.selmelio.core.api

import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId
import com.selmelio.core.model.PlayFrame

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

import kotlin.math.roundToLong

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The live WebSocket: opened with a fresh ticket, kept warm with pings, and rebuilt —
 * with backoff that doubles to a cap — whenever the line drops.
 */
class LiveConnection(
    private val api: Api,
    private val onMessage: (LiveMessage) -> Unit,
    private val onConnectionChange: (Boolean) -> Unit = {},
    private val pingIntervalMs: Long = PING_INTERVAL_MS,
    firstBackoffMs: Long = FIRST_BACKOFF_MS,
    maxBackoffMs: Long = MAX_BACKOFF_MS,
    private val log: (String) -> Unit = { message -> System.err.println("live: $message") },
    private val onUnauthorized: () -> Unit = {},
    private val closeTimeoutMs: Long = CLOSE_TIMEOUT_MS,
) {
    // Attempts, pings and forced cancels all run on this one thread, so attempts never overlap.
    // Being a daemon, it does not keep the process alive.
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "selmelio-live").apply { isDaemon = true }
    }
    // Guards every mutable field below and the shared Backoff.
    private val lock = Any()
    private val backoff = Backoff(firstBackoffMs, maxBackoffMs)

    private var running = false
    private var socket: WebSocket? = null
    private var pinger: Future<*>? = null
    private var pending: Future<*>? = null
    // Every callback checks its captured value against this field, so a listener left over from an
    // older socket cannot clear or reschedule the current one.
    private var generation = 0
    private var isOpen = false

    /** Connect, and reconnect after a drop on the same [Backoff] curve. */
    fun connect() {
        synchronized(lock) {
            // A second connect while running is a no-op, so the schedule is never doubled.
            if (running) return
            running = true
            backoff.reset()
            val gen = ++generation
            pending = executor.schedule({ attempt(gen) }, 0L, TimeUnit.MILLISECONDS)
        }
    }

    /** Shut the line and stop reconnecting. */
    fun close() {
        val current: WebSocket?
        synchronized(lock) {
            running = false
            // Bumping the generation makes any in-flight attempt, ping or listener from before the
            // close return early.
            generation++
            pending?.cancel(false)
            pinger?.cancel(false)
            pending = null
            pinger = null
            // The socket is taken out under the lock but closed after it, so OkHttp and the
            // owner's callback never run while the lock is held.
            current = socket
            socket = null
            isOpen = false
        }
        if (current != null) {
            // A clean close that the *server* might not answer: push-through,
            // then insist after [closeTimeoutMs] instead of waiting forever.
            current.close(1001, null)
            try {
                executor.schedule({ current.cancel() }, closeTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (e: RejectedExecutionException) {
                // shutdown() got there first; cancel right away.
                current.cancel()
            }
        }
        // Fires even if the line never opened, so owners should treat it as idempotent.
        onConnectionChange(false)
    }

    /** Sends the hold state. Returns false if the line is not open. */
    fun sendHold(holding: Boolean): Boolean {
        // The socket is read under the lock, but send runs outside it; a drop in between makes
        // send return false.
        val line = synchronized(lock) { if (running && isOpen) socket else null } ?: return false
        return line.send(if (holding) HOLD_ON else HOLD_OFF)
    }

    /** A one-shot play gesture. An invite needs its game; false if the line is not open. */
    fun sendPlay(action: PlayFrame.Action, game: GameId? = null, lane: Int? = null, pad: CopycatPad? = null): Boolean {
        // An invite with no game is refused before touching the socket.
        if (action == PlayFrame.Action.INVITE && game == null) return false
        val line = synchronized(lock) { if (running && isOpen) socket else null } ?: return false
        // Only the fields that belong to the action are sent: game for INVITE, lane and pad for
        // TAP, and null otherwise.
        return line.send(
            PlayFrame(
                action = action,
                game = if (action == PlayFrame.Action.INVITE) game else null,
                lane = if (action == PlayFrame.Action.TAP) lane else null,
                pad = if (action == PlayFrame.Action.TAP) pad else null,
            ).json().toString(),
        )
    }

    /** A touch at normalized x, y in 0..1; wire frame `touch`. False if the line is not open. */
    fun sendTouch(x: Double, y: Double): Boolean {
        val line = synchronized(lock) { if (running && isOpen) socket else null } ?: return false
        return line.send(
            buildJsonObject {
                put("type", "touch")
                put("x", wire(x))
                put("y", wire(y))
            }.toString(),
        )
    }

    /** The finger lifted. Wire frame `touchEnd`; false if the line is not open. */
    fun sendTouchEnd(): Boolean {
        val line = synchronized(lock) { if (running && isOpen) socket else null } ?: return false
        return line.send(TOUCH_END)
    }

    /** Open an egg. Wire frame `openEgg`; false if the line is not open. */
    fun sendOpenEgg(): Boolean {
        val line = synchronized(lock) { if (running && isOpen) socket else null } ?: return false
        return line.send(OPEN_EGG)
    }

    /** The pause the next drop would take, milliseconds. */
    internal fun upcomingBackoffMs(): Long = synchronized(lock) { backoff.upcomingMs }

    /**
     * Stop the line and tear down the executor. [close] alone would leave
     * the executor thread behind.
     */
    fun shutdown() {
        close()
        executor.shutdown()
    }

    private fun attempt(gen: Int) {
        if (!current(gen)) return
        try {
            // Fresh ticket per attempt.
            val ticket = api.liveTicket()
            val listener = Listener(gen)
            // close may have run while the ticket was being fetched, so the generation is checked
            // again before a socket is opened and stored.
            synchronized(lock) {
                if (!running || generation != gen) return
                socket = api.newWebSocket(api.liveUpgradeRequest(ticket.ticket), listener)
            }
        } catch (e: ApiError) {
            log("ticket failed (${e.status})")
            // A rejected ticket means the sign-in is gone: stop retrying and
            // tell the owner so it can drop the session.
            if (e.status == 401) {
                val expired = synchronized(lock) {
                    if (!running || generation != gen) return
                    running = false
                    generation++
                    pending = null
                    true
                }
                if (expired) onUnauthorized()
            } else {
                scheduleReconnect(gen)
            }
        } catch (e: Exception) {
            log("connect failed")
            scheduleReconnect(gen)
        }
    }

    private fun current(gen: Int): Boolean = synchronized(lock) { running && generation == gen }

    private fun scheduleReconnect(gen: Int) {
        synchronized(lock) {
            if (!running || generation != gen) return
            // Each failure advances the schedule, so with the defaults the waits run 1s, 2s, 4s,
            // 8s, 16s, then 30s until a socket opens.
            val wait = backoff.next()
            pending = executor.schedule({ attempt(gen) }, wait, TimeUnit.MILLISECONDS)
        }
    }

    // Reached from both onClosed and onFailure; when the session has moved on, nothing is cleared
    // and no reconnect is scheduled.
    private fun dropped(gen: Int) {
        synchronized(lock) {
            if (!running || generation != gen) return
            pinger?.cancel(false)
            pinger = null
            socket = null
            isOpen = false
        }
        onConnectionChange(false)
        scheduleReconnect(gen)
    }

    private inner class Listener(private val gen: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (!running || generation != gen) return
                // A clean open rewinds the schedule, so the next drop waits firstMs again.
                backoff.reset()
                isOpen = true
                pinger?.cancel(false)
                // The first ping goes out one interval after open. A ping task that outlives its
                // generation sends nothing.
                pinger = executor.scheduleAtFixedRate(
                    { if (current(gen)) webSocket.send(PING) },
                    pingIntervalMs,
                    pingIntervalMs,
                    TimeUnit.MILLISECONDS,
                )
            }
            onConnectionChange(true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!current(gen)) return
            // Frames that parse returns null for are logged and skipped, not treated as errors.
            val message = LiveMessage.parse(text)
            if (message == null) {
                log("Ignored a live frame we don't understand")
                return
            }
            try {
                onMessage(message)
            } catch (e: Exception) {
                // A failing handler must not tear the socket down.
                log("handler failed for ${(message as? LiveMessage.Ignored)?.type ?: message::class.simpleName}")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close with 1000 completes the handshake, so onClosed follows
            // and triggers a reconnect.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(gen)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            log("Live channel dropped")
            dropped(gen)
        }
    }

    companion object {
        const val FIRST_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val PING_INTERVAL_MS = 25_000L

        /**
         * How long a clean close may take before the socket is cancelled,
         * so a peer that never answers the close frame is still let go.
         */
        const val CLOSE_TIMEOUT_MS = 5_000L

        /**
         * The fixed frames are prebuilt strings, so sending them allocates no JSON.
         */
        private const val HOLD_ON = """{"type":"hold","holding":true}"""
        private const val HOLD_OFF = """{"type":"hold","holding":false}"""
        private const val TOUCH_END = """{"type":"touchEnd"}"""
        private const val OPEN_EGG = """{"type":"openEgg"}"""
        private const val PING = """{"type":"ping"}"""

        /** Clamps to 0..1 and rounds to three decimals (0 for non-finite input). */
        fun wire(v: Double): Double {
            // For example, 0.12345 becomes 123.45, rounds to 123, and comes back as 0.123; 1.7 is
            // clamped to 1.0, and NaN or infinity gives 0.0.
            if (v.isNaN() || v.isInfinite()) return 0.0
            return (v.coerceIn(0.0, 1.0) * 1000.0).roundToLong() / 1000.0
        }
    }
}
