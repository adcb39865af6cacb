/*
 * Stand-in for the backend's pairing endpoints: POST /v1/invites, POST /v1/invites/{code}/accept
 * (which pairs the two accounts into a couple, each about to make the other's pet), PUT
 * /v1/couple/proof, DELETE /v1/couple and POST /v1/practice (a couple with a stand-in partner whose
 * pets have hatched, so gestures work alone).
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Invite
import com.selmelio.core.model.PetPhase

object PairRoutes : RouteModule {
    /** Invite codes avoid look-alike letters and digits. */
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private const val INVITE_HOURS = 48L

    override fun install(routes: Routes, world: World) {
        routes.post("/v1/invites") { call ->
            val me = call.viewer
            notPaired(world, me.id)
            world.invites.values.removeIf { it.ownerId == me.id }
            var code: String
            do code = (1..6).map { CODE_CHARS[world.randomInt(CODE_CHARS.length)] }.joinToString("") while (code in world.invites)
            world.invites[code] = OpenInvite(code, me.id, world.now().plusSeconds(INVITE_HOURS * 3600))
            json(Invite.serializer(), world.openInvite(me.id)!!)
        }

        routes.post("/v1/invites/{code}/accept") { call ->
            val me = call.viewer
            val invite = world.invites[call.param("code").uppercase()]?.takeIf { it.expiresAt.isAfter(world.now()) }
                ?: throw HttpError(404, "not_found", "That invite code didn't work. Ask for a fresh one.")
            if (invite.ownerId == me.id) throw HttpError(422, "own_invite", "That's your own invite. Send it to your person.")
            notPaired(world, me.id)
            notPaired(world, invite.ownerId)
            for (id in listOf(me.id, invite.ownerId)) world.couplesOf(id).filter { it.practice }.forEach(world::end)
            world.invites.values.removeIf { it.ownerId == me.id || it.ownerId == invite.ownerId }
            val couple = Couple(world.nextId("c"), listOf(invite.ownerId, me.id), world.now(), practice = false)
            couple.pets[invite.ownerId] = world.newPet(invite.ownerId, me.id, PetPhase.MAKING)
            couple.pets[me.id] = world.newPet(me.id, invite.ownerId, PetPhase.MAKING)
            world.couples[couple.id] = couple
            world.log("${invite.ownerId} and ${me.id} paired as ${couple.id}")
            world.changed(couple)
            state(world, couple, me.id)
        }

        routes.put("/v1/couple/proof") { call ->
            call.couple.proofs[call.viewer.id] = call.required("proof")
            world.changed(call.couple)
            state(world, call.couple, call.viewer.id)
        }

        routes.delete("/v1/couple") { call -> world.end(call.couple); ok() }

        routes.post("/v1/practice") { call ->
            val me = call.viewer
            notPaired(world, me.id)
            val couple = world.couplesOf(me.id).firstOrNull { it.practice } ?: run {
                val buddy = Account(world.nextId("u"), "Practice", world.now()).apply { timeZone = me.timeZone }
                world.accounts[buddy.id] = buddy
                Couple(world.nextId("c"), listOf(me.id, buddy.id), world.now(), practice = true).also {
                    it.pets[me.id] = world.newPet(me.id, buddy.id, PetPhase.HATCHED)
                    it.pets[buddy.id] = world.newPet(buddy.id, me.id, PetPhase.HATCHED)
                    world.couples[it.id] = it
                    world.changed(it)
                }
            }
            state(world, couple, me.id)
        }
    }

    /** 409 when [userId] already has a (non-practice) partner. */
    private fun notPaired(world: World, userId: String) {
        if (world.couplesOf(userId).any { !it.practice && !it.bestie }) throw HttpError(409, "already_paired", "Already paired with someone.")
    }

    fun state(world: World, couple: Couple, viewerId: String) =
        json(CoupleState.serializer(), world.render(couple, viewerId))
}
