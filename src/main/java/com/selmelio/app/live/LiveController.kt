/*
 * Keeps one live socket connection in step with the app's foreground state, the stored session and
 * the pairing, and fans the server's frames out to observable flows. Socket callbacks push each
 * frame, tagged with its connection's generation, into an unbounded inbox. One coroutine drains
 * that inbox in order and dispatches each frame by type to the pairing, the thumb pad, the game
 * store, the egg state and the reaction, hug and event flows. Outgoing hold, touch, play and egg
 * requests go through the current connection under a single lock, which also guards the generation
 * counter. Every teardown bumps the generation first, so callbacks and queued frames from a closed
 * connection are dropped.
 */
package com.selmelio.app.live

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.selmelio.app.pair.PairingController
import com.selmelio.app.visit.ThumbPad
import com.selmelio.app.visit.ThumbScheduler
import com.selmelio.app.visit.coroutineThumbScheduler
import com.selmelio.core.GameStore
import com.selmelio.core.api.Api
import com.selmelio.core.api.LiveConnection
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.art.PetReaction
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.PlayFrame
import kotlin.collections.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Routes live (socket) traffic: pet reactions, hugs, gesture events, the hold squeeze, the thumb
 * pad, egg offers and prizes, shared-game frames and connectivity.
 *
 * It holds at most ONE connection, open while the app is in the foreground, a session exists and
 * the pairing has a couple.
 */
