/*
 * Stand-in for the backend's double dates, two partner couples following each other: GET
 * /v1/doubles, POST /v1/doubles/invites and /v1/doubles/invites/{code}/accept, PUT
 * /v1/doubles/{id}/card (our card, sealed under the double's key, shown to the other couple) and
 * /key (the double key sealed for our own couple), POST /v1/doubles/{id}/visit (our pets visit
 * them today) and DELETE /v1/doubles/{id}. Each couple sees the other couple's streak, level and
 * pets; none of these calls carries the bond header, so they are about the partner couple.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.DoubleCouple
import com.selmelio.core.model.DoubleDate
import com.selmelio.core.model.DoubleInvite
import com.selmelio.core.model.DoublePet
import com.selmelio.core.model.DoublesResponse
import java.time.Instant

object DoubleRoutes : RouteModule {
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val INVITE_HOURS = 48L

    class Link(val id: String, val couples: List<String>, val since: Instant) {
        val cards = HashMap<String, String>()
        val keys = HashMap<String, String>()
        val visits = HashMap<String, String>()
    }

    class Book {
        /** Code -> (couple id, expiry). */
        val invites = HashMap<String, Pair<String, Instant>>()
        val links = LinkedHashMap<String, Link>()
        val revs = HashMap<String, Int>()
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, _, state -> state.copy(doublesRev = book(world).revs[couple.id] ?: 0) }

        routes.get("/v1/doubles") { call ->
            val couple = call.couple
            json(DoublesResponse.serializer(), DoublesResponse(book(world).links.values.filter { couple.id in it.couples }.map { date(world, it, couple) }))
        }

        routes.post("/v1/doubles/invites") { call ->
            val couple = partnerCouple(call)
            val book = book(world)
            var code: String
            do code = (1..8).map { CODE_CHARS[world.randomInt(CODE_CHARS.length)] }.joinToString("") while (code in book.invites)
            val until = world.now().plusSeconds(INVITE_HOURS * 3600)
            book.invites[code] = couple.id to until
            json(DoubleInvite.serializer(), DoubleInvite(code, until))
        }

        routes.post("/v1/doubles/invites/{code}/accept") { call ->
            val couple = partnerCouple(call)
            val book = book(world)
            val (other, until) = book.invites[call.param("code").uppercase()]?.takeIf { it.second.isAfter(world.now()) && it.first in world.couples }
                ?: throw HttpError(404, "not_found", "That invite code didn't work. Ask for a fresh one.")
            if (other == couple.id) throw HttpError(422, "own_invite", "That's your own invite.")
            if (book.links.values.any { couple.id in it.couples && other in it.couples }) throw HttpError(409, "already_linked", "You follow them already.")
            book.invites.remove(call.param("code").uppercase())
            val link = Link(world.nextId("d"), listOf(other, couple.id), world.now())
            book.links[link.id] = link
            changed(world, link)
            json(DoubleDate.serializer(), date(world, link, couple))
        }

        routes.put("/v1/doubles/{id}/card") { call ->
            val (link, couple) = link(world, call)
            link.cards[couple.id] = call.sealed(2048)
            changed(world, link)
            ok()
        }

        routes.put("/v1/doubles/{id}/key") { call ->
            val (link, couple) = link(world, call)
            link.keys[couple.id] = call.sealed(256)
            changed(world, link)
            ok()
        }

        routes.post("/v1/doubles/{id}/visit") { call ->
            val (link, couple) = link(world, call)
            link.visits[couple.id] = world.coupleDay(couple)
            changed(world, link)
            json(DoubleDate.serializer(), date(world, link, couple))
        }

        routes.delete("/v1/doubles/{id}") { call ->
            val (link, _) = link(world, call)
            book(world).links.remove(link.id)
            changed(world, link)
            ok()
        }
    }

    private fun book(world: World) = world.part(Book::class.java, ::Book)

    private fun partnerCouple(call: Call): Couple =
        call.couple.takeIf { !it.practice && !it.bestie } ?: throw HttpError(409, "not_for_besties", "Double dates are for partners.")

    private fun link(world: World, call: Call): Pair<Link, Couple> {
        val couple = call.couple
        val link = book(world).links[call.param("id")]?.takeIf { couple.id in it.couples }
            ?: throw HttpError(404, "not_found", "That double date isn't there anymore.")
        return link to couple
    }

    private fun changed(world: World, link: Link) {
        for (id in link.couples) world.couples[id]?.let { book(world).revs[id] = (book(world).revs[id] ?: 0) + 1; world.changed(it) }
    }

    /** The double as [couple] sees it: the other couple's card, streak, level and pets, our own key. */
    private fun date(world: World, link: Link, couple: Couple): DoubleDate {
        val otherId = link.couples.first { it != couple.id }
        val other = world.couples[otherId]
        val view = other?.let { world.render(it, it.members.first()) }
        return DoubleDate(
            id = link.id, since = link.since, card = link.cards[otherId], key = link.keys[couple.id],
            visitDay = link.visits[otherId], myVisitDay = link.visits[couple.id],
            couple = DoubleCouple(view?.streak?.days ?: 0, view?.level?.level ?: 0,
                view?.let { listOf(it.myPet, it.theirPet).map { p -> DoublePet(p.id, p.mood) } }.orEmpty()),
        )
    }
}
