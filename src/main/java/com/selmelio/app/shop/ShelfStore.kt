/*
 * Keeps the sticker shelf screen's state in one StateFlow: your shelf, your partner's shelf, the
 * claim in flight and the reward and notice toasts. load runs three fetches in parallel and waits
 * for all of them, and claim hands the claim's result to ShopStore before writing its own state.
 * Two counters guard every write: the epoch drops answers from before a reset, and shelfSeq drops
 * shelf fetches that a claim has overtaken. applyDemo switches to local-only mode until reset,
 * where loads are skipped and claims are applied in memory.
 */
package com.selmelio.app.shop

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.ShelfClaim
import com.selmelio.core.model.Shop
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the sticker shelf — your own and your partner's, side by side — and
 * claims set rewards through the same [ShopStore] that holds the sprinkles.
 *
 * Every server answer is stamped with the epoch ([reset] bumps it on account
 * change), so an answer that belongs to a previous account never writes, and
 * only one claim at a time is in flight.
 */
class ShelfStore(
    private val api: Api,
    /** The session's couple, for the sprinkle total when the shop has none loaded. */
    private val couple: () -> CoupleState?,
    /** The shop, loaded alongside the shelf and told about every claim. */
    private val shop: ShopStore,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    /**
     * Set by applyDemo and cleared only by reset. While it is set, load and loadPartner return at
     * once and claim takes the local path.
     */
    @Volatile private var demo = false

    /** Whether the shelf screen is showing — gates the claim's toasts. */
    @Volatile private var open = false

    private val _state = MutableStateFlow(ShelfUi())
    val state: StateFlow<ShelfUi> = _state

    /** The shop's state, for the shelf screen. */
    val shopState: StateFlow<ShopUi> get() = shop.state

    /** Bumps on account switch: requests from a late epoch must not write. */
    private val epoch = AtomicInteger()

    /** Bumps on every claim: a shelf fetch that started before it must not write. */
    private val shelfSeq = AtomicInteger()

    /** The epoch of the claim in flight, or [NONE]: one claim at a time per epoch. */
    private val inFlight = AtomicInteger(NONE)

    /**
     * Forget everything of the last account: bump the epoch so its late
     * answers are dropped, leave demo mode and start a fresh state with the
     * next generation.
     */
    fun reset() {
        // Any request that read the old epoch now fails its equality check. Its answer is dropped,
        // and so are its refusal notices.
        epoch.incrementAndGet()
        demo = false
        // Everything but generation goes back to the defaults. Generation carries over plus one,
        // so 4 becomes 5.
        _state.update { ShelfUi(generation = it.generation + 1) }
    }

    /** Marks whether the shelf screen is showing. */
    fun setOpen(value: Boolean) {
        open = value

        // Closing the screen drops the pending reveal and notice.
        if (!value) {
            // claimingId is left alone, so a claim still running keeps its marker.
            _state.update { it.copy(risingId = null, reward = null, notice = null) }
        }
    }

    /**
     * Clear the reward and notice toasts. Matched on the counts, so a dismiss
     * of an older toast never clears a newer one.
     */
    fun dismissToast(reward: Int, notice: Int) {
        _state.update {
            // If a toast was dismissed with counts (1, 0) after a new reward raised rewardCount to
            // 2, the dismiss changes nothing.
            if (it.rewardCount != reward || it.noticeCount != notice) it
            else it.copy(reward = null, notice = null)
        }
    }

    /** Clear the reward reveal, but only while [id] is the rising set. */
    fun clearRising(id: String) {
        _state.update { if (it.risingId == id) it.copy(risingId = null) else it }
    }

    /**
     * Fetch your shelf, the shop and your partner's shelf in parallel. The
     * shelf counts as missing afterwards if its own fetch brought nothing.
     */
    suspend fun load() {
        if (demo) return
        val ep = epoch.get()
        // The flag is cleared up front so the screen does not show "missing" while the fetches
        // run.
        _state.update { it.copy(failed = false) }

        // coroutineScope returns only after all three children finish. The missing check below
        // therefore sees the final shelf.
        coroutineScope {
            launch { loadShelf() }
            launch { shop.load() }
            launch { loadPartner() }
        }
        // A reset during the load leaves the fresh account's flag untouched.
        if (ep == epoch.get()) {
            _state.update { it.copy(failed = it.shelf == null) }
        }
    }

    /** Clear the missing flag and load again. */
    suspend fun retry() {
        _state.update { it.copy(failed = false) }
        load()
    }

    private suspend fun loadShelf() {
        val ep = epoch.get()
        // Each claim bumps shelfSeq once on start and again on success. A fetch that began before
        // either bump sees a different value and does not write.
        val seq = shelfSeq.get()
        try {
            val shelf = withContext(io) { api.shelf() }
            // A claim that landed while this was out carries a newer shelf,
            // so this answer only writes if neither stamp has moved.
            if (ep == epoch.get() && seq == shelfSeq.get()) {
                _state.update { it.copy(shelf = shelf) }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the parent scope can stop. Any other failure is
            // swallowed and leaves the shelf as it was, and load then marks it missing if it is
            // still null.
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Fetch the partner's shelf. A 404 or `not_found` means they have none,
     * which sets [ShelfUi.partnerMissing]; any other failure marks the load as
     * failed unless a partner shelf is already shown.
     */
    suspend fun loadPartner() {
        if (demo) return
        // The flag is cleared before the fetch, so a retry shows no error while it runs.
        _state.update { it.copy(partnerFailed = false) }
        val ep = epoch.get()
        try {
            val shelf = withContext(io) { api.partnerShelf() }
            if (ep != epoch.get()) return
            _state.update { it.copy(partner = shelf, partnerMissing = false, partnerFailed = false) }
        } catch (e: CancellationException) {
            // Cancellation must propagate.
            throw e
        } catch (e: ApiError) {
            if (ep != epoch.get()) return
            // Either the status or the code alone is enough to treat the partner as having no
            // shelf.
            if (e.status == 404 || e.code == "not_found") {
                // The partner has no shelf: not an error.
                _state.update {
                    it.copy(partner = null, partnerMissing = true, partnerFailed = false)
                }
            } else {
                _state.update {
                    // The flag is set only when nothing is on screen, so a shelf already shown
                    // stays visible after a failed refresh.
                    it.copy(partnerFailed = it.partner == null)
                }
            }
        } catch (_: Exception) {
            if (ep == epoch.get()) {
                _state.update {
                    it.copy(partnerFailed = it.partner == null)
                }
            }
        }
    }

    /**
     * Claim the reward for the set [id]. Only one claim runs per epoch; in demo
     * mode the claim is applied locally.
     */
    fun claim(id: String) {
        val shelf = _state.value.shelf ?: return
        // Unknown ids and sets that are not claimable return quietly, with no notice.
        val set = shelf.sets?.firstOrNull { it.id == id } ?: return

        if (!set.isClaimable) return

        val ep = epoch.get()

        // Take the in-flight slot for this epoch, or give up if a claim holds it.
        val ticket = inFlight.get()
        // With epoch 3 and the slot at NONE, compareAndSet(-1, 3) succeeds. A second tap then sees
        // 3 and returns. A stamp from an older epoch does not block this claim: it is replaced.
        // The old claim's compareAndSet(oldEpoch, NONE) then fails and leaves the new stamp in
        // place.
        if (ticket == ep || !inFlight.compareAndSet(ticket, ep)) return

        if (demo) {
            // The demo claim runs synchronously, so the slot is freed right after.
            claimDemo(set)
            inFlight.compareAndSet(ep, NONE)
            return
        }

        // A shelf fetch already out must not overwrite what this claim brings.
        shelfSeq.incrementAndGet()
        // The rising marker is set before the request so the screen can show the set as pending.
        // Older toasts are cleared so they do not mix with this claim's outcome.
        _state.update { it.copy(claimingId = id, reward = null, notice = null) }

        scope.launch {
            try {
                val c = withContext(io) { api.claimShelf(id) }
                if (ep == epoch.get()) {
                    // This second bump drops shelf fetches that started while the claim was out,
                    // since the claim's shelf is newer.
                    shelfSeq.incrementAndGet()

                    // The reward is the one of the claimed set, falling back
                    // to the set as it was tapped.
                    val set = c.sets.firstOrNull { it.id == id } ?: set
                    // The shop takes the claim's totals before the shelf state changes.
                    shop.applyClaim(c)

                    // open is read once so that risingId, reward and rewardCount all agree.
                    val blossom = open
                    _state.update {
                        it.copy(
                            shelf = c.shelf,
                            sprinkles = c.sprinkles,
                            claimingId = null,
                            // The reveal only plays while the screen is showing.
                            risingId = if (blossom) id else null,
                            reward = if (blossom) ShelfReward(id, set.reward.sprinkles) else null,
                            rewardCount = if (blossom) it.rewardCount + 1 else it.rewardCount,
                            notice = null,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures that are not an ApiError pass null and fall through to the generic
                // notice.
                if (ep == epoch.get()) refused(id, e as? ApiError)
            } finally {
                // Only our own stamp comes down.
                inFlight.compareAndSet(ep, NONE)
            }
        }
    }

    /**
     * Handle a refused claim: a conflict reloads what changed and tells the
     * user, anything else shows an 'oops' notice while the screen is open.
     */
    private suspend fun refused(id: String, e: ApiError?) {
        // Clearing claimingId ends the pending marker whatever the cause.
        _state.update { it.copy(claimingId = null, reward = null) }

        if (e != null && e.status == 409 && e.code == "already_claimed") {
            // Claimed elsewhere already: reload the shelf and the shop.
            loadShelf()
            shop.load()
            if (open) {
                _state.update { it.copy(notice = ShelfNotice.AlreadyYours, noticeCount = it.noticeCount + 1) }
            }
        } else if (e != null && e.status == 409 && e.code == "not_finished") {
            // The set is not finished after all: reload the shelf, and only
            // complain if the reloaded set still looks claimable.
            loadShelf()
            // This reads the state after the reload. If that reload failed, the old shelf is still
            // there and the set can still look claimable, so Oops is shown.
            val set = _state.value.shelf?.sets?.firstOrNull { it.id == id }
            if (set != null && set.isClaimable && open) {
                _state.update { it.copy(notice = ShelfNotice.Oops, noticeCount = it.noticeCount + 1) }
            }
        } else if (open) {
            _state.update { it.copy(notice = ShelfNotice.Oops, noticeCount = it.noticeCount + 1) }
        }
    }

    /**
     * Demo mode: install the given shelves and shop without touching the
     * network.
     */
    internal fun applyDemo(mine: Shelf?, partner: Shelf?, shopData: Shop?, partnerMissing: Boolean = false) {
        demo = true
        // The shop is updated only when both the shop and your shelf are given.
        if (shopData != null && mine != null) shop.applyDemo(shopData, mine)
        // The whole state is replaced, so the counts, flags and generation take their defaults.
        _state.value = ShelfUi(shelf = mine, partner = partner, partnerMissing = partnerMissing)
    }

    private fun claimDemo(set: Shelf.ShelfSet) {
        val shelf = _state.value.shelf ?: return
        val sets = shelf.sets.map { if (it.id == set.id) it.copy(claimedAt = 1.76256E9) else it }
        // distinct keeps the set's id from appearing twice if it is already among the stickers.
        val stickers = (shelf.stickers + set.id).distinct()
        // The total comes from the shop if it is loaded, else from the couple, else 0, plus the
        // reward. For example, 120 in the shop and a 30 reward give 150.
        val bank = (shop.state.value.shop?.sprinkles ?: couple()?.sprinkles ?: 0) + set.reward.sprinkles

        shop.applyClaim(ShelfClaim(sets = sets, stickers = stickers, sprinkles = bank))
        // Unlike the network path, the reveal here plays whether or not the screen is open.
        _state.update {
            it.copy(
                shelf = Shelf(sets, stickers),
                sprinkles = bank,
                risingId = set.id,
                reward = ShelfReward(set.id, set.reward.sprinkles),
                rewardCount = it.rewardCount + 1,
            )
        }
    }

    /**
     * The epoch starts at 0 and only grows, so -1 never matches a real epoch.
     */
    private companion object {
        /** No claim in flight. */
        const val NONE = -1
    }
}
