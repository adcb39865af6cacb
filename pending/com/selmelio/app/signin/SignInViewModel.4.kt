/*
 * Holds the signed-in session and builds every couple-scoped store and screen model on one
 * PairingController made from the api and secret store. Switching bonds or reaching the
 * practice-couple farewell runs through reloadBondStores. That method resets each store and then
 * reloads it for whichever couple pairing.state now holds. The first-pet draft lives in the
 * optional PetDraftStore and is mirrored into draftState, and together with pairFirst it decides
 * which bond screen comes next. The farewell and one-shot tab requests are exposed as StateFlows
 * for the UI to watch.
 */
package com.selmelio.app.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selmelio.app.Counts
import com.selmelio.app.chat.ChatComposerModel
import com.selmelio.app.chat.ChatStore
import com.selmelio.app.chat.MediaLoader
import com.selmelio.app.daily.DiaryModel
import com.selmelio.app.daily.LetterStore
import com.selmelio.app.daily.MoodStore
import com.selmelio.app.daily.PlanStore
import com.selmelio.app.daily.QuestionStore
import com.selmelio.app.daily.TurnCardModel
import com.selmelio.app.game.GameViewModel
import com.selmelio.app.home.AdventureSeenSync
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.KeepsakePoster
import com.selmelio.app.home.Tab
import com.selmelio.app.live.LiveController
import com.selmelio.app.me.RecapStore
import com.selmelio.app.me.ScrapbookStore
import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.PairState
import com.selmelio.app.pair.PairingController
import com.selmelio.app.pair.PracticeFarewellStore
import com.selmelio.app.pet.AudioOut
import com.selmelio.app.pet.MakePetViewModel
import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.app.pet.PetDraft
import com.selmelio.app.pet.PetDraftStore
import com.selmelio.app.pet.SqueakPlayer
import com.selmelio.app.pet.TalkEditorViewModel
import com.selmelio.app.pet.bondScreen
import com.selmelio.app.pet.petScreen
import com.selmelio.app.shop.RoomStore
import com.selmelio.app.shop.ShelfStore
import com.selmelio.app.shop.ShopStore
import com.selmelio.app.visit.OutboxEntry
import com.selmelio.app.visit.VisitViewModel
import com.selmelio.app.widget.AndroidWidgets
import com.selmelio.core.DiaryStateStore
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.BabySeal
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.PracticeFarewell
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Any nullable dependency turns its feature off, since every use goes through a safe call or null
 * check and a null just skips that step. io runs launched reloads and syncs and is passed on to
 * squeak players.
 */
