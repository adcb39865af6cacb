/*
 * Stand-in for the backend's letters: POST /v1/letters (Idempotency-Key honoured per sender),
 * GET /v1/letters and DELETE /v1/letters/{id}. A letter keeps the opensOn day it was sent with;
 * LetterRules decides which days are allowed and Rules caps how many may wait. The recipient gets
 * the sealed text only from the opening day (couple day) on, and the first such listing is the
 * letter's openedAt; the sender always sees their own and may take it back until it opens.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Letter
import com.selmelio.core.model.LettersResponse
import com.selmelio.core.model.Moment
import com.selmelio.core.rules.LetterRules
import com.selmelio.core.rules.Rules
import java.time.LocalDate

object LetterRoutes : RouteModule {
    private const val SEALED_MAX = 16384

    class Box {
        val letters = ArrayList<Letter>()
        val keys = HashMap<Pair<String, String>, String>()
        var rev = 0
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, _, state -> state.copy(lettersRev = world.of(couple, ::Box).rev) }

        routes.post("/v1/letters") { call ->
            val me = call.viewer.id
            val couple = call.couple
            val box = world.of(couple, ::Box)
            val key = call.header("Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() }
            key?.let { box.keys[me to it] }?.let { id -> return@post letter(box.letters.first { it.id == id }, me) }
            val sealed = call.sealed(SEALED_MAX)
            val opensOn = call.required("opensOn")
            if (!LetterRules.accepts(opensOn, LocalDate.parse(world.coupleDay(couple)))) {
                throw Call.invalid("A letter opens between tomorrow and five years from now.")
            }
            if (box.letters.size >= Rules.lettersPerCouple ||
                box.letters.count { it.fromId == me && it.openedAt == null } >= Rules.unopenedLettersPerSender) {
                throw HttpError(409, "too_many", "That's a lot of letters waiting. Let some open first.")
            }
            val sent = Letter(world.nextId("l"), me, couple.partnerOf(me), opensOn, world.now(), sealed = sealed)
            box.letters += sent
            key?.let { box.keys[me to it] = sent.id }
            box.rev += 1
            world.changed(couple)
            letter(sent, me)
        }

        routes.get("/v1/letters") { call ->
            val couple = call.couple
            val box = world.of(couple, ::Box)
            val today = world.coupleDay(couple)
            var opened = false
            for ((i, l) in box.letters.withIndex()) if (l.toId == call.viewer.id && l.openedAt == null && l.opensOn <= today) {
                box.letters[i] = l.copy(openedAt = world.now())
                world.addEvent(couple, GestureEvent(
                    id = world.nextId("e").uppercase(), fromId = l.fromId, moment = Moment.LetterOpened(l.id),
                    petId = couple.pets.getValue(l.toId).id, createdAt = world.now(), glowDelta = 0.0, combo = 0,
                ), null)
                opened = true
            }
            if (opened) box.rev += 1
            json(LettersResponse.serializer(), LettersResponse(box.letters.sortedByDescending { it.createdAt }.map { shown(it, call.viewer.id) }))
        }

        routes.delete("/v1/letters/{id}") { call ->
            val box = world.of(call.couple, ::Box)
            val found = box.letters.firstOrNull { it.id == call.param("id") && it.fromId == call.viewer.id }
                ?: throw HttpError(404, "not_found", "That letter isn't there anymore.")
            if (found.openedAt != null || found.opensOn <= world.coupleDay(call.couple)) {
                throw HttpError(409, "letter_opened", "That letter has already opened.")
            }
            box.letters.remove(found)
            box.rev += 1
            world.changed(call.couple)
            ok()
        }
    }

    /** The letter for [viewerId]: the recipient gets no sealed text before it opens. */
    private fun letter(l: Letter, viewerId: String) = json(Letter.serializer(), shown(l, viewerId))

    private fun shown(l: Letter, viewerId: String): Letter =
        if (l.fromId == viewerId || l.openedAt != null) l else l.copy(sealed = null)
}
