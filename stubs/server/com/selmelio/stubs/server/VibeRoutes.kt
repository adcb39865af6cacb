/*
 * Stand-in for the backend's vibes and baby: PUT and DELETE /v1/vibe (a sealed vibe check that
 * holds for a day, shown as `vibes.me` / `vibes.partner` and filed as a vibe event), GET
 * /v1/vibes?before= (the feed, newest first), and the baby: POST /v1/baby proposes one (both pets
 * hatched, partner couples only), PUT renames it, POST /v1/baby/accept turns the partner's
 * proposal into an egg, DELETE /v1/baby/proposal withdraws it. The egg hatches a day after it was
 * accepted; its stage grows with its days as BabyRules has it.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Baby
import com.selmelio.core.model.BabyPhase
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Moment
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.VibeEntry
import com.selmelio.core.model.VibeState
import com.selmelio.core.model.Vibes
import com.selmelio.core.model.VibesPage
import com.selmelio.core.rules.BabyRules
import java.time.Duration
import java.time.Instant

object VibeRoutes : RouteModule {
    private const val SEALED_MAX = 2048
    private const val VIBE_SECONDS = 24 * 3600L
    private const val PAGE = 50

    class Feed {
        val now = HashMap<String, VibeState>()
        /** Newest first. */
        val entries = ArrayList<VibeEntry>()
        var baby: Baby? = null
        var eggSince: Instant? = null
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, viewer, state ->
            val feed = world.of(couple, ::Feed)
            val at = world.now()
            fun live(id: String) = feed.now[id]?.takeIf { it.expiresAt.isAfter(at) }
            state.copy(vibes = Vibes(live(viewer), live(couple.partnerOf(viewer))), baby = baby(feed, at))
        }

        routes.put("/v1/vibe") { call ->
            val me = call.viewer.id
            val couple = call.couple
            val feed = world.of(couple, ::Feed)
            val sealed = call.sealed(SEALED_MAX)
            val at = world.now()
            feed.now[me] = VibeState(sealed, at, at.plusSeconds(VIBE_SECONDS))
            feed.entries.add(0, VibeEntry(world.nextId("v"), me, sealed, at))
            world.addEvent(couple, GestureEvent(
                id = world.nextId("e").uppercase(), fromId = me, moment = Moment.VibeSet,
                petId = couple.pets.getValue(couple.partnerOf(me)).id, sealedText = sealed, createdAt = at, glowDelta = 0.0, combo = 0,
            ), me)
            call.state()
        }

        routes.delete("/v1/vibe") { call ->
            world.of(call.couple, ::Feed).now.remove(call.viewer.id)
            call.changedState()
        }

        routes.get("/v1/vibes") { call ->
            val before = call.query("before")?.toLongOrNull()?.let(Instant::ofEpochSecond)
            val entries = world.of(call.couple, ::Feed).entries
            json(VibesPage.serializer(), VibesPage(entries.filter { before == null || it.createdAt.isBefore(before) }.take(PAGE)))
        }

        routes.post("/v1/baby") { call ->
            val couple = call.couple
            if (couple.bestie) throw HttpError(409, "not_for_besties", "Babies are for partners.")
            if (couple.pets.values.any { it.phase != PetPhase.HATCHED }) throw HttpError(409, "not_ready", "Both pets need to hatch first.")
            val feed = world.of(couple, ::Feed)
            if (feed.baby != null) throw HttpError(409, "baby_exists", "There's already a baby on the way.")
            feed.baby = Baby(world.nextId("b"), BabyPhase.PROPOSED, call.viewer.id, call.sealed(SEALED_MAX))
            call.changedState()
        }

        routes.put("/v1/baby") { call ->
            val feed = world.of(call.couple, ::Feed)
            val baby = feed.baby ?: throw HttpError(404, "not_found", "There's no baby yet.")
            feed.baby = baby.copy(sealed = call.sealed(SEALED_MAX))
            call.changedState()
        }

        routes.post("/v1/baby/accept") { call ->
            val couple = call.couple
            val feed = world.of(couple, ::Feed)
            val baby = feed.baby?.takeIf { it.phase == BabyPhase.PROPOSED } ?: throw HttpError(404, "not_found", "There's no proposal.")
            if (baby.proposedBy == call.viewer.id) throw HttpError(409, "own_proposal", "Your partner has to say yes.")
            val (a, b) = couple.members.map { couple.pets.getValue(it).id }
            feed.baby = baby.copy(phase = BabyPhase.EGG, parentA = a, parentB = b)
            feed.eggSince = world.now()
            call.changedState()
        }

        routes.delete("/v1/baby/proposal") { call ->
            val feed = world.of(call.couple, ::Feed)
            if (feed.baby?.phase != BabyPhase.PROPOSED) throw HttpError(404, "not_found", "There's no proposal.")
            feed.baby = null
            call.changedState()
        }
    }

    /** The baby as of [at]: the egg hatches a day after it was accepted, then grows by days. */
    private fun baby(feed: Feed, at: Instant): Baby? {
        val baby = feed.baby ?: return null
        val since = feed.eggSince ?: return baby
        val hatchedAt = since.plusSeconds(24 * 3600)
        if (at.isBefore(hatchedAt)) return baby
        val days = Duration.between(hatchedAt, at).toDays().toInt()
        return baby.copy(phase = BabyPhase.HATCHED, hatchedAt = hatchedAt, days = days, stage = BabyRules.stage(days))
    }
}
