package com.selmelio.core.api

import com.selmelio.core.crypto.InMemorySecretKeyProvider
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.BabyPhase
import com.selmelio.core.model.Gear
import com.selmelio.core.model.MePatch
import com.selmelio.core.model.Plan
import com.selmelio.stubs.server.StandInServer
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Part 2 of the stand-in server, through the app's own Api. */
class StandInServerPartTwoTest {
    @get:Rule val dir = TemporaryFolder()
    private val server = StandInServer(log = {})

    init { System.setProperty("selmelio.api.url", server.start()) }

    @After fun stop() { server.close(); System.clearProperty("selmelio.api.url") }

    private fun api(name: String) = Api(SecretStore(dir.newFolder(), InMemorySecretKeyProvider())).apply {
        devSignIn(name); updateMe(MePatch(publicKey = "pk-$name"))
    }

    private fun code(e: Throwable?) = (e as ApiError).code

    /** Pairs [a] and [b] and hatches both pets. */
    private fun pair(a: Api, b: Api): String {
        val id = b.acceptInvite(a.createInvite().code).id
        for (side in listOf(a, b)) { side.savePetDesign("sm1.AAAA", Gear.NONE); side.deliverPet() }
        for (side in listOf(a, b)) side.hatchPet()
        return id
    }

    @Test
    fun aPurchaseMovesTheItemToTheBuyerAndTakesItsPrice() {
        val ada = api("Ada"); val bo = api("Bo")
        server.world.couples.getValue(pair(ada, bo)).sprinkles = 500
        val crown = ada.shop().items.first { it.id == "crown" }
        val after = ada.buy("crown")
        assertEquals(500 - crown.price, after.sprinkles)
        assertTrue("crown" in bo.shop().owned)
        assertEquals("already_owned", code(runCatching { ada.buy("crown") }.exceptionOrNull()))
        assertEquals(Gear.CROWN, ada.wear(Gear.CROWN).theirPet.outfit)
        val room = bo.buyRoomItem("beanbag")
        assertTrue("beanbag" in room.owned)
        assertEquals(after.sprinkles - 100, room.sprinkles)
    }

    @Test
    fun aLetterOnePartnerSendsIsListedSealedOnlyForTheSender() {
        val ada = api("Ada"); val bo = api("Bo")
        pair(ada, bo)
        val tomorrow = LocalDate.now().plusDays(2).toString()
        val sent = ada.sendLetter("sm1.LETTER", tomorrow)
        val theirs = bo.letters().letters.single()
        assertEquals(sent.id, theirs.id)
        assertEquals(tomorrow, theirs.opensOn)
        assertNull(theirs.sealed)
        assertEquals("sm1.LETTER", ada.letters().letters.single().sealed)
        ada.deleteLetter(sent.id)
        assertTrue(bo.letters().letters.isEmpty())
    }

    @Test
    fun theBondHeaderReachesTheBestieCoupleAndNotThePartnerCouple() {
        val ada = api("Ada"); val bo = api("Bo"); val cy = api("Cy")
        val partners = pair(ada, bo)
        val bestie = cy.acceptBondInvite(ada.createBondInvite().code).id
        assertEquals(setOf(partners, bestie), ada.bonds().map { it.id }.toSet())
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
        assertTrue(waiting.partnerAnswered && waiting.theirs == null)
        assertEquals("sm1.ADA", bo.answerQuestion(today, "sm1.BO").theirs!!.sealed)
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
        assertEquals("own_proposal", code(runCatching { ada.acceptBaby() }.exceptionOrNull()))
        assertEquals(BabyPhase.EGG, bo.acceptBaby().baby!!.phase)
        val date = cy.acceptDoubleInvite(ada.createDoubleInvite().code)
        ada.putDoubleCard(date.id, "sm1.CARD")
        assertEquals("sm1.CARD", di.doubles().single().card)
        assertNull(bo.doubles().single().card)
    }
}
