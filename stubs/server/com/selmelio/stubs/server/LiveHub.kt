/*
 * Stand-in for the backend's live channel: POST /v1/live/ticket and the WebSocket
 * /v1/live?ticket=, the frames LiveConnection sends and LiveMessage reads. Each socket belongs to
 * one (account, couple). The hub tells each partner whether the other is online, pushes the
 * couple's state on every change, and turns hold / touch / touchEnd / openEgg / play frames into
 * the partner's squeeze, touch, touchEnd, thumbkiss, egg and game frames. Holding together for
 * Rules.squeezeSeconds makes a hug; thumbs meeting make a thumb kiss worth Rules.thumbKissGlow; the
 * second partner's openEgg while the first's opening is live cracks the oldest egg for a prize.
 * A Balloon Bop round flies the balloon between the two: a tap in the bop window sends it back, a
 * balloon let fall is a drop, and GameRules.maxDrops drops end the round. A Snack Snatch tap in the lane of the
 * snack landing now (SnackSchedule) claims it for a point, and the round ends when the snacks are all gone. A Copycat
 * turn copies the round's shown pads (CopycatSequence) in order: all copied is a point and the other copies the next
 * round, one pad longer; a wrong pad or a turn run out (GameRules.copycatTurnMs) ends the round.
 */
package com.selmelio.stubs.server

import com.selmelio.core.api.LiveConnection
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.EggTier
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameRules
import com.selmelio.core.model.GameState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.LiveTicket
import com.selmelio.core.model.Moment
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.SnackSchedule
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.Rules
import com.selmelio.core.rules.projectedGlow
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object LiveRoutes : RouteModule {
    override fun install(routes: Routes, world: World) {
        routes.post("/v1/live/ticket") { call -> json(LiveTicket.serializer(), world.live.ticket(call.viewer.id, call.couple)) }
        routes.get("/v1/live") { call -> world.live.upgrade(call.query("ticket")) }
    }
}

class LiveHub(private val world: World) {
    private class Ticket(val userId: String, val coupleId: String, val expiresAt: Instant)
    private class Conn(val userId: String, val coupleId: String, val socket: WebSocket)

    /** What is going on live in one couple right now. */
    private class Room {
        val holding = LinkedHashSet<String>()
        var bothSince: Instant? = null
        var squeeze: ScheduledFuture<*>? = null
        val touching = HashMap<String, Pair<Double, Double>>()
        var kissed = false
        var opening: Pair<String, Instant>? = null
        var game: GameState? = null
    }

    private val tickets = HashMap<String, Ticket>()
    private val conns = ArrayList<Conn>()
    private val rooms = HashMap<String, Room>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-live").apply { isDaemon = true } }

    fun ticket(userId: String, couple: Couple): LiveTicket {
        val now = world.now()
        tickets.values.removeIf { it.expiresAt.isBefore(now) }
        val ticket = LiveTicket("t_" + world.token(), now.plusSeconds(TICKET_SECONDS))
        tickets[ticket.ticket] = Ticket(userId, couple.id, ticket.expiresAt)
        return ticket
    }

    /** The WebSocket upgrade for a fresh ticket (each works once); 401 otherwise. */
    fun upgrade(ticket: String?): MockResponse {
        val t = ticket?.let(tickets::remove)?.takeIf { it.expiresAt.isAfter(world.now()) && it.coupleId in world.couples }
            ?: return error(HttpError(401, "unauthorized", "That live ticket isn't valid."))
        return MockResponse.Builder().webSocketUpgrade(Listener(t.userId, t.coupleId)).build()
    }

    fun isOnline(userId: String, coupleId: String): Boolean = conns.any { it.userId == userId && it.coupleId == coupleId }

    fun pushState(couple: Couple) {
        for (c in conns) if (c.coupleId == couple.id) c.socket.send(stateFrame(world.render(couple, c.userId)))
    }

    /** [frame] to every socket [userId] has open in the couple. */
    fun send(coupleId: String, userId: String, frame: JsonObject) {
        val text = frame.toString()
        for (c in conns) if (c.coupleId == coupleId && c.userId == userId) c.socket.send(text)
    }

    fun closeCouple(coupleId: String) {
        conns.filter { it.coupleId == coupleId }.forEach { it.socket.close(1000, "couple ended"); conns.remove(it) }
        rooms.remove(coupleId)?.squeeze?.cancel(false)
    }

    fun close() {
        timer.shutdownNow()
        // A server-side socket can't be cancelled (it has no call); closing the server drops the rest.
        synchronized(world) { conns.forEach { it.socket.close(1001, "server stopping") }; conns.clear() }
    }

    private fun stateFrame(couple: CoupleState): String = buildJsonObject {
        put("type", "state")
        put("couple", selmelioJson.encodeToJsonElement(CoupleState.serializer(), couple))
    }.toString()

