/*
 * Drives the app's Api client against an in-process StandInServer over real HTTP. Each test makes
 * fresh signed-in clients, usually pairs two of them, then checks one feature area: shop, letters,
 * bonds, catalog caching, questions and turns, babies and doubles, plans, identities, diary, shelf
 * and adventures. The server starts while the test instance is built, and its URL goes into the
 * selmelio.api.url system property before any Api exists. Some tests set server state directly
 * through server.world, such as a couple's sprinkles or owned items. Failures are checked by the
 * ApiError code string.
 */
package com.selmelio.core.api

import com.selmelio.core.crypto.InMemorySecretKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.BabyPhase
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Identity.Provider
import com.selmelio.core.model.MePatch
import com.selmelio.core.model.Plan
import com.selmelio.stubs.server.ShopRoutes
import com.selmelio.stubs.server.StandInServer
import com.selmelio.stubs.server.of
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Part 2 of the stand-in server, through the app's own Api. */
class StandInServerPartTwoTest {
    /**
     * Every Api gets its own newFolder(), so the SecretStore of one signed-in client never shares
     * files with another.
     */
    @get:Rule val dir = TemporaryFolder()
    private val server = StandInServer(log = {})

    /**
     * JUnit builds a new instance per test method, so each test gets its own server and URL.
     */
    init { System.setProperty("selmelio.api.url", server.start()) }

    /**
     * Closing the server and clearing the property keep one test's server from being reached by
     * the next.
     */
    @After fun stop() { server.close(); System.clearProperty("selmelio.api.url") }

    /**
     * Signs in through the dev path and publishes the key "pk-<name>". Calling it twice with one
     * name gives two clients.
     */
    private fun api(name: String) = Api(SecretStore(dir.newFolder(), InMemorySecretKeyProvider())).apply {
        devSignIn(name); updateMe(MePatch(publicKey = "pk-$name"))
    }

    /**
     * A null or non-ApiError throwable makes the cast throw. A call that unexpectedly succeeds
     * therefore fails the test with a cast error rather than an assertion message.
     */
    private fun code(e: Throwable?) = (e as ApiError).code

    /** Pairs [a] and [b] and hatches both pets. */
    private fun pair(a: Api, b: Api): String {
        // The accepter redeems the inviter's code. The returned id is the couple id that keys
        // server.world.couples.
        val id = b.acceptInvite(a.createInvite().code).id
        // Every side saves a design and delivers before any side hatches. The second loop only
        // starts once both deliveries are done.
        for (side in listOf(a, b)) { side.savePetDesign("sm1.AAAA", Gear.NONE); side.deliverPet() }
        for (side in listOf(a, b)) side.hatchPet()
        return id
    }

    @Test
    fun aPurchaseMovesTheItemToTheBuyerAndTakesItsPrice() {
        val ada = api("Ada"); val bo = api("Bo")
        // Seeds the couple's shared balance so the prices below can be traced. For example, with a
        // crown price p the balance goes 500, then 500 - p, then 400 - p after the beanbag.
        server.world.couples.getValue(pair(ada, bo)).sprinkles = 500
        val crown = ada.shop().items.first { it.id == "crown" }
        val after = ada.buy("crown")
        assertEquals(500 - crown.price, after.sprinkles)
        // The partner sees the crown as owned, so the purchase belongs to the couple, not only the
        // buyer.
        assertTrue("crown" in bo.shop().owned)
        assertEquals("already_owned", code(runCatching { ada.buy("crown") }.exceptionOrNull()))
        // wear answers with a couple view whose theirPet carries the worn outfit.
        assertEquals(Gear.CROWN, ada.wear(Gear.CROWN).theirPet.outfit)
        val room = bo.buyRoomItem("beanbag")
        assertTrue("beanbag" in room.owned)
        assertEquals(after.sprinkles - 100, room.sprinkles)
    }

