/*
 * Stand-in for the backend's pet endpoints: PUT /v1/couple/pet (the sealed design of the pet I make
 * for my partner, their `theirPet` from my side), PUT /v1/couple/pet/talk, POST
 * /v1/couple/pet/deliver (my pet for them becomes their egg) and POST /v1/couple/pet/hatch (my egg
 * hatches). The server only keeps the sealed strings; it can't read them.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Gear
import com.selmelio.core.model.PetPhase
import com.selmelio.core.rules.Rules
import com.selmelio.core.model.Stage

object PetRoutes : RouteModule {
    /** The app refuses sealed designs past this length before sending. */
    private const val SEALED_MAX = 2048

    override fun install(routes: Routes, world: World) {
        routes.put("/v1/couple/pet") { call ->
            val couple = call.couple
            val keeper = couple.partnerOf(call.viewer.id)
            val pet = couple.pets.getValue(keeper)
            val sealed = sealed(call)
            val gear = Gear.of(call.required("gear")) ?: throw Call.invalid("Unknown gear.")
            if (pet.phase != PetPhase.MAKING && call.boolean("redesign") != true) {
                throw HttpError(409, "already_delivered", "This pet is already on its way.")
            }
            couple.pets[keeper] = pet.copy(sealedDesign = sealed, isDesignKnown = false)
            couple.designGear[pet.id] = gear.rawValue
            changed(world, call)
        }

        routes.put("/v1/couple/pet/talk") { call ->
            val couple = call.couple
            val keeper = couple.partnerOf(call.viewer.id)
            val pet = couple.pets.getValue(keeper)
            val sealed = sealed(call)
            if (pet.sealedDesign == null) throw HttpError(409, "design_missing", "Make the pet first.")
            couple.pets[keeper] = pet.copy(sealedTalk = sealed)
            changed(world, call)
        }

        routes.post("/v1/couple/pet/deliver") { call ->
            val couple = call.couple
            val keeper = couple.partnerOf(call.viewer.id)
            val pet = couple.pets.getValue(keeper)
            if (pet.sealedDesign == null) throw HttpError(409, "design_missing", "Make the pet first.")
            if (pet.phase == PetPhase.MAKING) {
                couple.pets[keeper] = pet.copy(phase = PetPhase.EGG, livesWithId = keeper, glowAt = world.now())
                world.log("${call.viewer.id} delivered ${pet.id}")
            }
            changed(world, call)
        }

        routes.post("/v1/couple/pet/hatch") { call ->
            val couple = call.couple
            val me = call.viewer.id
            val pet = couple.pets.getValue(me)
            if (pet.phase == PetPhase.MAKING) throw HttpError(409, "not_ready", "Your egg hasn't arrived yet.")
            if (pet.phase == PetPhase.EGG) {
                val at = world.now()
                couple.pets[me] = pet.copy(
                    phase = PetPhase.HATCHED, livesWithId = me, bornAt = at, stage = Stage.BITTY,
                    glow = World.START_GLOW, glowAt = at, mood = Rules.mood(World.START_GLOW),
                )
            }
            changed(world, call)
        }
    }

    /** The body's `sealed`: an `sm1.` envelope within the app's length cap. */
    private fun sealed(call: Call): String {
        val sealed = call.required("sealed")
        if (!sealed.startsWith("sm1.")) throw Call.invalid("That isn't sealed.")
        if (sealed.length > SEALED_MAX) throw HttpError(413, "too_large", "That's too big to send.")
        return sealed
    }

    private fun changed(world: World, call: Call) = call.couple.let {
        world.changed(it)
        PairRoutes.state(world, it, call.viewer.id)
    }
}
