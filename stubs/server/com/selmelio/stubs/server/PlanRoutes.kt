/*
 * Stand-in for the backend's plans: GET and POST /v1/plans, PUT and DELETE /v1/plans/{id}. A plan
 * is a date or an idea whose sealed body only the phones can open; the server keeps who made it,
 * when it changed and when it was marked done, and bumps the couple's plansRev on each change.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlansResponse
import kotlinx.serialization.json.JsonNull

object PlanRoutes : RouteModule {
    private const val SEALED_MAX = 4096

    class Book {
        val plans = ArrayList<Plan>()
        var rev = 0
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, _, state -> state.copy(plansRev = world.of(couple, ::Book).rev) }

        routes.get("/v1/plans") { call ->
            json(PlansResponse.serializer(), PlansResponse(world.of(call.couple, ::Book).plans.sortedByDescending { it.createdAt }))
        }

        routes.post("/v1/plans") { call ->
            val kind = Plan.Kind.entries.firstOrNull { it.name.lowercase() == call.required("kind") } ?: throw Call.invalid("Unknown kind.")
            val at = world.now()
            val plan = Plan(world.nextId("pl"), kind, call.sealed(SEALED_MAX), call.viewer.id, at, at)
            saved(world, call) { it.plans += plan }
            json(Plan.serializer(), plan)
        }

        routes.put("/v1/plans/{id}") { call ->
            val book = world.of(call.couple, ::Book)
            val i = index(book, call)
            var plan = book.plans[i].copy(updatedAt = world.now())
            if (call.has("sealed") && call.json["sealed"] != JsonNull) plan = plan.copy(sealed = call.sealed(SEALED_MAX))
            call.boolean("done")?.let { done -> plan = plan.copy(doneAt = if (done) plan.doneAt ?: world.now() else null) }
            saved(world, call) { it.plans[i] = plan }
            json(Plan.serializer(), plan)
        }

        routes.delete("/v1/plans/{id}") { call ->
            val book = world.of(call.couple, ::Book)
            val i = index(book, call)
            saved(world, call) { it.plans.removeAt(i) }
            ok()
        }
    }

    private fun index(book: Book, call: Call): Int =
        book.plans.indexOfFirst { it.id == call.param("id") }.takeIf { it >= 0 } ?: throw HttpError(404, "not_found", "That plan isn't there anymore.")

    private fun saved(world: World, call: Call, change: (Book) -> Unit) {
        val book = world.of(call.couple, ::Book)
        change(book)
        book.rev += 1
        world.changed(call.couple)
    }
}