    @Test
    fun aLetterOnePartnerSendsIsListedSealedOnlyForTheSender() {
        val ada = api("Ada"); val bo = api("Bo")
        pair(ada, bo)
        // `tomorrow` holds the ISO date two days after today.
        val tomorrow = LocalDate.now().plusDays(2).toString()
        val sent = ada.sendLetter("sm1.LETTER", tomorrow)
        val theirs = bo.letters().letters.single()
        assertEquals(sent.id, theirs.id)
        assertEquals(tomorrow, theirs.opensOn)
        // Before its opening date the recipient gets the letter's id and date but no sealed text.
        // Only the sender's own listing carries it.
        assertNull(theirs.sealed)
        assertEquals("sm1.LETTER", ada.letters().letters.single().sealed)
        ada.deleteLetter(sent.id)
        // A delete by the sender also removes the letter from the recipient's list.
        assertTrue(bo.letters().letters.isEmpty())
    }

    @Test
    fun theBondHeaderReachesTheBestieCoupleAndNotThePartnerCouple() {
        val ada = api("Ada"); val bo = api("Bo"); val cy = api("Cy")
        val partners = pair(ada, bo)
        // The third client accepts a bond invite from the first, giving that user a second couple
        // id next to the partner one.
        val bestie = cy.acceptBondInvite(ada.createBondInvite().code).id
        assertEquals(setOf(partners, bestie), ada.bonds().map { it.id }.toSet())
        // forBond scopes the call to the bestie couple. The plan shows up there and not in the
        // partner couple's plans, while me().couple still names the partner couple.
        ada.forBond(bestie).createPlan(Plan.Kind.DATE, "sm1.PLAN")
        assertEquals(1, cy.forBond(bestie).plans().plans.size)
        assertTrue(bo.plans().plans.isEmpty())
        assertEquals(partners, ada.me().couple!!.id)
    }

    @Test
    fun catalogsAnswer304OnAMatchingIfNoneMatch() {
        val ada = api("Ada")
        val gear = ada.gear(null)!!
        assertTrue(gear.arts.isNotEmpty())
        // Passing back the rev just received makes gear return null, the client's reading of a
        // 304. A rev that does not match ("old") gets the full catalog again.
        assertNull(ada.gear(gear.rev))
        val packs = ada.questionPacks(null)!!
        assertNull(ada.questionPacks(packs.rev))
        assertNotNull(ada.questionPacks("old"))
    }

    @Test
    fun answersAndTurnsAreRevealedOnlyOnceBothAreIn() {
        val ada = api("Ada"); val bo = api("Bo")
        pair(ada, bo)
        val today = ada.questions().today
        ada.answerQuestion(today, "sm1.ADA")
        val waiting = bo.questions().questions.first { it.day == today }
        // Until both have answered, the waiting side only learns that the partner answered. Its
        // theirs stays null, and the second answer's response then carries the first one's sealed
        // text.
        assertTrue(waiting.partnerAnswered && waiting.theirs == null)
        assertEquals("sm1.ADA", bo.answerQuestion(today, "sm1.BO").theirs!!.sealed)
        // The second argument is the memories rev the client expects. Writing with 0 moves it to
        // 1, and reusing 0 is refused as "stale".
        val memories = ada.putPetMemories("sm1.MEM", 0)
        assertEquals(1, memories.myPet.memoriesRev)
        assertEquals("stale", code(runCatching { ada.putPetMemories("sm1.MEM", 0) }.exceptionOrNull()))
    }

    @Test
    fun aBabyNeedsThePartnersYesAndADoubleShowsEachCoupleTheOthersCard() {
        val ada = api("Ada"); val bo = api("Bo"); val cy = api("Cy"); val di = api("Di")
        pair(ada, bo); pair(cy, di)
        ada.putVibe("sm1.VIBE")
        assertEquals("sm1.VIBE", bo.me().couple!!.vibes!!.partner!!.sealed)
        ada.proposeBaby("sm1.BABY")
        // The proposer cannot accept its own proposal. Only the partner's yes moves the baby to
        // EGG.
        assertEquals("own_proposal", code(runCatching { ada.acceptBaby() }.exceptionOrNull()))
        assertEquals(BabyPhase.EGG, bo.acceptBaby().baby!!.phase)
        val date = cy.acceptDoubleInvite(ada.createDoubleInvite().code)
        // A double links two couples. The card written by one side is shown to the other couple's
        // member but not to the writer's own partner, whose card stays null.
        ada.putDoubleCard(date.id, "sm1.CARD")
        assertEquals("sm1.CARD", di.doubles().single().card)
        assertNull(bo.doubles().single().card)
    }

