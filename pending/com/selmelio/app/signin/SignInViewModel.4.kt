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
     * Backing flag; only notePracticeFarewell and dismissPracticeBye write it.
     */
    private val _practiceBye = MutableStateFlow(false)
    /** Whether the practice-couple farewell is waiting to be shown. */
    val practiceBye: StateFlow<Boolean> = _practiceBye

    /** One-shot tab request: set by [openTab], cleared by [tabOpened] once consumed. */
    private val _openTab = MutableStateFlow<Tab?>(null)
    /**
     * Stays set across recompositions until tabOpened clears it.
     */
    val openTab: StateFlow<Tab?> = _openTab

    /** Opens a sealed media blob under the given context, or null without usable keys. */
    internal var mediaOpener: (ByteArray, SealContext) -> ByteArray? =
        { env, ctx -> pairing.opener?.openMedia(env, ctx) }

    /** Reads [mediaOpener] on every call, so a replaced opener takes effect. */
    val media: MediaLoader = MediaLoader(pairing, mediaOpener = { env, ctx -> mediaOpener(env, ctx) })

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