    private fun presence(online: Boolean) = buildJsonObject { put("type", "presence"); put("partnerOnline", online) }

    private inner class Listener(private val userId: String, private val coupleId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(world) {
            val couple = world.couples[coupleId] ?: run { webSocket.close(1000, "couple ended"); return }
            val partner = couple.partnerOf(userId)
            val wasOnline = isOnline(userId, coupleId)
            conns += Conn(userId, coupleId, webSocket)
            webSocket.send(presence(isOnline(partner, coupleId)).toString())
            if (wasOnline) webSocket.send(stateFrame(world.render(couple, userId)))
            else { send(coupleId, partner, presence(true)); world.changed(couple) }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(world) {
            val couple = world.couples[coupleId] ?: return
            world.accounts[userId]?.lastSeenAt = world.now()
            try {
                frame(couple, userId, selmelioJson.parseToJsonElement(text).jsonObject)
            } catch (e: Exception) {
                world.log("live: dropped a frame from $userId (${e.javaClass.simpleName})")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket): Unit = synchronized(world) {
            if (!conns.removeIf { it.socket === webSocket }) return
            world.accounts[userId]?.lastSeenAt = world.now()
            val couple = world.couples[coupleId] ?: return
            if (isOnline(userId, coupleId)) return
            rooms[coupleId]?.let { room ->
                if (room.holding.remove(userId)) hold(couple, room)
                if (room.touching.remove(userId) != null) send(coupleId, couple.partnerOf(userId), frame("touchEnd"))
            }
            send(coupleId, couple.partnerOf(userId), presence(false))
            world.changed(couple)
        }
    }

    private fun frame(type: String) = buildJsonObject { put("type", type) }

    private fun frame(couple: Couple, from: String, f: JsonObject) {
        val room = rooms.getOrPut(couple.id) { Room() }
        val partner = couple.partnerOf(from)
        when (f.getValue("type").jsonPrimitive.content) {
            "hold" -> {
                if (f.getValue("holding").jsonPrimitive.boolean) room.holding += from else room.holding -= from
                hold(couple, room)
            }
            "touch" -> {
                val x = LiveConnection.wire(f.getValue("x").jsonPrimitive.double)
                val y = LiveConnection.wire(f.getValue("y").jsonPrimitive.double)
                room.touching[from] = x to y
                send(couple.id, partner, buildJsonObject { put("type", "touch"); put("x", x); put("y", y) })
                val other = room.touching[partner]
                if (other != null && !room.kissed && hypot(other.first - x, other.second - y) <= KISS_DISTANCE) {
                    room.kissed = true
                    thumbKiss(couple, from)
                }
            }
            "touchEnd" -> {
                room.touching.remove(from)
                room.kissed = false
                send(couple.id, partner, frame("touchEnd"))
            }
            "openEgg" -> {
                if (couple.eggs <= 0) return
                val now = world.now()
                // The partner's opening is still live: both tapped in time, the egg cracks.
                if (room.opening?.takeIf { it.second.isAfter(now) }?.first == couple.partnerOf(from)) return crack(couple, room)
                val opening = room.opening?.takeIf { it.second.isAfter(now) } ?: (from to now.plusSeconds(EGG_OPEN_SECONDS))
                room.opening = opening
                val egg = buildJsonObject {
                    put("type", "egg")
                    put("opening", buildJsonObject { put("byId", opening.first); put("expiresAt", opening.second.epochSecond) })
                }
                couple.members.forEach { send(couple.id, it, egg) }
            }
            "play" -> play(couple, room, from, f)
        }
    }

    /** The oldest egg cracks: its prize (sprinkles, more for a rarer tier) goes to the couple, and both hear it. */
    private fun crack(couple: Couple, room: Room) {
        room.opening = null
        couple.eggs -= 1
        val tier = if (couple.eggTiers.isEmpty()) EggTier.PLAIN else couple.eggTiers.removeAt(0)
        val base = EGG_SPRINKLES.getValue(tier)
        val sprinkles = base + world.randomInt(base)
        couple.sprinkles += sprinkles
        val egg = buildJsonObject {
            put("type", "egg")
            put("prize", buildJsonObject { put("sprinkles", sprinkles) })
        }
        couple.members.forEach { send(couple.id, it, egg) }
        world.changed(couple)
    }

    /** Tells both how the shared hold stands, and starts or stops the clock toward a hug. */
    private fun hold(couple: Couple, room: Room) {
        val both = couple.members.all { it in room.holding }
        if (both && room.bothSince == null) {
            room.bothSince = world.now()
            room.squeeze = timer.scheduleAtFixedRate({ synchronized(world) { squeezeTick(couple, room) } }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
        } else if (!both) {
            room.bothSince = null
            room.squeeze?.cancel(false)
            room.squeeze = null
        }
        squeeze(couple, room, 0.0)
    }

    private fun squeezeTick(couple: Couple, room: Room) {
        val since = room.bothSince ?: return
        val progress = min(1.0, Duration.between(since, world.now()).toMillis() / (Rules.squeezeSeconds * 1000.0))
        squeeze(couple, room, progress)
        if (progress < 1.0) return
        room.squeeze?.cancel(false)
        room.squeeze = null
        val from = room.holding.last()
        world.addEvent(couple, event(couple, from, Moment.Hug, 0.0), null)
    }

    private fun squeeze(couple: Couple, room: Room, progress: Double) {
        for (me in couple.members) send(couple.id, me, buildJsonObject {
            put("type", "squeeze")
            put("meHolding", me in room.holding)
            put("partnerHolding", couple.partnerOf(me) in room.holding)
            put("progress", progress)
        })
    }

    /** Thumbs met: both hear it, and both hatched pets glow a little. */
    private fun thumbKiss(couple: Couple, from: String) {
        couple.members.forEach { send(couple.id, it, frame("thumbkiss")) }
        val now = world.now()
        var gained = 0.0
        for ((keeper, pet) in couple.pets.entries.toList()) {
            if (pet.phase != PetPhase.HATCHED) continue
            val before = projectedGlow(pet, now)
            val glow = min(Rules.maxGlow, before + Rules.thumbKissGlow)
            couple.pets[keeper] = pet.copy(glow = glow, glowAt = now, mood = Rules.mood(glow))
            if (keeper != from) gained = glow - before
        }
        world.addEvent(couple, event(couple, from, Moment.ThumbKiss, gained), from)
    }

    private fun event(couple: Couple, from: String, moment: Moment, glowDelta: Double) = GestureEvent(
        id = world.nextId("e").uppercase(), fromId = from, moment = moment,
        petId = couple.pets.getValue(couple.partnerOf(from)).id, createdAt = world.now(), glowDelta = glowDelta, combo = 0,
    )

    /** The minigame's lifecycle: invite, accept (countdown, then play until the cap), quit, expiry. */
    private fun play(couple: Couple, room: Room, from: String, f: JsonObject) {
        val nowMs = world.now().toEpochMilli().toDouble()
        val game = room.game?.takeIf { !it.isOver }
        val next = when (f.getValue("action").jsonPrimitive.content) {
            "invite" -> {
                val id = GameId.fromRaw(f.getValue("game").jsonPrimitive.content) ?: return
                GameState(gameId = id.raw, phase = GameState.Phase.INVITED, invitedBy = from, expiresAt = nowMs + GameRules.inviteMs)
            }
            "accept" -> {
                if (game == null || game.phase != GameState.Phase.INVITED || game.invitedBy == from) return
                val startsAt = nowMs + GameRules.countdownMs
                // Snack Snatch is over once its last snack's window has passed.
                val snacksGone = SnackSchedule.landsAt(startsAt, GameRules.snackCount - 1) + GameRules.snackWindowMs
                game.copy(
                    phase = GameState.Phase.COUNTDOWN, startsAt = startsAt,
                    endsAt = if (game.game == GameId.SNACKSNATCH) min(startsAt + GameRules.capMs, snacksGone) else startsAt + GameRules.capMs,
                    seed = world.randomInt(Int.MAX_VALUE).toLong(), scores = couple.members.associateWith { 0 },
                )
            }
            "quit" -> game?.copy(phase = GameState.Phase.OVER, reason = GameState.Reason.QUIT) ?: return
            // Balloon Bop: the one the balloon flies to bops it back within the window; it flies back faster.
            "tap" -> {
                if (game?.game == GameId.SNACKSNATCH) return snatch(couple, room, game, from, f, nowMs)
                if (game?.game == GameId.COPYCAT) return copyPad(couple, room, game, from, f, nowMs)
                val balloon = game?.balloon
                if (game == null || game.game != GameId.BALLOONBOP || game.phase != GameState.Phase.PLAYING || balloon?.toId != from || !game.isBopWindow(nowMs)) return
                game.copy(
                    bops = game.bops + 1, scores = game.scores + (from to (game.scores[from] ?: 0) + 1),
                    balloon = flight(from, balloon.from, nowMs, game.bops + 1),
                )
            }
            else -> return
        }
        setGame(couple, room, next)
    }

    /** Snack Snatch: the snack in reach of the tapped lane now goes to the first who taps it, for a point. */
    private fun snatch(couple: Couple, room: Room, game: GameState, from: String, f: JsonObject, nowMs: Double) {
        val lane = f["lane"]?.jsonPrimitive?.int ?: return
        if (game.phase != GameState.Phase.PLAYING) return
        val index = game.snackInReach(lane, nowMs)?.takeIf { !game.isClaimed(it) } ?: return
        setGame(couple, room, game.copy(
            claimed = game.claimed.orEmpty() + (index.toString() to from),
            scores = game.scores + (from to (game.scores[from] ?: 0) + 1),
        ))
    }

    /** Copycat: the next pad of the shown sequence copies on; the last one scores the round and the other's turn shows a longer one. */
    private fun copyPad(couple: Couple, room: Room, game: GameState, from: String, f: JsonObject, nowMs: Double) {
        val pad = f["pad"]?.jsonPrimitive?.content?.let(CopycatPad::fromRaw) ?: return
        val turn = game.copycat ?: return
        if (!game.canTapPad(from, nowMs)) return
        val copied = turn.copied ?: 0
        val pads = game.copycatPads
        setGame(couple, room, when {
            pads.getOrNull(copied) != pad -> game.copy(phase = GameState.Phase.OVER, reason = GameState.Reason.FINISHED)
            copied + 1 < pads.size -> game.copy(copycat = turn.copy(copied = copied + 1))
            else -> game.copy(
                scores = game.scores + (from to (game.scores[from] ?: 0) + 1),
                copycat = copycatRound(couple.partnerOf(from), (turn.round ?: 0) + 1, nowMs),
            )
        })
    }

    /** A Copycat round: its round + 2 pads show one after another from [at], then [turnId] copies them. */
    private fun copycatRound(turnId: String, round: Int, at: Double) =
        GameState.Copycat(round = round, turnId = turnId, copied = 0, showUntil = at + (round + 2) * GameRules.copycatShowPerPadMs)

    private fun flight(from: String, to: String, at: Double, bops: Int) = GameState.Balloon(from, to, at, at + GameRules.crossingMs(bops))

    /** A balloon nobody bopped in time drops; the third drop ends the round, else the dropper serves again. */
    private fun dropped(game: GameState, balloon: GameState.Balloon): GameState {
        val at = balloon.arrivesAt + GameRules.bopLateMs
        val drops = game.drops + 1
        return if (drops >= GameRules.maxDrops) {
            game.copy(drops = drops, balloon = null, phase = GameState.Phase.OVER, reason = GameState.Reason.FINISHED)
        } else {
            game.copy(drops = drops, balloon = flight(balloon.toId, balloon.from, at, game.bops))
        }
    }

    private fun setGame(couple: Couple, room: Room, game: GameState) {
        room.game = game
        val frame = buildJsonObject {
            put("type", "game")
            put("now", world.now().toEpochMilli().toDouble())
            put("game", selmelioJson.encodeToJsonElement(GameState.serializer(), game))
        }
        couple.members.forEach { send(couple.id, it, frame) }
        // The next step on the clock: an unanswered invite expires, a countdown starts, a round ends.
        val (at, then) = when (game.phase) {
            GameState.Phase.INVITED -> game.expiresAt to game.copy(phase = GameState.Phase.OVER, reason = GameState.Reason.EXPIRED)
            GameState.Phase.COUNTDOWN -> game.startsAt to game.copy(phase = GameState.Phase.PLAYING).let {
                // Balloon Bop starts with the inviter's serve to the other; Copycat with the other's first turn.
                when (it.game) {
                    GameId.BALLOONBOP -> it.copy(balloon = flight(it.invitedBy, couple.partnerOf(it.invitedBy), game.startsAt!!, 0))
                    GameId.COPYCAT -> it.copy(copycat = copycatRound(couple.partnerOf(it.invitedBy), 0, game.startsAt!!))
                    else -> it
                }
            }
            GameState.Phase.PLAYING -> game.balloon?.takeIf { it.arrivesAt + GameRules.bopLateMs < game.endsAt!! }
                ?.let { it.arrivesAt + GameRules.bopLateMs to dropped(game, it) }
                // A Copycat turn not copied in time ends the round too.
                ?: (min(game.endsAt!!, game.copycat?.showUntil?.plus(GameRules.copycatTurnMs) ?: Double.POSITIVE_INFINITY) to
                    game.copy(phase = GameState.Phase.OVER, reason = GameState.Reason.FINISHED))
            else -> null to null
        }
        if (at == null || then == null) return
        val delay = (at - world.now().toEpochMilli()).toLong().coerceAtLeast(0)
        timer.schedule({ synchronized(world) { if (room.game === game) setGame(couple, room, then) } }, delay, TimeUnit.MILLISECONDS)
    }

    companion object {
        const val TICKET_SECONDS = 60L
        const val EGG_OPEN_SECONDS = 30L
        /** The least an egg of each tier gives; a prize is up to twice that. */
        val EGG_SPRINKLES = mapOf(EggTier.PLAIN to 20, EggTier.SPECKLED to 50, EggTier.GOLDEN to 150)
        const val TICK_MS = 250L
        /** How near (in 0..1 field units) two thumbs must come to kiss. */
        const val KISS_DISTANCE = 0.08
    }
}
