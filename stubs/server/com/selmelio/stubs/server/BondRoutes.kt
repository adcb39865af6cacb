/*
 * Stand-in for the backend's bonds (besties): GET /v1/bonds lists the caller's partner couple and
 * bestie couples, each a Bond whose id is its couple's id; POST /v1/bonds/invites and POST
 * /v1/bonds/invites/{code}/accept make a bestie couple of two people with public keys who aren't
 * bonded yet; PUT /v1/bonds/{id}/mute and DELETE /v1/bonds/{id} act on the bond in the path. Every
 * other call picks a bestie couple with the X-Selmelio-Bond header (Call.couple).
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Bond
import com.selmelio.core.model.BondsResponse
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Invite
import com.selmelio.core.model.PetPhase

object BondRoutes : RouteModule {
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val INVITE_HOURS = 48L

    class Book {
        val invites = HashMap<String, OpenInvite>()
        /** (user, couple id) muted. */
        val muted = HashSet<Pair<String, String>>()
    }

    override fun install(routes: Routes, world: World) {
        routes.get("/v1/bonds") { call ->
            val me = call.viewer.id
            val book = world.part(Book::class.java, ::Book)
            val bonds = world.couplesOf(me).filter { !it.practice }.map {
                Bond(it.id, if (it.bestie) Bond.Kind.BESTIE else Bond.Kind.PARTNER, it.since, (me to it.id) in book.muted, world.render(it, me))
            }
            json(BondsResponse.serializer(), BondsResponse(bonds))
        }

        routes.post("/v1/bonds/invites") { call ->
            val me = call.viewer
            if (me.publicKey == null) throw HttpError(409, "key_missing", "Set up this phone's key first.")
            val book = world.part(Book::class.java, ::Book)
            book.invites.values.removeIf { it.ownerId == me.id || it.expiresAt.isBefore(world.now()) }
            var code: String
            do code = (1..8).map { CODE_CHARS[world.randomInt(CODE_CHARS.length)] }.joinToString("") while (code in book.invites)
            val invite = OpenInvite(code, me.id, world.now().plusSeconds(INVITE_HOURS * 3600))
            book.invites[code] = invite
            json(Invite.serializer(), Invite(code, BOND_URL + code, invite.expiresAt))
        }

        routes.post("/v1/bonds/invites/{code}/accept") { call ->
            val me = call.viewer
            val book = world.part(Book::class.java, ::Book)
            val invite = book.invites[call.param("code").uppercase()]?.takeIf { it.expiresAt.isAfter(world.now()) }
                ?: throw HttpError(404, "not_found", "That invite code didn't work. Ask for a fresh one.")
            if (invite.ownerId == me.id) throw HttpError(422, "own_invite", "That's your own invite. Send it to your friend.")
            if (me.publicKey == null || world.accounts[invite.ownerId]?.publicKey == null) {
                throw HttpError(409, "key_missing", "One of you hasn't set up a key yet.")
            }
            if (world.couplesOf(me.id).any { !it.practice && invite.ownerId in it.members }) {
                throw HttpError(409, "already_bonded", "You two are bonded already.")
            }
            book.invites.remove(invite.code)
            val couple = Couple(world.nextId("c"), listOf(invite.ownerId, me.id), world.now(), practice = false, bestie = true)
            couple.pets[invite.ownerId] = world.newPet(invite.ownerId, me.id, PetPhase.MAKING)
            couple.pets[me.id] = world.newPet(me.id, invite.ownerId, PetPhase.MAKING)
            world.couples[couple.id] = couple
            world.log("${invite.ownerId} and ${me.id} bonded as besties in ${couple.id}")
            world.changed(couple)
            json(CoupleState.serializer(), world.render(couple, me.id))
        }

        routes.put("/v1/bonds/{id}/mute") { call ->
            val couple = bond(world, call)
            val key = call.viewer.id to couple.id
            val book = world.part(Book::class.java, ::Book)
            if (call.boolean("muted") ?: throw Call.invalid("muted is missing.")) book.muted += key else book.muted -= key
            ok()
        }

        routes.delete("/v1/bonds/{id}") { call ->
            val couple = bond(world, call)
            if (!couple.bestie) throw Call.invalid("Your partner bond ends from the couple settings.")
            world.end(couple)
            ok()
        }
    }

    private fun bond(world: World, call: Call): Couple =
        world.couples[call.param("id")]?.takeIf { call.viewer.id in it.members && !it.practice }
            ?: throw HttpError(404, "not_found", "That bond isn't there anymore.")

    /** A bestie invite link; the app adds its own key fragment. */
    private const val BOND_URL = "https://kindred.example/b/"
}