class SignInViewModel(
    val api: Api,
    val store: SecretStore,
    private val counts: Counts?,
    private val drafts: PetDraftStore?,
    private val farewell: PracticeFarewellStore,
    private val syncDoubles: Boolean,
    private val bestieWidgets: AndroidWidgets?,
    private val diaryStateStore: DiaryStateStore?,
    private val keepsakes: KeepsakePoster? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * Passed to petScreen and bondScreen when choosing the next screen; reloadBondStores sets it
     * back to false.
     */
    private var meeting: Boolean = false
    /** The signed-in user's id, when known. */
    internal var userId: String? = null

    /**
     * Every store below takes this same instance, so all of them read one pairing state; it must
     * come first because property initializers run in declaration order.
     */
    val pairing = PairingController(
        api = api,
        store = store,
    )

    /**
     * Each of these stores is reset and reloaded by reloadBondStores whenever the couple changes.
     */
    private val shop = ShopStore(pairing)
    private val shelf = ShelfStore(pairing)
    private val room = RoomStore(pairing)
    private val live = LiveController(pairing)
    private val chat = ChatStore(pairing)
    /**
     * Shares live with the game model, so reloadBondStores clears live and resets games before
     * calling live.sync.
     */
    private val games = GameViewModel(pairing, live)
    private val questions = QuestionStore(pairing)
    private val diary = DiaryModel(pairing)
    /**
     * Built on diary as well as pairing, so both are reset in the same reload.
     */
    private val turns = TurnCardModel(pairing, diary)
    private val moods = MoodStore(pairing)
    private val plans = PlanStore(pairing)
    private val recap = RecapStore(pairing)
    private val scrapbook = ScrapbookStore(pairing)
    private val letters = LetterStore(pairing)
    /**
     * Copy-on-write, so the clear done on the io dispatcher during reloads never disturbs a reader
     * partway through iterating.
     */
    private val keepsakeLive = CopyOnWriteArrayList<GestureEvent>()

    /**
     * The same instance is handed to visit and is cleared on every bond reload.
     */
    private val doubles = DoubleController(pairing)

    /** Bond switching; its hooks drop per-bond drafts and reload the bond maker. */
    private val bonds = BondController(
        pairing,
        onBondDeleted = { id -> drafts?.bond(id)?.deleteAll() },
        onBondsDropped = { dropBondDrafts() },
        onBondOpened = { make.loadBond() },
        nextListRound = { bestieWidgets?.nextListRound() ?: 0L },
        onListed = { list, round -> bestiesListed(list, round) },
    )

    /**
     * Clears every in-progress edit tied to the open bond; runs from the onBondsDropped hook and
     * again inside each reload.
     */
    private fun dropBondDrafts() {
        composer.reset()
        visit.clearNote()
        talk.reset()
        colour.reset()
        make.bondChanged()
        // The unsent letter goes too.
        letters.setComposerDraft(null)
    }

    /** Resets every couple-scoped store and reloads it for the current couple. */
    private suspend fun reloadBondStores() {
        // Every store is emptied before it reloads, so data from the previous couple never mixes
        // with the new one.
        keepsakes?.reset(); keepsakeLive.clear(); doubles.clear(); dropBondDrafts()
        live.clear(); games.reset(); live.sync()
        chat.clear(); chat.loadNewest(); questions.reset(); plans.reset(); turns.reset()
        diary.reset()
        // The cast expects pairing.state to hold a PairState. With no couple, the per-couple syncs
        // are skipped and those stores stay reset. The diary also needs diaryStateStore before it
        // syncs.
        val bondCouple = (pairing.state.value as PairState).couple
        if (bondCouple != null) { questions.sync(bondCouple); plans.sync(bondCouple); turns.sync(bondCouple)
            if (diaryStateStore != null) diary.sync(bondCouple) }
        moods.reset(); letters.reset(); letters.reload()
        scrapbook.clear(); recap.reset(); scrapbook.load()
        // The shop is reset before load and loadShelf, so the shelf is rebuilt from an empty shop.
        shop.reset(); shelf.reset(); shop.load(); shop.loadShelf(); room.reset(); room.reload()
        adventures.clearPending(); media.clear()
        // Runs last, after every store has reloaded, so the pet maker and the screen choice see
        // the new couple.
        meeting = false
        make.loadBond()
        syncPairScreen()
    }

    /**
     * Backing flag; only notePracticeFarewell and dismissPracticeBye write it.
     */
    private val _practiceBye = MutableStateFlow(false)
    /** Whether the practice-couple farewell is waiting to be shown. */
    val practiceBye: StateFlow<Boolean> = _practiceBye

    /**
     * Advances the signed-in user's practice-farewell record for [couple].
     * Does nothing while a header bond is open.
     */
    internal fun notePracticeFarewell(couple: CoupleState?) {
        // While a header bond is open, neither the stored record nor practiceBye changes.
        if (bonds.headerBond != null) return
        // Prefers the couple's own member id and falls back to userId; with neither, nothing
        // happens.
        val acting = couple?.me?.id ?: userId ?: return
        val saved = farewell.load(acting)
        // Receives the saved record plus (couple id, practice) when a couple exists, or null
        // otherwise; it is written back only when it changed.
        val next = PracticeFarewell.next(saved, couple?.let { it.id to it.practice })
        if (next != saved) farewell.save(acting, next)
        // A farewell that just became pending after a practice couple drops that couple's content.
        if (saved.practiceCoupleId != null && next.byePending && !saved.byePending) {
            // Example: saved has practiceCoupleId set and byePending false, and next has
            // byePending true, so content is dropped once. Later calls see saved.byePending true
            // and skip this.
            forgetPracticeContent()
        }
        _practiceBye.value = next.byePending
    }

    /** Drops queued work and reloads every couple-scoped store. */
    private fun forgetPracticeContent() {
        // Queued work is cleared synchronously before the reload is launched on io.
        clearQueued()
        viewModelScope.launch(io) { reloadBondStores() }
    }

    /** Hides the farewell and stores it as dismissed. */
    fun dismissPracticeBye() {
        // When nothing is showing, the stored record is left untouched.
        if (!_practiceBye.value) return
        _practiceBye.value = false
        // Reloads the latest record before marking it dismissed. If no id is known, the flag is
        // hidden but nothing is stored.
        val acting = (pairing.state.value as PairState).couple?.me?.id ?: userId ?: return
        farewell.save(acting, PracticeFarewell.dismissed(farewell.load(acting)))
    }

    /** One-shot tab request: set by [openTab], cleared by [tabOpened] once consumed. */
    private val _openTab = MutableStateFlow<Tab?>(null)
    /**
     * Stays set across recompositions until tabOpened clears it.
     */
    val openTab: StateFlow<Tab?> = _openTab

    /** Request a tab for the current composition to consume once. */
    fun openTab(tab: Tab) { _openTab.value = tab }

    /** Clear after consumption so subsequent recompositions don't re-consume. */
    fun tabOpened() { _openTab.value = null }

    /** Opens a sealed media blob under the given context, or null without usable keys. */
    internal var mediaOpener: (ByteArray, SealContext) -> ByteArray? =
        { env, ctx -> pairing.opener?.openMedia(env, ctx) }

    /** Reads [mediaOpener] on every call, so a replaced opener takes effect. */
    val media: MediaLoader = MediaLoader(pairing, mediaOpener = { env, ctx -> mediaOpener(env, ctx) })

    /** A squeak player that opens audio with the couple's current opener. */
    fun squeakPlayer(out: AudioOut): SqueakPlayer =
        SqueakPlayer(api, coupleOpener = { pairing.opener }, audioOut = out, io = io)

    /** The bond's pet maker. */
    val make = MakePetViewModel(pairing)
    /**
     * Only refreshDraftState writes this.
     */
    private val _draftState = MutableStateFlow<DraftView?>(null)
    /** The stored first-pet draft; null when there is none and pairing first is off. */
    val draftState: StateFlow<DraftView?> = _draftState
    /** The maker for the first-pet draft. */
    val draftMaker: MakePetViewModel = MakePetViewModel(pairing)

    /** This user's stored pet draft, if any. */
    private fun loadedDraft(): PetDraft? =
        userId?.let { drafts?.load(it) }

    /**
     * A null drafts store gives null. No draft with pairFirst off also gives null. No draft with
     * pairFirst on gives DraftView(PINK, wrapped false, pairFirst true).
     */
    private fun refreshDraftState() {
        val store = drafts
        val draft = loadedDraft()
        _draftState.value = if (store == null || (draft == null && !store.pairFirst)) null
            else DraftView(
                hue = draft?.design?.hue ?: Hue.PINK,
                wrapped = draft?.wrapped == true,
                pairFirst = store.pairFirst,
            )
    }

    /** The pet screen when one applies, otherwise the bond screen for the current draft. */
    private fun nextBondScreen(): Screen =
        petScreen((pairing.state.value as PairState).couple, meeting)
            ?: bondScreen(
                (pairing.state.value as PairState).couple,
                meeting,
                loadedDraft(),
                drafts?.pairFirst == true,
                drafts != null,
            )

    /** Stores whether to pair before making the pet. */
    fun choosePairFirst(on: Boolean) {
        // With no draft store the assignment is skipped, but the state and screen are still
        // refreshed.
        drafts?.pairFirst = on
        refreshDraftState()
        syncPairScreen()
    }

    /** Make the pet first, then pair. */
    fun makeFirst() = choosePairFirst(false)

    /** Reopens the wrapped draft for editing. */
    fun editDraft() {
        // Unwraps first, then turns pairFirst off, so the refreshed state and screen point back to
        // pet making.
        draftMaker.unwrap()
        drafts?.pairFirst = false
        refreshDraftState()
        syncPairScreen()
    }

    /**
     * Wraps only draftMaker; draftState and the screen are left for later refreshes.
     */
    fun wrapDraft() {
        draftMaker.wrap()
    }

    // --- pet talk editor ---
    val talk: TalkEditorViewModel = TalkEditorViewModel(pairing)

    // --- palette picker ---
    val colour: PetColourViewModel = PetColourViewModel(pairing, onPartner = { id -> if (syncDoubles && bonds.isPartnerCouple(id)) viewModelScope.launch(io) { syncPartnerColour() } })
    // --- seen-adventure sync ---
    val adventures: AdventureSeenSync = AdventureSeenSync(pairing, hasSession = { store.session != null })
    /**
     * seal returns null when pairing has no current key; otherwise it seals the bytes with that
     * key for the given couple id. mayLeave is read again on each call, and countFeature does
     * nothing without counts.
     */
    val home: HomeViewModel = HomeViewModel(
        pairing, adventures,
        seal = { raw, coupleId -> pairing.currentKey()?.let { BabySeal.seal(raw, it, coupleId) } },
        mayLeave = { pairing.mayLeave },
        onExpired = { expired() },
        countFeature = { counts?.countFeature(it) },
    )

    /** The kind of the bond currently open. */
    val openBondKind: StateFlow<Bond.Kind?> = bonds.openBondKind

    /** The visit card's model. */
    val visit: VisitViewModel = VisitViewModel(
        pairing, doubles, live,
        onExpired = { expired() },
        onDelivered = { e: OutboxEntry, r: GestureResponse -> chat.delivered(e.id, r.event) },
        headerBond = { bonds.headerBond },
        counts = counts,
    )

    /**
     * The current key is read again on each call, so a key change reaches the composer;
     * dropBondDrafts resets it on bond changes.
     */
    val composer = ChatComposerModel(
        currentKey = { pairing.currentKey() },
        api = api,
    )
}