class LiveController(
    api: Api,
    private val store: SecretStore,
    private val pairing: PairingController,
    /** The scope the inbox loop, the pairing watch and the egg jobs run on. */
    private val scope: CoroutineScope,
    /** The dispatcher those coroutines run on. */
    private val io: CoroutineDispatcher,
    pingIntervalMs: Long = 25_000,
    firstBackoffMs: Long = 1_000,
    maxBackoffMs: Long = 30_000,
    closeTimeoutMs: Long = 5_000,
    /** Monotonic milliseconds for the pad (see [ThumbPad]). */
    thumbClock: () -> Long = { System.nanoTime() / 1_000_000 },
    /** How the pad's coalesced send waits (see [ThumbPad]). Null is the coroutine scheduler on
     *  [scope]. */
    thumbScheduler: ThumbScheduler? = null,
    /** Epoch milliseconds, read against `opening.expiresAt`. */
    private val eggClock: () -> Long = { System.currentTimeMillis() },
    /** Called after a `prize` lands, once the pairing has been refreshed. */
    private val onEggPrize: suspend () -> Unit = {},
    /** The source the pet's squeaks are drawn from. */
    private val random: Random = Random.Default,
    /** Builds the connection from the callbacks the controller hands it (message, unauthorized,
     *  connection change); injectable so another connection can stand in. */
    private val connectionFactory: (
        (LiveMessage) -> Unit,
        () -> Unit,
        (Boolean) -> Unit,
    ) -> LiveConnection = { onMessage, onUnauthorized, onConnectionChange ->
        LiveConnection(
            api = api,
            onMessage = onMessage,
            onConnectionChange = onConnectionChange,
            pingIntervalMs = pingIntervalMs,
            firstBackoffMs = firstBackoffMs,
            maxBackoffMs = maxBackoffMs,
            onUnauthorized = onUnauthorized,
            closeTimeoutMs = closeTimeoutMs,
        )
    },
) {
    // With no replay and DROP_OLDEST, tryEmit always succeeds: a seventeenth unread reaction
    // pushes out the oldest, and a collector that subscribes late sees none of the earlier ones.
    private val _reactions = MutableSharedFlow<LiveReaction>(
        replay = 0, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** The pet's reactions to the partner's treats and gestures. */
    val reactions: SharedFlow<LiveReaction> = _reactions

    /** Every new hug that reaches this controller, de-duplicated by id. */
    private val _hugs = MutableSharedFlow<GestureEvent>(
        replay = 0, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val hugs: SharedFlow<GestureEvent> = _hugs

    /** Ids whose hug has been emitted, so the same hug cannot be emitted twice. Bounded to the
     *  last 16. */
    private val recentHugIds = ArrayDeque<String>()

    /** Every new gesture that reaches this controller, hugs included, opened when it is sealed. */
    private val _events = MutableSharedFlow<GestureEvent>(
        replay = 0, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<GestureEvent> = _events

    /** Ids already emitted on [events]. Bounded to the last 64. */
    private val recentEventIds = ArrayDeque<String>()

    /** The hold squeeze. Reset on drop so no partial carries into the next hug. */
    private val _squeeze = MutableStateFlow(SqueezeState())
    val squeeze: StateFlow<SqueezeState> = _squeeze

    /** The standing egg offer, if any; cleared when it expires or the connection goes. */
    private val _eggOpening = MutableStateFlow<LiveMessage.Opening?>(null)
    val eggOpening: StateFlow<LiveMessage.Opening?> = _eggOpening

    /** The latest prize, until it is dismissed or cleared. */
    private val _eggPrize = MutableStateFlow<LiveMessage.Prize?>(null)
    val eggPrize: StateFlow<LiveMessage.Prize?> = _eggPrize

    // Follows the open and closed reports of the current connection only, and is forced to false
    // on every teardown and on an unauthorized reply.
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /** The thumb-caress pad; it sends through [touch] and [touchEnd]. */
    val thumb: ThumbPad = ThumbPad(
        sendTouch = { x, y -> touch(x, y) },
        sendTouchEnd = { touchEnd() },
        clock = thumbClock,
        scheduler = thumbScheduler ?: coroutineThumbScheduler(scope),
    )

    // Guards connection, foreground, generation, holdingSent and expiryJob; thumb.reset is always
    // called after this lock has been released.
    private val lock = Any()
    private var connection: LiveConnection? = null

    /** Whether the last hold this device sent was a press, so a teardown can release it. */
    private var holdingSent = false
    // Set only by onForeground and onBackground; sync reads it to decide whether a connection is
    // wanted.
    private var foreground = false
    /** Bumped on every stop, so frames and callbacks from an older connection are ignored. */
    private var generation = 0
    /** The lifecycle observation made by [attach], removed by [shutdown]. */
    private var attached: Pair<Lifecycle, DefaultLifecycleObserver>? = null
    /** The couple the as_of guard tracks; a different couple resets it. */
    private var lastCoupleId: String? = null
    /** The newest as_of applied from live state for [lastCoupleId]. */
    private var lastAppliedAsOf: Double? = null

    /** Server frames, processed one at a time in arrival order. Unbounded so the socket callback
     *  never blocks. */
    private val inbox = Channel<Inbound>(Channel.UNLIMITED)

    /** A frame, the generation of the connection it came on, and the game ticket taken when it
     *  arrived. */
    private class Inbound(val gen: Int, val message: LiveMessage, val ticket: GameStore.Ticket?)
    /** The shared-game store, if one is set. */
    @Volatile var games: GameStore? = null

    init {
        // A single consumer, so frames are handled strictly one after another and handle never
        // runs inside the connection's message callback.
        scope.launch(io) {
            for (inbound in inbox) {
                // A frame from an older connection, or one that arrives once the session is gone,
                // is skipped.
                if (stillWanted(inbound.gen)) {
                    try {
                        // The ticket passed on is the one taken when the frame arrived, not one
                        // taken now.
                        handle(inbound.message, inbound.ticket)
                    } catch (e: Exception) {
                        // One bad frame must not stall the ones behind it.
                    }
                }
            }
        }
        // Pairing and unpairing must open or close the connection too, not only the foreground
        // edges.
        scope.launch(io) {
            // Mapping to a Boolean and dropping repeats means sync runs for the first value and
            // then on each pairing or unpairing, not on every change to the couple's data.
            pairing.state.map { it.couple != null }.distinctUntilChanged().collect { sync() }
        }
    }

    // Both edges only flip the flag and leave the decision to sync; coming to the foreground
    // without a session or a couple opens nothing.
    fun onForeground() { synchronized(lock) { foreground = true }; sync() }

    fun onBackground() {
        thumb.lift() // the finger left the screen, no matter what the socket is doing
        synchronized(lock) { foreground = false }; sync()
    }

    /** Follows [lifecycle]: foreground at `ON_START`, background at `ON_STOP`. Only the first call
     *  attaches. */
    fun attach(lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle) {
        // A second call returns at once, even when it passes a different lifecycle.
        if (attached != null) return
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = onForeground()
            override fun onStop(owner: LifecycleOwner) = onBackground()
        }
        attached = lifecycle to observer
        lifecycle.addObserver(observer)
    }

    /** Forgets the as_of guard and the prize, and closes the connection. */
    fun clear() {
        // With the couple forgotten, the next State frame is judged only against the pairing's own
        // as_of.
        synchronized(lock) { lastCoupleId = null; lastAppliedAsOf = null }
        _eggPrize.value = null
        stop()
    }

    /** Removes the lifecycle observer and closes the connection. */
    fun shutdown() {
        // attached is cleared afterwards, so attach can observe a lifecycle again after shutdown.
        attached?.let { (lifecycle, observer) -> lifecycle.removeObserver(observer) }
        attached = null
        stop()
    }

    private fun stop() {
        // The pad is lifted before the lock is taken and reset after it is released; the
        // generation bump inside the lock makes any callback or queued frame carrying the old
        // number fail its check.
        thumb.lift()
        synchronized(lock) {
            // For example, a connection built at generation 3 keeps passing 3 to its callbacks;
            // after this bump to 4, connectionChanged, unauthorized and stillWanted all ignore it.
            generation++
            letGoAndShutdown()
        }
        // The pad's handshake belonged to the closed connection.
        thumb.reset()
    }

    /** Releases a hold the partner can still see, then closes the connection and resets the live
     *  state. Called under [lock]. */
    private fun letGoAndShutdown() {
        // holdingSent is true only after a press was actually sent, so a release goes out only
        // when the partner could still be seeing a hold.
        if (holdingSent) connection?.sendHold(false)
        holdingSent = false
        connection?.shutdown()
        connection = null
        _squeeze.value = SqueezeState()
        _connected.value = false
        games?.dropped()
        clearEggOpening()
    }

    /** Cancels the expiry job and clears the offer. */
    private fun clearEggOpening() {
        expiryJob?.cancel(); expiryJob = null
        _eggOpening.value = null
    }
    // The pending wait started by applyEgg; each egg frame replaces it, and clearEggOpening
    // cancels it.
    private var expiryJob: Job? = null

    /** Clears the offer once its expiry has passed. */
    internal fun expireEggIfDue() {
        val opening = _eggOpening.value ?: return
        // expiresAt is in seconds and eggClock in milliseconds, so expiresAt 1_000 clears at or
        // after 1_000_000 ms. compareAndSet leaves the value alone if a newer offer replaced this
        // one in the meantime.
        if (opening.expiresAt * 1_000L <= eggClock()) _eggOpening.compareAndSet(opening, null)
    }

    /** Asks to open the egg; false when nothing was sent, including when no connection is up. */
    fun openEgg(): Boolean = synchronized(lock) { connection?.sendOpenEgg() ?: false }

    // Only the local prize is cleared; nothing is sent on the connection.
    fun dismissEggPrize() {
        _eggPrize.value = null
    }

    /** Sends this device's hold state; false when nothing was sent, including when no connection
     *  is up. [holdingSent] records a hold that was sent. */
    fun hold(holding: Boolean): Boolean = synchronized(lock) {
        // holdingSent changes only when sendHold reports true. A press that fails to send keeps
        // the earlier state, and a release that is sent clears it, so letGoAndShutdown does not
        // repeat the release.
        connection?.sendHold(holding)?.also { if (it) holdingSent = holding } ?: false
    }

    /** Ships a thumb position to the partner; false means nothing was sent, which includes "no
     *  connection". */
    fun touch(x: Double, y: Double): Boolean = synchronized(lock) { connection?.sendTouch(x, y) ?: false }

    /** The thumb is up. Same false-means-not-sent contract as [touch]. */
    fun touchEnd(): Boolean = synchronized(lock) { connection?.sendTouchEnd() ?: false }

    /** Sends a shared-game action; false when nothing was sent, including when no connection is
     *  up. */
    fun play(action: PlayFrame.Action, game: GameId?, lane: Int?, pad: CopycatPad?): Boolean =
        synchronized(lock) { connection?.sendPlay(action, game, lane, pad) ?: false }

    // Called from the connection's message callback, so the ticket reflects the game store at
    // arrival. Only Game frames and gestures with a gameId get one, and none is taken while no
    // store is set.
    private fun gameTicket(message: LiveMessage): GameStore.Ticket? = when (message) {
        is LiveMessage.Game -> games?.ticket()
        is LiveMessage.Gesture -> if (message.event.gameId != null) games?.ticket() else null
        else -> null
    }

    /** Whether a frame from connection [gen] should still be handled. */
    private fun stillWanted(gen: Int): Boolean = synchronized(lock) {
        // The session is checked as well, so frames queued before the session went away are not
        // handled even while the connection object still exists.
        gen == generation && connection != null && store.session != null
    }

    /** Opens or closes the connection to match the foreground flag, the session and the pairing. */
    fun sync() {
        synchronized(lock) {
            if (foreground && store.session != null && pairing.state.value.couple != null) {
                if (connection == null) {
                    // The generation is captured now and carried by each callback, so once a later
                    // teardown bumps the counter, this connection's late messages and state
                    // changes are ignored.
                    val gen = generation
                    connection = connectionFactory(
                        { msg ->
                            // The ticket is taken when the frame arrives, not when it is handled.
                            inbox.trySend(Inbound(gen, msg, gameTicket(msg)))
                        },
                        { unauthorized(gen) },
                        { open -> connectionChanged(gen, open) },
                    )
                    // connection is assigned before connect is called, so a callback that fires
                    // during connect already finds it set when stillWanted checks it.
                    connection?.connect()
                }
            } else if (connection != null) {
                // This follows the same order as stop: bump the generation, lift the pad, then
                // release any hold and close.
                generation++; thumb.lift(); letGoAndShutdown()
            }
        }
        // Without a connection the pad's handshake is reset, outside the lock.
        if (synchronized(lock) { connection == null }) thumb.reset()
    }

    private fun connectionChanged(gen: Int, open: Boolean) {
        synchronized(lock) {
            // A change reported by an older connection is dropped, so it cannot flip connected
            // back to true.
            if (gen != generation) return
            if (!open) {
                // A drop keeps the connection object, which reconnects on its own, but clears the
                // hold, squeeze and game state of the lost socket; connected then follows open
                // either way.
                holdingSent = false
                _squeeze.value = SqueezeState()
                games?.dropped()
            }
            _connected.value = open
        }
        if (!open) thumb.reset()
    }

    private fun unauthorized(gen: Int) {
        // State changes under the lock; the pad reset and the shutdown run after its release.
        val old = synchronized(lock) {
            // Only the first unauthorized report for a generation acts; later ones from the same
            // connection return here.
            if (gen != generation) return
            generation++; holdingSent = false
            _squeeze.value = SqueezeState(); _connected.value = false
            games?.dropped()
            // Hands out the old connection and clears the field in one step, so its shutdown runs
            // outside the lock. Unlike stop, no release of the hold is sent and the egg offer is
            // left in place.
            connection.also { connection = null }
        }
        thumb.reset()
        old?.shutdown()
    }

    private fun handle(message: LiveMessage, ticket: GameStore.Ticket? = null) {
        when (message) {
            is LiveMessage.Presence -> { pairing.setPartnerOnline(message.partnerOnline) }
            is LiveMessage.State -> {
                applyState(message)
            }
            is LiveMessage.Gesture -> {
                // A game gesture also reaches the game store, under the ticket taken on arrival.
                if (ticket != null) games?.eventReceived(ticket, message.event)
                // Every gesture, game or not, also goes through react.
                react(message.event)
            }
            is LiveMessage.Squeeze -> { _squeeze.value = SqueezeState(message.meHolding, message.partnerHolding, message.progress) }
            is LiveMessage.Touch -> thumb.partnerTouched(message.x, message.y)
            LiveMessage.TouchEnd -> thumb.partnerLifted()
            LiveMessage.ThumbKiss -> thumb.kissed()
            is LiveMessage.Egg -> applyEgg(message)
            // Game frames go to the store under the ticket taken on arrival.
            is LiveMessage.Game -> if (ticket != null) games?.received(ticket, message)
            is LiveMessage.Ignored -> Unit
        }
    }

    // Each egg frame replaces the offer outright. A frame with no opening, or with one already
    // expired, clears it, and the old expiry job is cancelled either way.
    private fun applyEgg(message: LiveMessage.Egg) {
        // An offer already expired on arrival is dropped.
        val opening = message.opening?.takeUnless { it.expiresAt * 1_000L <= eggClock() }
        synchronized(lock) {
            expiryJob?.cancel()
            _eggOpening.value = opening
            expiryJob = opening?.let {
                // The wait is the time left, floored at zero: with expiresAt 2_000 and a clock at
                // 1_990_000 it waits 10_000 ms. expireEggIfDue then rechecks both the clock and
                // the offer.
                scope.launch(io) { delay((it.expiresAt * 1_000L - eggClock()).coerceAtLeast(0)); expireEggIfDue() }
            }
        }
        // A prize is handled apart from the opening, so a frame that carries only a prize still
        // clears the offer above.
        val prize = message.prize ?: return
        _eggPrize.value = prize
        // Launched separately so the inbox loop moves on without waiting for the refresh;
        // onEggPrize still runs when the refresh throws.
        scope.launch(io) {
            // Refresh the pairing, then hand the prize on; either may fail on its own.
            try { pairing.refresh() } catch (e: Exception) {}
            try { onEggPrize() } catch (e: Exception) {}
        }
    }

    // With lastAppliedAsOf at 5.0 and the pairing's couple at asOf 7.0, a frame at 6.0 is refused
    // and one at 7.0 is applied. A frame with no asOf is refused whenever either value exists, and
    // is accepted only when neither does.
    private fun applyState(message: LiveMessage.State) {
        val couple = message.couple
        // The pairing's own as_of counts only when it is the same couple.
        val live = pairing.state.value.couple?.takeIf { it.id == couple.id }
        // A change of couple forgets the previous couple's as_of, so its numbers never block
        // frames for the new couple.
        if (lastCoupleId != couple.id) {
            lastCoupleId = couple.id
            lastAppliedAsOf = null
        }
        // A frame older than the newest state already seen is refused; an undated one counts as
        // oldest of all.
        val newest = listOfNotNull(lastAppliedAsOf, live?.asOf).maxOrNull()
        val here = couple.asOf ?: Double.NEGATIVE_INFINITY
        if (newest != null && here < newest) return
        pairing.applyServer(couple)
        // An undated frame that was applied leaves the guard unchanged.
        couple.asOf?.let { lastAppliedAsOf = it }
    }

    private fun react(event: GestureEvent) {
        // With no couple there are no events, hugs or reactions at all, and nothing is recorded
        // for de-duplication.
        val couple = pairing.state.value.couple ?: return
        var freshEvent = false
        synchronized(recentEventIds) {
            // Only the last 64 ids are kept, so an id that has fallen out of that window would
            // count as new again.
            if (!recentEventIds.contains(event.id)) {
                recentEventIds.addLast(event.id)
                while (recentEventIds.size > 64) recentEventIds.removeFirst()
                freshEvent = true
            }
        }
        // A sealed event that cannot be opened is still emitted, without its text and marked as
        // carrying a note.
        if (freshEvent) _events.tryEmit(if (event.sealedText == null) event else pairing.openEvent(event) ?: event.copy(sealedText = null, isTextLocked = true))
        // Hugs are emitted on hugs even when this device sent them, and they never produce a pet
        // reaction.
        if (event.isHug) {
            var freshHug = false
            synchronized(recentHugIds) {
                if (!recentHugIds.contains(event.id)) {
                    recentHugIds.addLast(event.id)
                    while (recentHugIds.size > 16) recentHugIds.removeFirst()
                    freshHug = true
                }
            }
            if (freshHug) _hugs.tryEmit(event)
            return
        }
        // The pet does not react to this device's own events.
        if (event.fromId == couple.me.id) return
        // A treat item takes precedence over a gesture kind, and an event with neither produces no
        // reaction.
        event.itemId?.let { itemId ->
            // A treat that cannot be opened still reaches the pet as it arrived.
            val opened = pairing.openEvent(event) ?: event
            _reactions.tryEmit(LiveReaction(PetReaction.treat(itemId), couple.myPet.voiceClips, opened, couple.myPet.squeakFor("treat", random)))
        } ?: event.kind?.let { kind ->
            // A gesture reaches the pet only once it has opened.
            val opened = pairing.openEvent(event) ?: return
            val reaction = PetReaction.gesture(kind, spot = opened.spot)
            // The squeak is drawn with the gesture kind's raw value, and the reaction's spot comes
            // from the opened event rather than the sealed one.
            _reactions.tryEmit(LiveReaction(reaction, couple.myPet.voiceClips, opened, couple.myPet.squeakFor(kind.raw, random)))
        }
    }
}
