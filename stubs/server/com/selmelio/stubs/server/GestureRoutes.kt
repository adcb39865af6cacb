/*
 * Stand-in for the backend's gesture and event endpoints: POST /v1/gestures (Idempotency-Key
 * honoured per sender), GET /v1/events?before= and POST /v1/moments. What a gesture earns (combo,
 * points under the daily cap, sprinkles, wishes, the partner's pet's glow, mood and counts, the
 * level) is worked out by the app's own Rules.predict on the sender's view, so server and phone
 * agree; the event id is the upper-cased key, as the phone's optimistic event has it.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.EventPage
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.model.Moment
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.Spot
import com.selmelio.core.rules.PendingGesture
import com.selmelio.core.rules.Rules
import com.selmelio.core.rules.predict
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

object GestureRoutes : RouteModule {
    override fun install(routes: Routes, world: World) {
        routes.post("/v1/gestures") { call ->
            val me = call.viewer.id
            val couple = call.couple
            val key = call.header("Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            couple.idempotent[me to key]?.let { id ->
                val event = couple.events.first { it.id == id }
                return@post json(GestureResponse.serializer(), GestureResponse(event, world.render(couple, me)))
            }
            val kind = GestureKind.fromRaw(call.required("kind")) ?: throw Call.invalid("Unknown gesture.")
            val photoKey = media(world, call, "photoKey")
            val voiceKey = media(world, call, "voiceKey")
            val spot = (call.json["spot"] as? JsonObject)?.takeIf { kind == GestureKind.POKE || kind == GestureKind.SMOOCH }
                ?.let { Spot(it.getValue("x").jsonPrimitive.double, it.getValue("y").jsonPrimitive.double).rounded }
            val view = world.render(couple, me)
            if (view.theirPet.phase != PetPhase.HATCHED) throw HttpError(409, "not_hatched", "Their pet hasn't hatched yet.")
            val id = try { UUID.fromString(key) } catch (_: IllegalArgumentException) { UUID.nameUUIDFromBytes(key.toByteArray()) }
            val gesture = PendingGesture(
                id = id, kind = kind, photo = photoKey?.let { ByteArray(0) }, spot = spot, createdAt = world.now(),
            )
            val after = Rules.predict(gesture, view)
            val partner = couple.partnerOf(me)
            couple.pets[partner] = couple.pets.getValue(partner).let { pet ->
                pet.copy(glow = after.theirPet.glow, glowAt = after.theirPet.glowAt, mood = after.theirPet.mood, counts = after.theirPet.counts)
            }
            couple.sprinkles = after.sprinkles
            couple.wishes = after.wishes
            world.addPoints(couple, after.level)
            after.daily?.let { couple.daily[me to world.coupleDay(couple)] = it }
            val event = after.recent.first().copy(id = key.uppercase(), sealedText = call.string("sealedText"), photoKey = photoKey, voiceKey = voiceKey)
            couple.idempotent[me to key] = event.id
            world.addEvent(couple, event, me)
            json(GestureResponse.serializer(), GestureResponse(event, world.render(couple, me)))
        }

        routes.get("/v1/events") { call ->
            val events = call.couple.events
            val before = call.query("before")
            val from = if (before == null) 0 else events.indexOfFirst { it.id == before }.let { if (it < 0) events.size else it + 1 }
            json(EventPage.serializer(), EventPage(events.drop(from).take(EventPage.SIZE)))
        }

        routes.post("/v1/moments") { call ->
            val me = call.viewer.id
            val couple = call.couple
            val sealed = call.required("sealed")
            val last = couple.lastMomentAt[me]
            if (last != null && Duration.between(last, world.now()).seconds < Rules.momentCooldown) {
                throw HttpError(409, "too_soon", "You've shared a moment recently. Try again later.")
            }
            couple.lastMomentAt[me] = world.now()
            val event = GestureEvent(
                id = world.nextId("e").uppercase(), fromId = me, moment = Moment.Noticed,
                petId = couple.pets.getValue(couple.partnerOf(me)).id, sealedText = sealed,
                createdAt = world.now(), glowDelta = 0.0, combo = 0,
            )
            world.addEvent(couple, event, me)
            json(GestureResponse.serializer(), GestureResponse(event, world.render(couple, me)))
        }
    }

    /** A media key named in the body, which must be one of this couple's uploads. */
    private fun media(world: World, call: Call, name: String): String? = call.string(name)?.also {
        if (world.media[it]?.coupleId != call.couple.id) throw Call.invalid("Unknown $name.")
    }
}

/**
 * Files [event] as the couple's newest, counts it toward the streak, and tells the live sockets:
 * the new state to both, the event to everyone but [fromId] (everyone when null).
 */
fun World.addEvent(couple: Couple, event: GestureEvent, fromId: String?) {
    couple.events.add(0, event)
    if (fromId != null) markSent(couple, fromId)
    changed(couple)
    val frame = buildJsonObject {
        put("type", kotlinx.serialization.json.JsonPrimitive("gesture"))
        put("event", com.selmelio.core.model.selmelioJson.encodeToJsonElement(GestureEvent.serializer(), event))
    }
    for (member in couple.members) if (member != fromId) live.send(couple.id, member, frame)
}
