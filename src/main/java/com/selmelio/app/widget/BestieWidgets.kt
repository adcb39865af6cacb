/*
 * Refreshes the bestie pets on the widgets. refreshFromWorker reads the stored snapshot through
 * widgets.besties, decides whether a fresh bond list is due, and hands a target list and a
 * ListRound to refresh. refresh reads each target's couple state one call after another, collects
 * the pets and the bonds the server reports gone, and passes them to mergeBesties. isCurrent is
 * checked before every read, so a stale pass quits without merging.
 */
package com.selmelio.app.widget

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.model.Bond
import com.selmelio.core.model.BondRoute
import com.selmelio.core.model.CoupleState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Refreshes the bestie pets shown on the widgets, reading one bond at a time.
 */
object BestieWidgets {
    /** A bestie to refresh: its bond id and kind. */
    data class Target(val id: String, val kind: Bond.Kind)

    /** The targets out of a fresh bond list, leaving out the partner's bond. */
    fun targetsFrom(list: List<Bond>): List<Target> {
        val partnerId = list.find { it.kind == Bond.Kind.PARTNER }?.id
        return list.filter { !BondRoute.isPartner(it.id, partnerId) }
            .map { Target(it.id, it.kind) }
    }

    /**
     * Reads each target's couple state in turn and merges the resulting pets
     * into the widgets for [round]. Stops without merging once [isCurrent]
     * turns false.
     */
    suspend fun refresh(
        api: Api,
        targets: List<Target>,
        round: ListRound,
        open: (CoupleState) -> CoupleState?,
        widgets: AndroidWidgets,
        isCurrent: () -> Boolean,
    ) {
        // Keyed by bond id; a target with no couple, an open() that returns null, or a null
        // BondPet.of gets no entry.
        val pets = HashMap<String, WidgetSnapshot.BondPet>()
        /** Bond ids the server no longer knows; the merge prunes these. */
        val dead = HashSet<String>()
        // Any other failure just leaves that target without a fresh pet.
        for (target in targets) {
            currentCoroutineContext().ensureActive()
            // Returning here drops everything read so far, since the merge only happens after the
            // loop.
            if (!isCurrent()) return
            try {
                val state = api.forBond(target.id).me().couple?.let(open) ?: continue
                WidgetSnapshot.BondPet.of(target.kind, state, target.id)?.let { pets[target.id] = it }
            } catch (e: CancellationException) {
                // Rethrown first so the generic Exception catch below can't swallow cancellation.
                throw e
            } catch (e: ApiError) {
                // Only a 404 with "not_found" marks the bond as gone.
                if (e.status == 404 && e.code == "not_found") dead += target.id
            } catch (e: Exception) {
                // Skip this target.
            }
        }
        currentCoroutineContext().ensureActive()
        // Every target id goes to the merge, including those left without a pet or marked dead.
        widgets.mergeBesties(
            isCurrent,
            round,
            targets.map { it.id },
            pets,
            dead,
        )
    }

    /** Minimum spacing between full besties-list builds. */
    const val LIST_EVERY_MILLIS: Long = 15 * 60_000L

    /**
     * Refreshes the besties from a worker. Rebuilds the list from
     * `Api.bonds()` at most once per [LIST_EVERY_MILLIS] (or when the clock
     * went backwards), stamping the build time into the snapshot; otherwise
     * refreshes the stored list under the known round.
     */
    suspend fun refreshFromWorker(
        api: Api,
        open: (CoupleState) -> CoupleState?,
        widgets: AndroidWidgets,
        isCurrent: () -> Boolean,
        now: Long,
    ) {
        var refreshList = false
        var targets = emptyList<Target>()
        var round = ListRound(0L, false)
        widgets.besties(isCurrent) { snapshot ->
            val listedAt = snapshot.bestiesListedAtMillis
            // A rebuild is due when no list time is stored, the interval has passed, or the clock
            // went back; with listedAt 1_000_000, now 1_800_000 keeps the list (800_000 <
            // 900_000), while now 1_900_000 or 500_000 rebuilds.
            refreshList = listedAt == null || now - listedAt >= LIST_EVERY_MILLIS || now < listedAt
            targets = snapshot.besties.map { Target(it.bondId, it.kind) }
            round = widgets.knownRound()
            // Stamp the list time; nothing else in the snapshot changes here.
            if (refreshList) snapshot.copy(bestiesListedAtMillis = now) else snapshot
        }
        if (refreshList) {
            // The new full round is allocated before the bonds are read.
            val listRound = ListRound(widgets.nextListRound(), true)
            val besties = try {
                api.bonds()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Only a fetch that answered uses the new round; a failed read
            // falls back to the stored list.
            if (besties != null) {
                refresh(api, targetsFrom(besties), listRound, open, widgets, isCurrent)
                return
            }
        }
        // Reached when no rebuild was due or the fetch failed, reusing the stored targets and the
        // known round.
        refresh(api, targets, round, open, widgets, isCurrent)
    }
}