    /**
     * Same as code, but runs [block] itself, so a test can pass the failing call inline.
     */
    private fun fail(block: () -> Any?) = code(runCatching(block).exceptionOrNull())

    @Test
    fun aPlanOnePartnerAddsIsListedForTheOtherAndCanBeDoneAndDeleted() {
        val ada = api("Ada"); val bo = api("Bo")
        pair(ada, bo)
        val plan = ada.createPlan(Plan.Kind.IDEA, "sm1.PLAN")
        // The partner who did not create the plan can mark it done, and doneAt is then set for
        // both.
        assertNotNull(bo.updatePlan(bo.plans().plans.single().id, done = true).doneAt)
        assertEquals("sm1.PLAN", ada.plans().plans.single { it.doneAt != null }.sealed)
        bo.deletePlan(plan.id)
        assertTrue(ada.plans().plans.isEmpty())
    }

    @Test
    fun theLastSignInStaysAndADeletedAccountIsGone() {
        val ada = api("Ada"); val bo = api("Bo")
        pair(ada, bo)
        // DEV is this account's only identity, so unlinking it is refused. Linking Google first
        // lets it go, leaving only GOOGLE.
        assertEquals("invalid_input", fail { ada.unlinkIdentity(Provider.DEV) })
        ada.linkGoogle("g-ada")
        assertEquals(listOf(Provider.GOOGLE), ada.unlinkIdentity(Provider.DEV).identities.map { it.provider })
        val id = ada.me().user.id
        // Once the first account no longer has a DEV identity, a fresh dev sign-in under the same
        // name lands on a different user id.
        assertNotEquals(id, api("Ada").me().user.id)
        assertTrue(id in String(ada.exportAccount()))
        ada.deleteAccount()
        // After deletion the old session answers 401, and the partner is left with no couple.
        assertEquals(401, (runCatching { ada.me() }.exceptionOrNull() as ApiError).status)
        assertNull(bo.me().couple)
    }

    @Test
    fun aTurnIsRevealedOnceBothTookItAndADiaryPageIsWrittenOnce() {
        val ada = api("Ada"); val bo = api("Bo")
        pair(ada, bo)
        val day = ada.turns().today
        ada.takeTurn(day, "sm1.ADA")
        val waiting = bo.turns().turns.first { it.day == day }
        assertTrue(waiting.partnerDone && waiting.theirs == null)
        assertEquals("sm1.ADA", bo.takeTurn(day, "sm1.BO").theirs!!.sealed)
        ada.putDiaryPage(day, "sm1.PAGE")
        // Each user may write one page per day. A second write is "already_written", but the
        // partner's own page for that day is accepted, giving two pages.
        assertEquals("already_written", fail { ada.putDiaryPage(day, "sm1.AGAIN") })
        bo.putDiaryPage(day, "sm1.BOS")
        assertEquals(2, ada.diary().pages.size)
    }

    @Test
    fun aFinishedSetPaysEachPartnerOnceAndASeenAdventureIsKept() {
        val ada = api("Ada"); val bo = api("Bo")
        val couple = server.world.couples.getValue(pair(ada, bo))
        assertEquals("not_finished", fail { ada.claimShelf("wardrobe") })
        val set = ada.shelf().sets.first { it.id == "wardrobe" }
        server.world.of(couple, ShopRoutes::Wardrobe).owned += set.items
        // Kotlin evaluates the expected sum before claimShelf runs, so it uses the balance from
        // before the claim plus the set's reward.
        assertEquals(couple.sprinkles + set.reward.sprinkles, ada.claimShelf("wardrobe").sprinkles)
        assertEquals("already_claimed", fail { ada.claimShelf("wardrobe") })
        // The set still shows as claimable for the partner, since each partner claims it once.
        assertTrue(bo.shelf().sets.first { it.id == "wardrobe" }.isClaimable)
        val trip = ada.adventures().adventures.single()
        ada.markAdventureSeen(trip.id)
        // seen is kept per user: marking the adventure only changes it for the one who marked it.
        assertTrue(ada.adventures().adventures.single().seen && !bo.adventures().adventures.single().seen)
        assertTrue(ada.scrapbook().entries.any { it.id == trip.id })
    }
}
