/*
 * Stand-in for the catalogue the backend ships: outfits for sale (the built-in gear the app draws,
 * free pieces excepted), treats (Treats.ids) with the glow they give, the room furniture
 * (RoomCatalog, the same list the app carries), one dropped gear drawn from GearArt layers, the
 * question packs, the shelf sets with their rewards and the running season. Prices and rewards are
 * plain round numbers; the revs are fixed because the data never changes while the server runs.
 */
package com.selmelio.stubs.server

import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearArt
import com.selmelio.core.model.GearColor
import com.selmelio.core.model.QuestionPackItem
import com.selmelio.core.model.Season
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.ShopItem
import com.selmelio.core.model.Treats
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object Catalogue {
    /** The ETag of GET /v1/gear and CoupleState.gearRev. */
    const val GEAR_REV = "1"
    /** The ETag of GET /v1/questions/packs and CoupleState.packsRev. */
    const val PACKS_REV = "1"

    /** The one dropped gear: a sprout on the pet's head, the season's reward. */
    val sprout: Gear = Gear.of("sprout")!!
    val gearArts: Map<String, GearArt> = mapOf(
        sprout.rawValue to GearArt(layers = listOf(
            GearArt.Layer(d = "M50 20 C40 10 30 14 32 22 C40 24 46 22 50 20 Z", fill = GearColor("#3DDC97")),
            GearArt.Layer(d = "M50 20 C60 10 70 14 68 22 C60 24 54 22 50 20 Z", fill = GearColor("#3DDC97")),
        )),
    )
    val gearNames: Map<String, String> = mapOf(sprout.rawValue to "Sprout")

    /** Paid outfits: every built-in piece that isn't free, dearer down the list. */
    val outfits: List<ShopItem> = Gear.builtIn.filter { it !in Gear.free }.mapIndexed { i, gear ->
        ShopItem(gear.rawValue, gear.rawValue.replaceFirstChar { it.uppercase() }, ShopItem.Kind.OUTFIT, 60 + 20 * i, gear, rare = i >= 10)
    }

    /** Treats: a price and the glow they give the partner's pet. */
    val treats: List<ShopItem> = Treats.ids.mapIndexed { i, id ->
        ShopItem(id, id.replaceFirstChar { it.uppercase() }, ShopItem.Kind.TREAT, 10 + 5 * i, null, glow = 8.0 + 2 * i)
    }

    val shopItems: List<ShopItem> = outfits + treats

    fun shopItem(id: String): ShopItem? = shopItems.firstOrNull { it.id == id }

    /** Pack questions: id (from 1000), category, English text. */
    val questions: List<QuestionPackItem> = listOf(
        "sweet" to "What's a small thing I do that makes your day?",
        "silly" to "If our pet had a job, what would it be?",
        "deep" to "What do you want us to still be doing in ten years?",
        "memories" to "What's your favourite memory of us this year?",
        "future" to "Where should our next trip be?",
        "wouldYouRather" to "Would you rather have breakfast in bed or a picnic at sunset?",
    ).mapIndexed { i, (category, text) -> QuestionPackItem(1000 + i, category, mapOf("en" to text)) }

    /** A shelf set as the catalogue has it; `have` is filled per couple. */
    class SetSpec(val id: String, val kind: String, val items: List<String>, val need: Int, val reward: Shelf.Reward, val finish: Finish? = null)

    val shelfSets: List<SetSpec> = listOf(
        SetSpec("wardrobe", "outfit", outfits.take(5).map { it.id }, 5, Shelf.Reward(50, "wardrobe")),
        SetSpec("shinyFive", "finish", emptyList(), 5, Shelf.Reward(60, "shiny"), Finish.SHINY),
        SetSpec("goldenTouch", "finish", emptyList(), 3, Shelf.Reward(80, "golden"), Finish.GOLDEN),
        SetSpec("souvenirs", "souvenir", emptyList(), 6, Shelf.Reward(40, "explorer")),
    )

    /** Hugs toward the season goal, its reward, and the cards that turn over on the way. */
    const val SEASON_TARGET = 10
    val seasonReward = Season.Reward(sprout.rawValue, 100)

    /** The season running at [at]: the calendar quarter it falls in. */
    fun season(at: Instant, progress: Int, doneAt: Instant?): Season {
        val day = LocalDate.ofInstant(at, ZoneOffset.UTC)
        val from = day.withDayOfMonth(1).withMonth((day.monthValue - 1) / 3 * 3 + 1)
        return Season(
            id = "garden-${from.year}-${from.monthValue}", name = mapOf("en" to "Garden days"),
            from = from.atStartOfDay().toInstant(ZoneOffset.UTC), until = from.plusMonths(3).atStartOfDay().toInstant(ZoneOffset.UTC),
            drop = sprout.rawValue, scene = "garden",
            goal = Season.Goal(Season.Kind.Hugs, SEASON_TARGET, progress.coerceAtMost(SEASON_TARGET), doneAt, seasonReward),
            cards = listOf(
                Season.Card(0, mapOf("en" to "The garden wakes up. Hug to help it grow.")),
                Season.Card(50, mapOf("en" to "Halfway: the first sprouts are up.")),
                Season.Card(100, mapOf("en" to "In full bloom. The sprout is yours.")),
            ),
        )
    }
}
