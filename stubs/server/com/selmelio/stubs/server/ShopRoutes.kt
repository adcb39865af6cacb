/*
 * Stand-in for the backend's shop, shelf and room, priced from Catalogue and RoomCatalog: GET
 * /v1/gear (the dropped gear's art, ETag and If-None-Match -> 304), GET /v1/shop, POST
 * /v1/shop/buy (an outfit joins the couple's wardrobe, a treat goes straight to the partner's pet
 * as glow and a treat event; either costs its price in sprinkles), POST /v1/shop/wear (dresses
 * the pet I made, in a piece the couple owns), GET /v1/shelf and /v1/shelf/partner (sets and how
 * far each of us is), POST /v1/shelf/{id}/claim (a finished set's reward, once per person), and
 * GET and PUT /v1/room with POST /v1/room/buy (the room layout is sealed; the rev guards it).
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearArtSerializer
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.Moment
import com.selmelio.core.model.RoomCatalog
import com.selmelio.core.model.RoomResponse
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.ShelfClaim
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem
import com.selmelio.core.rules.Rules
import com.selmelio.core.rules.projectedGlow
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ShopRoutes : RouteModule {
    private const val ROOM_MAX = 4096

    class Wardrobe {
        val owned = LinkedHashSet<String>()
        /** Finish -> the pieces the couple has in it (an egg's prize), in the order they came. */
        val finishes = HashMap<Finish, LinkedHashSet<String>>()
        /** User -> set id -> when its reward was claimed. */
        val claims = HashMap<String, HashMap<String, Instant>>()
        val room = LinkedHashSet(RoomCatalog.freeIds)
        var roomSealed: String? = null
        var roomRev = 0
    }

    override fun install(routes: Routes, world: World) {
        world.decorations += { couple, _, state -> state.copy(gearRev = Catalogue.GEAR_REV, roomRev = world.of(couple, ::Wardrobe).roomRev) }

        routes.get("/v1/gear") { call ->
            call.viewer
            DailyRoutes.tagged(call, Catalogue.GEAR_REV) {
                // GearCatalogSerializer only reads, so the wire form {rev, gear: [{id, art, name}]} is built here.
                buildJsonObject {
                    put("rev", Catalogue.GEAR_REV)
                    put("gear", JsonArray(Catalogue.gearArts.map { (id, art) ->
                        buildJsonObject { put("id", id); put("art", GearArtSerializer.toJson(art)); Catalogue.gearNames[id]?.let { put("name", it) } }
                    }))
                }
            }
        }

        routes.get("/v1/shop") { call -> shop(world, call.couple) }

        routes.post("/v1/shop/buy") { call ->
            val couple = call.couple
            val me = call.viewer.id
            val item = Catalogue.shopItem(call.required("itemId")) ?: throw HttpError(404, "not_found", "That isn't in the shop.")
            val wardrobe = world.of(couple, ::Wardrobe)
            if (item.kind == ShopItem.Kind.OUTFIT && item.id in wardrobe.owned) throw HttpError(409, "already_owned", "You have that already.")
            pay(couple, item.price)
            if (item.kind == ShopItem.Kind.OUTFIT) {
                wardrobe.owned += item.id
                call.changedState()
            } else {
                val partner = couple.partnerOf(me)
                val pet = couple.pets.getValue(partner)
                val at = world.now()
                val before = projectedGlow(pet, at)
                val glow = minOf(Rules.maxGlow, before + (item.glow ?: 0.0))
                couple.pets[partner] = pet.copy(glow = glow, glowAt = at, mood = Rules.mood(glow))
                world.addEvent(couple, GestureEvent(
                    id = world.nextId("e").uppercase(), fromId = me, moment = Moment.Treat(item.id), petId = pet.id,
                    createdAt = at, glowDelta = glow - before, combo = 0,
                ), me)
                call.state()
            }
        }

        routes.post("/v1/shop/wear") { call ->
            val couple = call.couple
            val gear = Gear.of(call.required("gear")) ?: throw Call.invalid("Unknown gear.")
            val finish = call.string("finish")?.let { raw -> Finish.entries.firstOrNull { it.rawValue == raw } ?: throw Call.invalid("Unknown finish.") }
            if (gear !in Gear.free && gear.rawValue !in world.of(couple, ::Wardrobe).owned) throw HttpError(409, "not_owned", "Buy it first.")
            if (finish != null && finish !in shelf(world, couple, call.viewer.id).ownedFinishes[gear].orEmpty()) {
                throw HttpError(409, "not_owned", "That finish isn't on your shelf yet.")
            }
            val keeper = couple.partnerOf(call.viewer.id)
            couple.pets[keeper] = couple.pets.getValue(keeper).copy(outfit = gear, finish = finish)
            call.changedState()
        }

        routes.get("/v1/shelf") { call -> json(Shelf.serializer(), shelf(world, call.couple, call.viewer.id)) }
        routes.get("/v1/shelf/partner") { call -> json(Shelf.serializer(), shelf(world, call.couple, call.couple.partnerOf(call.viewer.id))) }

        routes.post("/v1/shelf/{id}/claim") { call ->
            val couple = call.couple
            val set = shelf(world, couple, call.viewer.id).sets.firstOrNull { it.id == call.param("id") }
                ?: throw HttpError(404, "not_found", "There's no such set.")
            if (!set.isFinished) throw HttpError(409, "not_finished", "That set isn't finished yet.")
            if (set.claimedAt != null) throw HttpError(409, "already_claimed", "You've claimed that one.")
            world.of(couple, ::Wardrobe).claims.getOrPut(call.viewer.id) { HashMap() }[set.id] = world.now()
            couple.sprinkles += set.reward.sprinkles
            world.changed(couple)
            val shelf = shelf(world, couple, call.viewer.id)
            json(ShelfClaim.serializer(), ShelfClaim(shelf.sets, shelf.stickers, couple.sprinkles))
        }

        routes.get("/v1/room") { call -> room(world, call.couple) }

        routes.post("/v1/room/buy") { call ->
            val couple = call.couple
            val item = RoomCatalog.item(call.required("itemId")) ?: throw HttpError(404, "not_found", "That isn't in the catalogue.")
            val wardrobe = world.of(couple, ::Wardrobe)
            if (item.id in wardrobe.room) throw HttpError(409, "already_owned", "You have that already.")
            pay(couple, item.price)
            wardrobe.room += item.id
            wardrobe.roomRev += 1
            world.changed(couple)
            room(world, couple)
        }

        routes.put("/v1/room") { call ->
            val couple = call.couple
            val wardrobe = world.of(couple, ::Wardrobe)
            val rev = call.number("rev")?.toInt() ?: throw Call.invalid("rev is missing.")
            if (rev != wardrobe.roomRev) throw HttpError(409, "stale_room", "The room changed on the other phone.")
            wardrobe.roomSealed = call.sealed(ROOM_MAX)
            wardrobe.roomRev += 1
            world.changed(couple)
            room(world, couple)
        }
    }

    private fun pay(couple: Couple, price: Int) {
        if (couple.sprinkles < price) throw HttpError(409, "not_enough_sprinkles", "Not enough sprinkles yet.")
        couple.sprinkles -= price
    }

    private fun shop(world: World, couple: Couple) =
        json(Shop.serializer(), Shop(Catalogue.shopItems, world.of(couple, ::Wardrobe).owned.toList(), couple.sprinkles))

    private fun room(world: World, couple: Couple) = world.of(couple, ::Wardrobe).let {
        json(RoomResponse.serializer(), RoomResponse(RoomCatalog.items, it.room.toList(), it.roomSealed, it.roomRev, couple.sprinkles))
    }

    /** [userId]'s shelf: the couple's wardrobe, the souvenirs they saw, and their own claims. */
    fun shelf(world: World, couple: Couple, userId: String): Shelf {
        val owned = world.of(couple, ::Wardrobe).owned
        val finishes = world.of(couple, ::Wardrobe).finishes
        val claims = world.of(couple, ::Wardrobe).claims[userId].orEmpty()
        val souvenirs = KeepsakeRoutes.souvenirs(world, couple, userId)
        val sets = Catalogue.shelfSets.map { spec ->
            val have = when (spec.kind) {
                "outfit" -> spec.items.filter { it in owned }
                "souvenir" -> souvenirs
                "finish" -> finishes[spec.finish].orEmpty().toList()
                else -> emptyList()
            }
            Shelf.ShelfSet(spec.id, spec.kind, spec.items, spec.need, have, spec.reward, claims[spec.id]?.epochSecond?.toDouble())
        }
        return Shelf(sets, sets.filter { it.claimedAt != null }.map { it.reward.sticker })
    }
}
