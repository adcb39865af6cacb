/*
 * Keeps a StateFlow of the bond list and the chosen best-friend bond id. The chosen id is backed
 * by a per-user choice store, and headerBond, isOpen, isPartnerCouple and holdsCouple work out the
 * current selection from that stored choice and the kinds in the list. load fetches and sorts the
 * list, remembers best-friend bonds that vanished, and clears a stored choice that is no longer
 * listed. select, bondGone, leave and accept change the choice and then refresh the pairing
 * session. onBeforeSwitch and onChosen wrap a switch only when the open bond really changes, and
 * pairing.sessionEpoch is read before each await so that results from a changed session are
 * dropped.
 */
package com.selmelio.app.pair

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Invite
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the list of bonds (the permanent partner couple plus the best-friend
 * bonds) and which best-friend bond is currently chosen for the signed-in
 * user. The choice is kept in [BondChoiceStore]; a null choice means the
 * partner couple is open.
 */
class BondController(
    private val api: Api,
    private val pairing: PairingController,
    private val choices: BondChoiceStore,
    private val userId: () -> String?,
    private val io: CoroutineDispatcher,
    private val onSwitched: suspend () -> Unit = {},
    private val onEnded: (String) -> Unit = {},
    private val onBeforeSwitch: () -> Unit = {},
    private val onChosen: () -> Unit = {},
    private val listRound: () -> Long = { 0L },
    private val onListed: (List<Bond>, Long) -> Unit = { _, _ -> },
) {
    private val _state = MutableStateFlow(BondsUi())
    val state: StateFlow<BondsUi> = _state.asStateFlow()

    /**
     * Ids of best-friend bonds that ended while this controller was alive;
     * they are never treated as the partner couple again.
     */
    @Volatile
    private var droppedBesties: Set<String> = emptySet()

    /** The bond id stored as chosen for the current user, or null. */
    private fun stored(): String? = userId()?.let { choices.chosen(it) }

    /**
     * The chosen best-friend bond, or null when nothing is chosen or the
     * stored choice is the partner couple's id.
     */
    val headerBond: String?
        get() {
            // An empty stored string counts as no choice, the same as null.
            val id = stored()?.takeIf { it.isNotEmpty() } ?: return null
            val partner = _state.value.bonds.firstOrNull { it.kind == Bond.Kind.PARTNER }
            // Storing the partner couple's own id also reads as the partner being open: with
            // stored "p1" and a listed PARTNER bond "p1", this returns null.
            return id.takeIf { it != partner?.id }
        }

    /** Whether [id] is the open bond: the chosen best friend, otherwise the partner couple. */
    fun isOpen(id: String): Boolean = headerBond?.let { it == id }
        ?: (_state.value.bonds.firstOrNull { it.kind == Bond.Kind.PARTNER }?.id == id)

    /**
     * True when no best friend is chosen and [coupleId] is neither a dropped
     * nor a listed best-friend bond.
     */
    fun isPartnerCouple(coupleId: String): Boolean =
        headerBond == null && coupleId !in droppedBesties &&
            _state.value.bonds.none { it.id == coupleId && it.kind != Bond.Kind.PARTNER }

    /** Whether [coupleId] belongs to the current selection. */
    fun holdsCouple(coupleId: String): Boolean =
        headerBond?.let { it == coupleId } ?: isPartnerCouple(coupleId)

    suspend fun load() {
        // Before the first list arrives, show the stored choice.
        if (_state.value.bonds.isEmpty()) stored()?.let { id ->
            _state.update { it.copy(chosen = id) }
        }
        // A list fetched for an older session is dropped.
        val epoch = pairing.sessionEpoch
        // The round is read before the fetch and handed to onListed with the list it belongs to.
        val round = listRound()
        val fresh = try {
            withContext(io) { api.bonds() }
        } catch (e: ApiError) {
            // On an API error the state stays as it was and no callback runs.
            return
        }
        if (epoch != pairing.sessionEpoch) return
        // The partner couple first, then the best friends, oldest first.
        val sorted = fresh.sortedWith(
            compareBy({ if (it.kind == Bond.Kind.PARTNER) 0 else 1 }, { it.since }),
        )
        // Best-friend bonds that were listed before but are gone now.
        val departed = _state.value.bonds.filter { old ->
            old.kind != Bond.Kind.PARTNER && sorted.none { it.id == old.id }
        }
        // This is compared against the previous list, so the first load, with an empty list, never
        // marks anything departed.
        if (departed.isNotEmpty()) droppedBesties = droppedBesties + departed.map { it.id }
        val uid = userId()
        val stored = uid?.let { choices.chosen(it) }
        val chosen: String?
        val lifted: Boolean
        // If there is no user or nothing is stored, the stored value is kept as is, even a partner
        // id, because that id is listed.
        if (uid != null && stored != null && sorted.none { it.id == stored }) {
            // The chosen bond is no longer listed: clear the stored choice
            // and end that bond.
            onBeforeSwitch(); chosen = null; lifted = true
            choices.choose(uid, null)
            droppedBesties = droppedBesties + stored
            onEnded(stored)
        } else {
            chosen = stored; lifted = false
        }
        // The whole state is replaced, so a chosenId shown before the first list is now
        // overwritten.
        _state.value = BondsUi(sorted, chosen)
        if (lifted) onChosen()
        // Failures of the listener are ignored.
        runCatching { onListed(sorted, round) }
    }

    /**
     * Opens the best-friend bond [id]; an id of the partner couple or one
     * that is not listed goes back to the partner couple.
     */
    suspend fun select(id: String) {
        // Without a signed-in user, nothing happens.
        val uid = userId() ?: return
        val besty = _state.value.bonds.firstOrNull { it.id == id }
            ?.takeIf { it.kind != Bond.Kind.PARTNER }?.id
        // This compares against the selection before the change. Choosing the partner while the
        // partner is already open gives null == null, so neither switch callback fires, but the
        // session is still refreshed.
        val keeps = besty == headerBond
        if (!keeps) onBeforeSwitch()
        choices.choose(uid, besty)
        _state.value = _state.value.copy(chosen = besty)
        if (!keeps) onChosen()
        refreshAndReload()
    }

    private suspend fun refreshAndReload() {
        // The epoch must be read before refresh() suspends, or a session change during it would go
        // unnoticed.
        val epoch = pairing.sessionEpoch
        pairing.refresh()
        // Skip the callback if the session changed during the refresh.
        if (epoch == pairing.sessionEpoch) onSwitched()
    }

    /**
     * Reacts to a deleted bond: a chosen best-friend bond is ended, then the
     * partner couple is opened and the list reloaded.
     */
    suspend fun bondGone() {
        // A stored partner id or an empty string is not ended; only a best-friend choice is.
        stored()?.takeIf { it.isNotEmpty() && !isPartner(it) }?.let { gone ->
            droppedBesties = droppedBesties + gone
            onEnded(gone)
        }
        // The partner couple is opened and refreshed first, then load brings the list and the
        // dropped ids up to date.
        backToPartner()
        load()
    }

    /** Clears the choice so the partner couple is open again. */
    private suspend fun backToPartner() {
        // This is read before the choice is cleared, because clearing makes headerBond null.
        val wasBesty = headerBond != null
        if (wasBesty) onBeforeSwitch()
        userId()?.let { choices.choose(it, null) }
        _state.value = _state.value.copy(chosen = null)
        if (wasBesty) onChosen()
        refreshAndReload()
    }

    private fun isPartner(id: String) =
        _state.value.bonds.firstOrNull { it.id == id }?.kind == Bond.Kind.PARTNER

    // Any ApiError becomes Refused with a notice from BondNotice.from, and nothing else changes.
    suspend fun makeCode(): BondResult<Invite> = try {
        BondResult.Done(kotlinx.coroutines.withContext(io) { api.createBondInvite() })
    } catch (e: ApiError) {
        BondResult.Refused(BondNotice.from(e))
    }

    // After joining, reload the list and open the new bond.
    suspend fun accept(code: String): BondResult<CoupleState> {
        val couple = try {
            withContext(io) { api.acceptBondInvite(code) }
        } catch (e: ApiError) {
            return BondResult.Refused(BondNotice.from(e))
        }
        // The list must be reloaded first; select treats an unlisted id as the partner couple.
        load()
        select(couple.id)
        return BondResult.Done(couple)
    }

    /**
     * Mutes or unmutes a best-friend bond. The change is shown at once and
     * rolled back if the server refuses it.
     */
    suspend fun setMuted(id: String, muted: Boolean): BondResult<Unit> {
        val bond = _state.value.bonds.firstOrNull { it.id == id }
            ?: return BondResult.Refused(BondNotice.NotForBesties)
        // Only listed best-friend bonds can be muted; an unknown id and the partner both give
        // NotForBesties.
        if (bond.kind == Bond.Kind.PARTNER) return BondResult.Refused(BondNotice.NotForBesties)
        val before = bond.muted
        // The flag is shown before the server answers. If a load replaces the list in the
        // meantime, the rollback applies to the new list by id.
        patchMuted(id, muted)
        return try {
            kotlinx.coroutines.withContext(io) { api.setBondMuted(id, muted) }
            BondResult.Done(Unit)
        } catch (e: ApiError) {
            patchMuted(id, before)
            BondResult.Refused(BondNotice.from(e))
        }
    }

    // This matches by id and does nothing when the id is not in the current list.
    private fun patchMuted(id: String, muted: Boolean) {
        val s = _state.value
        _state.value = s.copy(
            bonds = s.bonds.map { if (it.id == id) it.copy(muted = muted) else it },
        )
    }

    /**
     * Leaves a best-friend bond; the partner couple can't be left. If the
     * left bond was chosen, the partner couple is opened again.
     */
    suspend fun leave(id: String): BondResult<Unit> {
        // Only a listed partner is refused here; an id that is not listed still goes to the
        // server.
        if (isPartner(id)) return BondResult.Refused(BondNotice.NotForBesties)
        try {
            kotlinx.coroutines.withContext(io) { api.leaveBond(id) }
        } catch (e: ApiError) {
            return BondResult.Refused(BondNotice.from(e))
        }
        droppedBesties = droppedBesties + id
        onEnded(id)
        // This compares against the raw stored id, so leaving a bond that is not chosen keeps the
        // current selection.
        if (stored() == id) {
            backToPartner()
        }
        load()
        return BondResult.Done(Unit)
    }

    /** Forgets the stored choices and resets the state. */
    fun clear() {
        // Stored choices for every user are cleared, and the dropped set is emptied, so ended
        // bonds may count as the partner couple again.
        choices.clear()
        droppedBesties = emptySet()
        _state.value = BondsUi()
    }
}
