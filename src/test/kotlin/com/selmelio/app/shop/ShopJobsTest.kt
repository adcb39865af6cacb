package com.selmelio.app.shop

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import com.selmelio.app.FromStart
import com.selmelio.app.Partner
import com.selmelio.app.R
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Moment
import com.selmelio.stubs.server.ShopRoutes
import com.selmelio.stubs.server.of
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.base64UrlBytes
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopJobsTest : FromStart() {

    /** Home, with [sprinkles] in the couple's jar (as earned by showing up), on the Treats tab. */
    private fun shop(sprinkles: Int): Partner {
        val partner = home()
        synchronized(server.world) { server.world.couples.getValue(partner.coupleId).sprinkles = sprinkles }
        vm.refresh()
        until("sprinkles") { vm.pairing.state.value.couple?.sprinkles == sprinkles }
        tap(hasContentDescription(text(R.string.tab_treats)))
        reach(hasText(text(R.string.shop_title, "Mochi")))
        return partner
    }

    private fun sprinkles(partner: Partner) = synchronized(server.world) { server.world.couples.getValue(partner.coupleId).sprinkles }

    private fun plural(id: Int, n: Int, vararg args: Any) = app.activity.resources.getQuantityString(id, n, *args)

    /**
     * Job 1: a treat goes to the partner's pet, an outfit is bought and worn, then worn with a finish; one the
     * couple can't afford is refused (its tile is disabled and a tap buys nothing).
     */
    @Test
    fun treatsAndOutfitsAreBoughtAndTheUnaffordableRefused() {
        val partner = shop(100)
        tap(hasContentDescription(plural(R.plurals.shop_treat_price_a11y, 10, "Pizza", 10), substring = true))
        until("treat sent") { partner.api.events().events.any { it.moment == Moment.Treat("pizza") } }
        assertEquals(90, sprinkles(partner))

        val first = ShopStore.outfits(vm.shop.state.value.shop!!).first()
        tap(hasContentDescription(plural(R.plurals.shop_buy_a11y, first.price, first.price, first.name)))
        reach(hasContentDescription(text(R.string.shop_wear_a11y, first.name)))
        assertEquals(90 - first.price, sprinkles(partner))
        tap(hasContentDescription(text(R.string.shop_wear_a11y, first.name)))
        reach(hasContentDescription(text(R.string.shop_wearing_a11y, first.name)))
        assertEquals(first.gear, partner.api.me().couple!!.myPet.outfit)
        // An egg's prize left a shiny finish on that piece (the server keeps it for the "shiny five" set); the
        // shop reads the shelf when its tab opens again, and the finish chips come up on the worn piece.
        synchronized(server.world) { server.world.of(server.world.couples.getValue(partner.coupleId), ShopRoutes::Wardrobe).finishes.getOrPut(Finish.SHINY, ::LinkedHashSet) += first.id }
        tap(hasContentDescription(text(R.string.tab_home)))
        tap(hasContentDescription(text(R.string.tab_treats)))
        tap(hasContentDescription(text(R.string.shop_finish_shiny_a11y)))
        reach(hasContentDescription(text(R.string.shop_finish_shiny_a11y)) and isSelected())
        assertEquals(Finish.SHINY, partner.api.me().couple!!.myPet.finish)

        val dear = ShopStore.outfits(vm.shop.state.value.shop!!).filter { it.price > 90 - first.price && it.id != first.id }.minBy { it.price }
        val dearTile = hasContentDescription(plural(R.plurals.shop_buy_a11y, dear.price, dear.price, dear.name))
        reach(dearTile)
        app.onAllNodes(dearTile)[0].scrolled().assertIsNotEnabled()
        tap(dearTile)
        assertTrue(dear.id !in vm.shop.state.value.shop!!.owned)
        assertEquals(90 - first.price, sprinkles(partner))
    }

    /** Job 2: open the room, buy a piece, a wall and a floor, place the piece on the grid and save; the partner's phone opens the saved layout. */
    @Test
    fun roomIsDecoratedAndSaved() {
        val partner = shop(500)
        tap(hasContentDescription(text(R.string.room_entry_a11y)))
        // The room opens as a sheet in a window of its own.
        reach(hasText(text(R.string.room_decorate_btn)))
        for ((id, spoken, price) in listOf(Triple("floorCushion", "Floor cushion", 40), Triple("stripesWall", "Stripes wall", 60), Triple("checkerFloor", "Checker floor", 60))) {
            press(hasContentDescription(plural(R.plurals.room_tile_price, price, spoken, price), substring = true))
            press(hasContentDescription(plural(R.plurals.room_buy_a11y, price, spoken.lowercase(), price)))
            until("bought $id") { id in partner.api.room().owned }
        }
        assertEquals(500 - 160, sprinkles(partner))
        press(hasText(text(R.string.room_decorate_btn)))
        // Tap a tray sticker to hold it, then tap a floor tile to put it there.
        press(hasContentDescription("Floor cushion"))
        press(hasContentDescription("floor, row 2, column 1:", substring = true))
        press(hasContentDescription("Stripes wall"))
        press(hasContentDescription("Checker floor"))
        press(hasContentDescription(text(R.string.room_save_a11y)))
        until("saved") { partner.api.room().sealed != null }
        val sealed = partner.api.room().sealed!!
        val layout = String(partner.key.open(sealed.removePrefix("sm1.").base64UrlBytes()!!, SealContext.ROOM, partner.coupleId))
        assertTrue(layout, "\"wall\":\"stripesWall\"" in layout && "\"floor\":\"checkerFloor\"" in layout)
        assertTrue(layout, "{\"id\":\"floorCushion\",\"x\":0,\"y\":1}" in layout)
    }

    /** Job 3: a finished set's reward is claimed; the partner's shelf can be peeked at. */
    @Test
    fun shelfRewardIsClaimedAndThePartnersShelfPeeked() {
        val partner = shop(1_000)
        // The partner fills the wardrobe set (its five pieces) from the other phone.
        val wardrobe = partner.api.shelf().sets.single { it.id == "wardrobe" }
        for (id in wardrobe.items) partner.api.buy(id)
        val left = sprinkles(partner)
        tap(hasContentDescription(text(R.string.shelf_entry_a11y)))
        press(hasContentDescription(text(R.string.shelf_claim_a11y, "wardrobe")))
        until("claimed") { sprinkles(partner) == left + wardrobe.reward.sprinkles }
        val partnerName = vm.pairing.state.value.couple!!.partner.name
        val peek = hasContentDescription(text(R.string.shelf_peek_a11y, partnerName))
        press(peek)
        reach(hasText(text(R.string.shelf_title_partner, partnerName)))
    }

    /** Job 1 (sales): a sale reads as its last day under a day (or past), a rounded-up day count under four, else its end date. */
    @Test
    fun saleReadsAsTheCodeSays() {
        val now = Instant.parse("2026-03-02T12:00:00Z")
        assertEquals(SaleLeft.LastDay, ShopStore.saleLeft(now.plusSeconds(3_600), now))
        assertEquals(SaleLeft.LastDay, ShopStore.saleLeft(now.minusSeconds(3_600), now))
        assertEquals(SaleLeft.Days(1), ShopStore.saleLeft(now.plus(Duration.ofDays(1)), now))
        assertEquals(SaleLeft.Days(3), ShopStore.saleLeft(now.plus(Duration.ofDays(2).plusHours(1)), now))
        // Ends at UTC midnight: the day before is the last one shown.
        assertEquals(SaleLeft.Until(LocalDate.of(2026, 3, 9)), ShopStore.saleLeft(Instant.parse("2026-03-10T00:00:00Z"), now))
    }
}
