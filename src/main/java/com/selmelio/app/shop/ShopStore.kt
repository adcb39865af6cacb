/*
 * Holds the shop screen's state in one StateFlow and fills it from the api on the io dispatcher.
 * load and loadShelf fetch the catalog and wardrobe. applyClaim and reset bump counters, and an
 * in-flight load checks these counters before it writes. buy and wear share run, which sets busy,
 * performs the call, refreshes the shop and clears busy in one update. The changed couple goes
 * back through apply only if the visible couple still has the same id. The companion holds pure
 * helpers that turn a Shop into lists, ownership checks and sale labels.
 */
package com.selmelio.app.shop

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.ShelfClaim
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The shop's state, loading and buying.
 */
class ShopStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val apply: (CoupleState) -> CoupleState,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    /**
     * Every write goes through update or value, so collectors of state always see whole ShopUi
     * snapshots.
     */
    private val _state = MutableStateFlow(ShopUi())
    val state: StateFlow<ShopUi> = _state

    /** A claim's `sprinkles` survives server fetches started before the claim. */
    @Volatile
    private var claimedBalance: Int? = null

    /** Bumped by claims and resets so stale shop fetches don't overwrite newer state. */
    private val loadSeq = AtomicInteger()
    /**
     * reset increments this, and load compares it with the value captured before its fetch.
     */
    private val epoch = AtomicInteger()

    /** Forget the old couple when a fresh identity arrives. */
    fun reset() {
        // The counter moves before the state is cleared, so any load already in flight sees a
        // mismatch and returns without restoring the previous couple's shop.
        epoch.incrementAndGet()
        claimedBalance = null
        _state.value = ShopUi()
    }

    fun dismissMessage() {
        _state.update { it.copy(message = null) }
    }

    fun dismissSent(id: String) {
        _state.update { if (it.sent?.id == id) it.copy(sent = null) else it }
    }

    /** Pull the shop; only server errors with a non-zero status raise a notice. */
    suspend fun load() {
        // Captured before the network call, so an applyClaim during the fetch makes seq differ
        // from loadSeq afterwards.
        val seq = loadSeq.get()
        val generation = epoch.get()
        try {
            val shop = withContext(io) { api.shop() }
            if (generation != epoch.get()) return
            _state.update { state ->
                when {
                    // Trace: load reads seq 3, a claim bumps loadSeq to 4, and the fetch returns.
                    // If shop was already non-null, the claim has set its sprinkles and the
                    // fetched shop is dropped; if shop was null, the fetched shop is used with
                    // claimedBalance.
                    seq == loadSeq.get() -> state.copy(shop = shop)
                    // A claim overlapped this older fetch; its balance is the
                    // freshest wallet state.
                    state.shop == null ->
                        state.copy(shop = shop.copy(sprinkles = claimedBalance ?: shop.sprinkles))
                    else -> state
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation stops the coroutine instead of being swallowed by the broad
            // catch below.
            throw error
        } catch (error: ApiError) {
            // ApiErrors with status 0 leave the state untouched; a null message becomes an empty
            // notice text.
            if (error.status != 0) {
                _state.update { it.copy(message = ShopNotice.Server(error.message.orEmpty())) }
            }
        } catch (error: Exception) {
            // Other failures are silent.
        }
    }

    /** Pull the shelf (wardrobe ownership); never surfaces a notice. */
    suspend fun loadShelf() {
        val generation = epoch.get()
        try {
            val shelf = withContext(io) { api.shelf() }
            if (generation != epoch.get()) return
            _state.update { it.copy(shelf = shelf) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures are silent.
        }
    }

    /** Fold an atomic gift claim into local shop state. */
    internal fun applyClaim(claim: ShelfClaim) {
        // Set before loadSeq is bumped, so a load that sees the new sequence also reads this
        // balance.
        claimedBalance = claim.sprinkles
        loadSeq.incrementAndGet()
        _state.update { state ->
            state.copy(
                shop = state.shop?.copy(sprinkles = claim.sprinkles),
                shelf = claim.shelf,
            )
        }
    }

    /**
     * Load a demo catalog/wardrobe without a server.
     */
    internal fun applyDemo(shop: Shop, shelf: Shelf) {
        // Replaces the whole state, so busy, id, notice and sent are reset too.
        _state.value = ShopUi(shop = shop, shelf = shelf)
    }

    /**
     * With no couple, returns false without calling the api; returning item lets run record a
     * bought treat as sent.
     */
    suspend fun buy(item: ShopItem): Boolean =
        couple()?.let { snapshot ->
            run(id = item.id) {
                val fresh = api.buy(item.id)
                // Only apply when the visible couple hasn't changed meanwhile.
                if (couple()?.id == snapshot.id) apply(fresh)
                item
            }
        } ?: false

    suspend fun wear(gear: Gear, finish: Finish? = null): Boolean =
        couple()?.let { snapshot ->
            run(id = gear.rawValue) {
                val fresh = api.wear(gear, finish)
                if (couple()?.id == snapshot.id) apply(fresh)
                // Returning null means a wear never sets sent or bumps sentCount.
                null
            }
        } ?: false

    /**
     * The shared tap path. Returns false when another call is running or the
     * call fails.
     */
    private suspend fun run(id: String, call: () -> ShopItem?): Boolean {
        // A tap while another call is running returns false and changes nothing.
        if (_state.value.busy) return false
        // id marks which item or gear is in flight; the previous notice is cleared at the start of
        // the new action.
        _state.update { it.copy(busy = true, busyId = id, message = null) }
        return try {
            val bought = withContext(io) { call() }
            // A failed refresh keeps the current shop so the action still finishes.
            val refreshed = try {
                withContext(io) { api.shop() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                null
            }
            // One update clears busy and id together with the refresh. For a treat, sent becomes
            // the item and sentCount goes from, say, 2 to 3.
            _state.update {
                it.copy(
                    shop = refreshed ?: it.shop,
                    busy = false,
                    busyId = null,
                    sent = if (bought?.kind == ShopItem.Kind.TREAT) bought else it.sent,
                    sentCount = if (bought?.kind == ShopItem.Kind.TREAT) it.sentCount + 1 else it.sentCount,
                )
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Exceptions other than ApiError still raise a Server notice, but with empty text.
            _state.update {
                it.copy(busy = false, busyId = null, message = ShopNotice.Server((error as? ApiError)?.message.orEmpty()))
            }
            false
        }
    }

    companion object {
        /**
         * Outfits in catalog order, **limited drops leading** — stable within each
         * group.
         */
        fun outfits(shop: Shop): List<ShopItem> {
            val all = shop.items.filter { it.kind == ShopItem.Kind.OUTFIT }
            // Example: [A limited, B, C limited] gives [A, C, B].
            return all.filter { it.limitedUntil != null } + all.filter { it.limitedUntil == null }
        }

        fun treats(shop: Shop): List<ShopItem> =
            shop.items.filter { it.kind == ShopItem.Kind.TREAT }

        /**
         * Outfits the couple OWNS that the live catalog no longer sells. Paid ones
         * only — free gear is left out. Listed at price 0 for inventory and wearing.
         */
        fun retired(shop: Shop): List<ShopItem> {
            // A set makes each owned-id check a lookup rather than a scan of the catalog.
            val forSale = shop.items.map { it.id }.toSet()
            return shop.owned
                .filter { it !in forSale }
                .mapNotNull { Gear.of(it) }
                .filterNot { it in Gear.free }
                .map { ShopItem(it.rawValue, GearArtLibrary.name(it), ShopItem.Kind.OUTFIT, price = 0, gear = it) }
        }

        /** Has THIS pet put this item on? */
        fun isWearing(item: ShopItem, couple: CoupleState): Boolean =
            item.gear != null && item.gear == couple.theirPet.outfit

        /** The gear a wear tap should put on: NONE takes a worn item off again. */
        fun wearTarget(item: ShopItem, couple: CoupleState): Gear =
            if (isWearing(item, couple)) Gear.NONE else item.gear ?: Gear.NONE

        /**
         * The finishes offered for `item`: empty unless the item is owned or free
         * and has owned finishes. The leading null entry stands for no finish.
         */
        fun finishOptions(
            item: ShopItem,
            shop: Shop,
            shelf: com.selmelio.core.model.Shelf?,
        ): List<Finish?> {
            // Items with no gear never offer finishes.
            val gear = item.gear ?: return emptyList()
            // A paid item that is not owned gets no finishes.
            if (!isOwned(item, shop) && item.price != 0) return emptyList()
            val owned = shelf?.ownedFinishes?.get(gear).orEmpty()
            if (owned.isEmpty()) return emptyList()
            // Options follow Finish.entries order, not the order of the owned collection.
            return listOf<Finish?>(null) + Finish.entries.filter { it in owned }
        }

        /** Which finish the pet wears when its current piece is this item. */
        fun selectedFinish(item: ShopItem, couple: CoupleState): Finish? =
            if (isWearing(item, couple)) couple.theirPet.finish else null

        /**
         * Did the couple pay for this? Free gear always counts as owned.
         */
        fun isOwned(item: ShopItem, shop: Shop): Boolean {
            val gear = item.gear ?: return false
            // An item with no gear is never owned, even if its id is in shop.owned.
            return gear in Gear.free || item.id in shop.owned
        }

        /**
         * How a sale reads as a deadline — the last day, a day count under four
         * days, the end date beyond that.
         */
        fun saleLeft(until: Instant, now: Instant): SaleLeft {
            val remaining = Duration.between(now, until)
            return when {
                // A sale already past until has a negative duration, so it also reads as LastDay.
                remaining < Duration.ofDays(1) -> SaleLeft.LastDay
                remaining < Duration.ofDays(4) -> {
                    // Rounds up to whole days: 2 days 1 hour is 176,400 s, and (176,400 + 86,399)
                    // / 86,400 gives 3.
                    val days = ((remaining.seconds + 86_399) / 86_400).toInt()
                    SaleLeft.Days(days)
                }
                // One second earlier avoids creating a day for UTC midnight.
                else -> {
                    val moment = until.minusSeconds(1)
                    val deviceDate = moment.atZone(ZoneId.systemDefault()).toLocalDate()
                    val utcDate = moment.atZone(ZoneOffset.UTC).toLocalDate()
                    // The earlier of the device and UTC dates is shown, so the label never names a
                    // day after the UTC end date.
                    SaleLeft.Until(if (utcDate < deviceDate) utcDate else deviceDate)
                }
            }
        }
    }
}
