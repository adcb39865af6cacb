/*
 * Stand-in for the backend's keepsakes: GET /v1/scrapbook?before= (hatchings, photos, notes and
 * couple moments from the couple's own history, newest first), GET /v1/adventures?before= and POST
 * /v1/adventures/{id}/seen (once both pets have hatched, each couple day the pets bring back a
 * souvenir from a place, picked from the day like the app's own lists), and GET /v1/season (the
 * Catalogue season; its goal counts the couple's hugs since it began and pays its reward once).
 * CoupleState carries today's adventure and the season's progress.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Adventure
import com.selmelio.core.model.Adventures
import com.selmelio.core.model.AdventuresPage
import com.selmelio.core.model.CoupleSeason
import com.selmelio.core.model.Moment
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.Scrapbook
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.model.SeasonResponse
import com.selmelio.core.model.GestureKind
import com.selmelio.core.rules.Rules
import com.selmelio.core.rules.fnv1a32
import java.time.Instant

object KeepsakeRoutes : RouteModule {
    private const val PAGE = 30

    class Trips {
        /** Newest first. */
        val adventures = ArrayList<Adventure>()
        val seenBy = HashMap<String, MutableSet<String>>()
        var seasonId: String? = null
        var seasonDoneAt: Instant? = null
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, viewer, state ->
            val today = trip(world, couple)
            val season = season(world, couple)
            state.copy(
                adventure = today?.let { seen(world, couple, it, viewer) },
                season = CoupleSeason(season.id, season.goal.progress, season.goal.target, season.goal.doneAt),
                sprinkles = couple.sprinkles,
            )
        }

        routes.get("/v1/scrapbook") { call ->
            val before = call.query("before")?.toLongOrNull()?.let(Instant::ofEpochSecond)
            val entries = scrapbook(world, call.couple, call.viewer.id).filter { before == null || it.createdAt.isBefore(before) }
            json(Scrapbook.serializer(), Scrapbook(entries.take(PAGE)))
        }

        routes.get("/v1/adventures") { call ->
            val couple = call.couple
            trip(world, couple)
            val before = call.query("before")
            val list = world.of(couple, ::Trips).adventures.filter { before == null || it.day < before }
            json(AdventuresPage.serializer(), AdventuresPage(list.take(PAGE).map { seen(world, couple, it, call.viewer.id) }))
        }

        routes.post("/v1/adventures/{id}/seen") { call ->
            val trips = world.of(call.couple, ::Trips)
            val id = call.param("id").takeIf { id -> trips.adventures.any { it.id == id } }
                ?: throw HttpError(404, "not_found", "There's no such adventure.")
            trips.seenBy.getOrPut(id) { HashSet() } += call.viewer.id
            world.changed(call.couple)
            ok()
        }

        routes.get("/v1/season") { call -> json(SeasonResponse.serializer(), SeasonResponse(season(world, call.couple))) }
    }

    /** The souvenir ids [userId] has seen, for the shelf. */
    fun souvenirs(world: World, couple: Couple, userId: String): List<String> = world.of(couple, ::Trips).let { trips ->
        trips.adventures.filter { userId in trips.seenBy[it.id].orEmpty() }.map { it.souvenir.toString() }.distinct()
    }

    private fun seen(world: World, couple: Couple, a: Adventure, viewer: String) =
        a.copy(seen = viewer in world.of(couple, ::Trips).seenBy[a.id].orEmpty())

    /** Today's adventure, made on the first look once both pets have hatched. */
    private fun trip(world: World, couple: Couple): Adventure? {
        if (couple.pets.values.any { it.phase != PetPhase.HATCHED }) return null
        val trips = world.of(couple, ::Trips)
        val day = world.coupleDay(couple)
        trips.adventures.firstOrNull { it.day == day }?.let { return it }
        val hash = fnv1a32(couple.id + day)
        val trip = Adventure(world.nextId("a"), day, (hash % Adventures.souvenirNames.size).toInt(),
            ((hash / Adventures.souvenirNames.size) % Adventures.placeNames.size).toInt(), false)
        trips.adventures.add(0, trip)
        return trip
    }

    /** The running season with the couple's hugs since it began; reaching the goal pays once. */
    private fun season(world: World, couple: Couple): com.selmelio.core.model.Season {
        val at = world.now()
        val trips = world.of(couple, ::Trips)
        val plain = Catalogue.season(at, 0, null)
        if (trips.seasonId != plain.id) { trips.seasonId = plain.id; trips.seasonDoneAt = null }
        val hugs = couple.events.count { it.isHug && !it.createdAt.isBefore(plain.from) }
        if (hugs >= Catalogue.SEASON_TARGET && trips.seasonDoneAt == null) {
            trips.seasonDoneAt = at
            couple.sprinkles += Catalogue.seasonReward.sprinkles
            world.of(couple, ShopRoutes::Wardrobe).owned += Catalogue.seasonReward.gear
        }
        return Catalogue.season(at, hugs, trips.seasonDoneAt)
    }

    /** What the couple's history holds, as [viewer] keeps it: their pet's hatching and the shared moments. */
    private fun scrapbook(world: World, couple: Couple, viewer: String): List<ScrapbookEntry> {
        val pet = world.render(couple, viewer).myPet
        val entries = ArrayList<ScrapbookEntry>()
        pet.bornAt?.let { entries += ScrapbookEntry("hatched-${pet.id}", "hatched", createdAt = it, petId = pet.id, mood = pet.mood, stage = pet.stage) }
        for (e in couple.events) {
            val kind = when {
                e.photoKey != null -> "photo"
                e.moment == Moment.Gesture(GestureKind.NOTE) && e.sealedText != null -> "note"
                e.moment == Moment.Noticed -> "moment"
                else -> continue
            }
            entries += ScrapbookEntry(e.id, kind, createdAt = e.createdAt, petId = e.petId, mood = Rules.mood(pet.glow),
                photoKey = e.photoKey, sealed = e.sealedText)
        }
        for (a in world.of(couple, ::Trips).adventures) if (viewer in world.of(couple, ::Trips).seenBy[a.id].orEmpty()) {
            entries += ScrapbookEntry(a.id, "adventure", createdAt = java.time.LocalDate.parse(a.day).atStartOfDay(java.time.ZoneOffset.UTC).toInstant(),
                petId = pet.id, mood = pet.mood, souvenir = a.souvenir, place = a.place)
        }
        return entries.sortedByDescending { it.createdAt }
    }
}
