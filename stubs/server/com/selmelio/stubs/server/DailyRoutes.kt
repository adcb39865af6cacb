/*
 * Stand-in for the backend's daily things: the day's question (GET /v1/questions?before=, PUT
 * /v1/questions/{day}) drawn from the question packs (GET /v1/questions/packs, ETag and
 * If-None-Match -> 304), the day's turn (GET /v1/turns?before=, PUT /v1/turns/{day}: a sealed word or
 * doodle, or `{done: true}` for a dare) in the format and prompt TurnRules deal, and the pet's diary
 * (GET /v1/diary?before=, PUT /v1/couple/pet/diary/{day}) and memories (PUT
 * /v1/couple/pet/memories, a rev check). Answers and turns are revealed once both are in; only
 * today can be answered. Pages run newest first, before the given day.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.DiaryEntry
import com.selmelio.core.model.DiaryResponse
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Moment
import com.selmelio.core.model.QuestionAnswer
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.QuestionPackItem
import com.selmelio.core.model.QuestionPage
import com.selmelio.core.model.QuestionToday
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnEntry
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.model.TurnPage
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.TurnRules
import com.selmelio.core.rules.fnv1a32
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import mockwebserver3.MockResponse

object DailyRoutes : RouteModule {
    private const val SEALED_MAX = 8192

    class Days {
        /** Day -> user -> answer. */
        val answers = HashMap<String, HashMap<String, QuestionAnswer>>()
        val turns = HashMap<String, HashMap<String, TurnEntry>>()
        val revealed = HashMap<Pair<String, String>, Instant>()
        val diary = ArrayList<DiaryEntry>()
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, viewer, state ->
            val day = world.coupleDay(couple)
            val mine = world.of(couple, ::Days).answers[day].orEmpty()
            state.copy(
                question = QuestionToday(day, questionId(couple, day), viewer in mine, couple.partnerOf(viewer) in mine),
                packsRev = Catalogue.PACKS_REV,
            )
        }

        routes.get("/v1/questions/packs") { call ->
            call.viewer
            tagged(call, Catalogue.PACKS_REV) {
                // The catalog's serializer only reads, so its wire form {rev, questions} is built here.
                buildJsonObject {
                    put("rev", JsonPrimitive(Catalogue.PACKS_REV))
                    put("questions", selmelioJson.encodeToJsonElement(ListSerializer(QuestionPackItem.serializer()), Catalogue.questions))
                }
            }
        }

        routes.get("/v1/questions") { call ->
            val couple = call.couple
            val days = world.of(couple, ::Days)
            val today = world.coupleDay(couple)
            val page = pageDays(days.answers.keys + today, call.query("before"), QuestionPage.SIZE)
            json(QuestionPage.serializer(), QuestionPage(today, page.map { question(world, couple, days, it, call.viewer.id) }))
        }

        routes.put("/v1/questions/{day}") { call ->
            val couple = call.couple
            val day = today(world, call)
            val days = world.of(couple, ::Days)
            val sealed = call.sealed(SEALED_MAX)
            val answers = days.answers.getOrPut(day) { HashMap() }
            answers[call.viewer.id] = QuestionAnswer(sealed, world.now())
            if (answers.size == couple.members.size && ("q" to day) !in days.revealed) {
                days.revealed["q" to day] = world.now()
                world.addEvent(couple, GestureEvent(
                    id = world.nextId("e").uppercase(), fromId = call.viewer.id, moment = Moment.Question(day),
                    petId = couple.pets.getValue(couple.partnerOf(call.viewer.id)).id, createdAt = world.now(), glowDelta = 0.0, combo = 0,
                ), call.viewer.id)
            } else world.changed(couple)
            json(QuestionDay.serializer(), question(world, couple, days, day, call.viewer.id))
        }

        routes.get("/v1/turns") { call ->
            val couple = call.couple
            val days = world.of(couple, ::Days)
            val today = world.coupleDay(couple)
            val page = pageDays(days.turns.keys + today, call.query("before"), TurnPage.PAGE_SIZE)
            json(TurnPage.serializer(), TurnPage(today, page.map { turn(couple, days, it, call.viewer.id) }))
        }

        routes.put("/v1/turns/{day}") { call ->
            val couple = call.couple
            val day = today(world, call)
            val days = world.of(couple, ::Days)
            val entry = if (format(couple, day) == TurnFormat.DARE) {
                if (call.boolean("done") != true) throw Call.invalid("A dare is marked done.")
                TurnEntry(done = true, at = world.now())
            } else TurnEntry(sealed = call.sealed(SEALED_MAX), done = true, at = world.now())
            val entries = days.turns.getOrPut(day) { HashMap() }
            entries[call.viewer.id] = entry
            if (entries.size == couple.members.size) days.revealed.putIfAbsent("t" to day, world.now())
            world.changed(couple)
            json(TurnDay.serializer(), turn(couple, days, day, call.viewer.id))
        }

        routes.get("/v1/diary") { call ->
            val before = call.query("before")
            val pages = world.of(call.couple, ::Days).diary.filter { before == null || it.day < before }
            json(DiaryResponse.serializer(), DiaryResponse(pages.sortedByDescending { it.day }.take(QuestionPage.SIZE)))
        }

        // My pet (the one I keep) writes its page for a day; a page is written once.
        routes.put("/v1/couple/pet/diary/{day}") { call ->
            val day = call.param("day").also { if (!isDay(it) || it > world.coupleDay(call.couple)) throw Call.invalid("That day isn't here yet.") }
            val pet = call.couple.pets.getValue(call.viewer.id)
            val diary = world.of(call.couple, ::Days).diary
            if (diary.any { it.petId == pet.id && it.day == day }) throw HttpError(409, "already_written", "That page is written.")
            val page = DiaryEntry(pet.id, day, call.sealed(SEALED_MAX), world.now())
            diary += page
            world.changed(call.couple)
            json(DiaryEntry.serializer(), page)
        }

        routes.put("/v1/couple/pet/memories") { call ->
            val couple = call.couple
            val pet = couple.pets.getValue(call.viewer.id)
            val rev = call.number("rev")?.toInt() ?: throw Call.invalid("rev is missing.")
            if (rev != pet.memoriesRev) throw HttpError(409, "stale", "Memories changed on the other phone.")
            couple.pets[call.viewer.id] = pet.copy(sealedMemories = call.sealed(SEALED_MAX), memoriesRev = pet.memoriesRev + 1)
            call.changedState()
        }
    }

    /** A 304 when the client's If-None-Match names [rev], else the body with its ETag. */
    fun tagged(call: Call, rev: String, body: () -> kotlinx.serialization.json.JsonElement): MockResponse {
        val etag = "\"$rev\""
        if (call.header("If-None-Match")?.split(',')?.any { it.trim() == etag } == true) {
            return MockResponse.Builder().code(304).setHeader("ETag", etag).build()
        }
        return MockResponse.Builder().code(200).setHeader("Content-Type", "application/json").setHeader("ETag", etag)
            .body(selmelioJson.encodeToString(kotlinx.serialization.json.JsonElement.serializer(), body())).build()
    }

    /** The path's day, which must be the couple's today. */
    private fun today(world: World, call: Call): String =
        call.param("day").takeIf { it == world.coupleDay(call.couple) } ?: throw Call.invalid("Only today's can be answered.")

    private fun isDay(s: String) = try { LocalDate.parse(s).toString() == s } catch (_: Exception) { false }

    private fun pageDays(days: Set<String>, before: String?, size: Int) =
        days.filter { before == null || it < before }.sortedDescending().take(size)

    /** The day's pack question, the same for both partners. */
    private fun questionId(couple: Couple, day: String): Int =
        Catalogue.questions[(fnv1a32(couple.id + day) % Catalogue.questions.size).toInt()].id

    private fun question(world: World, couple: Couple, days: Days, day: String, viewer: String): QuestionDay {
        val answers = days.answers[day].orEmpty()
        val revealedAt = days.revealed["q" to day]
        val partner = couple.partnerOf(viewer)
        return QuestionDay(day, questionId(couple, day), answers[viewer], answers[partner]?.takeIf { revealedAt != null }, partner in answers, revealedAt)
    }

    /** The turn format: the rotation counted in days since the couple began. */
    private fun format(couple: Couple, day: String): TurnFormat =
        TurnRules.format(ChronoUnit.DAYS.between(LocalDate.ofInstant(couple.since, ZoneOffset.UTC), LocalDate.parse(day)).toInt())

    private fun turn(couple: Couple, days: Days, day: String, viewer: String): TurnDay {
        val format = format(couple, day)
        val entries = days.turns[day].orEmpty()
        val revealedAt = days.revealed["t" to day]
        val partner = couple.partnerOf(viewer)
        return TurnDay(day, format.raw, TurnRules.promptId(couple.id, day, format), entries[viewer],
            entries[partner]?.takeIf { revealedAt != null }, partner in entries, revealedAt)
    }
}
