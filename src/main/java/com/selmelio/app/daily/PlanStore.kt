/*
 * Keeps an observable list of the couple's plans in step with the server. sync decides when to
 * fetch, and reload replaces the list with the server's plans, opened. Adds, edits, done marks and
 * deletes change the list first. Then they seal the JSON with the couple key, call the API, and
 * restore the earlier entry on failure. A create runs as a Deferred kept in creating under its
 * temporary id, so a later edit or delete awaits it through savedId. Every change to the list is
 * followed by changed(), and failures become a PlanNotice in the state.
 */
package com.selmelio.app.daily

import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanDate
import com.selmelio.core.model.PlanIdea
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.Countdown
import com.selmelio.core.rules.PlanSchedule
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The couple's planner: a shared list of dates and date ideas, each sealed
 * with the couple key.
 *
 * Changes appear at once, and a failed change puts the list back where it
 * was. A plan added before its create has returned lives under a temporary
 * id; changes to it are applied again under the server's id once that
 * arrives.
 */
class PlanStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val opener: () -> CoupleOpener?,
    private val reminders: PlanReminders?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val now: () -> Instant = { Instant.now() },
    private val userId: () -> String = { "" },
    /** Is a partner bonded? Without one there are no plans to hold. */
    private val partnerBond: () -> Boolean = { true },
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
) {
    // Marker exception for a missing key or opener; fail turns it into PlanNotice.NoKey.
    private class NoKey : Exception()

    private val _state = MutableStateFlow(PlanUi())
    val state: StateFlow<PlanUi> = _state

    /** The couple's plans revision last fetched. */
    private var rev: Int? = null
    /** Has the plan list been fetched since the last reset? */
    private var fetched = false
    /** Temporary id → the pending create of that plan. */
    private val creating = HashMap<String, Deferred<Plan?>>()

    /** Countdowns for the current plans. */
    fun countdowns(at: Instant = now()): List<Countdown> =
        PlanSchedule.countdowns(_state.value.plans, couple()?.since, at)

    /**
     * Called whenever the couple record is refreshed: the plans are fetched
     * when the couple's plans revision has changed or when they have never
     * been fetched.
     */
    fun sync(couple: CoupleState) {
        // Without a bond, rev and fetched stay untouched, so the first sync after bonding still
        // fetches.
        if (!partnerBond()) return
        val r = couple.plansRev ?: return
        // Example: after a fetch at revision 4, another sync at 4 returns here, while revision 5
        // fetches again.
        if (fetched && r == rev) return
        // Both are set before the launch, so a sync arriving while the load runs starts no second
        // one; reload clears fetched if it fails.
        fetched = true
        rev = r
        scope.launch(io) { reload() }
    }

    /** Forget everything. */
    fun reset() {
        _state.value = PlanUi()
        // Pending creates are not cancelled, only forgotten, so savedId returns null for their
        // temporary ids afterwards.
        rev = null; fetched = false; creating.clear()
        reminders?.clear()
    }

    /** Fetch the plans from the server and open them. */
    suspend fun reload() {
        if (!partnerBond()) return
        val couple = couple() ?: run { fetched = false; return }
        val opener = opener() ?: run { fetched = false; return }
        try {
            val list = withContext(io) { api.plans().plans }
            if (this.couple()?.id != couple.id) { fetched = false; return }  // the couple changed meanwhile
            // The whole list is replaced, so a plan whose create is still running drops out until
            // that create prepends its saved copy.
            _state.update { it.copy(plans = list.map(opener::openPlan), loaded = true) }
            changed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fetched = false   // fetch again on the next sync
        }
    }


    fun dismissMessage() { _state.update { it.copy(notice = null) } }

    // MARK: Additions

    suspend fun addDate(date: PlanDate) =
        create(Plan.Kind.DATE, date = date) { selmelioJson.encodeToString(PlanDate.serializer(), date) }

    // As with addDate, the JSON is built inside create after the placeholder is shown, and the
    // call suspends until the server create ends.
    suspend fun addIdea(idea: PlanIdea) =
        create(Plan.Kind.IDEA, idea = idea) { selmelioJson.encodeToString(PlanIdea.serializer(), idea) }

    // MARK: Editing

    suspend fun update(plan: Plan, date: PlanDate) =
        edit(plan, { it.copy(date = date) },
             json = selmelioJson.encodeToString(PlanDate.serializer(), date))

    // done stays null, so edit seals this JSON and calls updatePlan with it.
    suspend fun update(plan: Plan, idea: PlanIdea) =
        edit(plan, { it.copy(idea = idea) },
             json = selmelioJson.encodeToString(PlanIdea.serializer(), idea))

    // No JSON is sealed here; doneAt is set locally from now() and then replaced by the plan
    // updatePlan returns.
    suspend fun setDone(plan: Plan, done: Boolean) =
        edit(plan, { it.copy(doneAt = if (done) now() else null) }, null, done)

    suspend fun delete(plan: Plan) {
        // The position is kept so a failed delete can put the plan back where it was.
        val index = _state.value.plans.indexOfFirst { it.id == plan.id }
        if (index < 0) return
        val removed = _state.value.plans[index]
        _state.update { it.copy(plans = it.plans.filterNot { p -> p.id == plan.id }) }
        changed()
        // A plan still being created is removed from the list (above) and not
        // yet on the server: its delete runs against the id it is created under,
        // once that has come back.
        val id = savedId(plan.id) ?: return
        // The create may have put the plan back under its server id, so it is filtered out again
        // under that id.
        _state.update { it.copy(plans = it.plans.filterNot { p -> p.id == id }) }
        changed()
        try {
            withContext(io) { api.deletePlan(id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { s ->
                val p = s.plans.toMutableList(); p.add(index.coerceAtMost(p.size), removed)
                s.copy(plans = p)
            }
            changed(); fail(e)
        }
    }

    // MARK: Mutations

    private suspend fun create(
        kind: Plan.Kind, date: PlanDate? = null, idea: PlanIdea? = null, json: () -> String,
    ) {
        val couple = couple() ?: return
        val now = now()
        // The "tmp-" prefix is how savedId tells a placeholder from a server id.
        val tmpId = "tmp-" + UUID.randomUUID()
        // The placeholder carries the date or idea, so it shows and counts down at once.
        val local = Plan(tmpId, kind, "", userId(), now, now, date = date, idea = idea)
        _state.update { it.copy(plans = listOf(local) + it.plans, notice = null) }
        changed()
        // Sealing happens before any server call; if it fails, the placeholder is removed and a
        // notice shown.
        val sealed = try {
            seal(couple, json())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            remove(tmpId); fail(e); return
        }
        // The create runs in scope rather than in the caller, so its Deferred can also be awaited
        // by edits and deletes through savedId.
        val work = scope.async(io) {
            try {
                // The returned plan is opened with whatever key is current then.
                val opener = opener() ?: throw NoKey()
                val saved = opener.openPlan(api.createPlan(kind, sealed))
                // A null result makes savedId return null, so waiting edits and deletes stop
                // without calling the server.
                if (this@PlanStore.couple()?.id != couple.id) return@async null
                _state.update { s ->
                    val p = s.plans
                    // The placeholder is swapped in place; if a reload has dropped it, the saved
                    // plan is prepended instead.
                    val next = if (p.any { it.id == tmpId }) p.map { if (it.id == tmpId) saved else it }
                               else listOf(saved) + p
                    s.copy(plans = next)
                }
                changed()
                saved
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are turned into a notice and null here, so awaiting this Deferred does
                // not throw them.
                remove(tmpId); fail(e); null
            }
        }
        // creating is guarded by its own monitor because savedId reads it from other coroutines.
        synchronized(creating) { creating[tmpId] = work }
        work.await()
    }

    /**
     * The server's id for [id]: a temporary id waits for its create to come
     * back. Null when there is no such create or it did not go through.
     */
    private suspend fun savedId(id: String): String? {
        // Ids without the prefix are already server ids and pass through.
        if (!id.startsWith("tmp-")) return id
        val work = synchronized(creating) { creating[id] } ?: return null
        return work.await()?.id
    }

    private suspend fun edit(
        plan: Plan, mutate: (Plan) -> Plan,
        json: String?, done: Boolean? = null,
    ) {
        val couple = couple() ?: return
        // before is the snapshot used for rollback; a plan no longer on the list is left alone.
        var before = _state.value.plans.firstOrNull { it.id == plan.id } ?: return
        replace(plan.id) { mutate(it) }; changed()
        var sealed: String? = null
        // json is null only for setDone.
        if (json != null) {
            try { sealed = seal(couple, json) }
            catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                replace(plan.id) { before }; changed(); fail(e); return
            }
        }
        // A plan added a moment ago is on the list under its temporary id.
        // Wait for the server's id, apply the change again under it, and only
        // then make the call.
        val id = savedId(plan.id) ?: return
        // The create's result replaced the edited placeholder, so the snapshot is retaken and the
        // edit applied again. Example: an idea renamed while its create runs is renamed again on
        // the server copy.
        if (id != plan.id) { before = _state.value.plans.firstOrNull { it.id == id } ?: before; replace(id) { mutate(it) }; changed() }
        try {
            val opener = opener() ?: throw NoKey()
            val made = withContext(io) {
                // update always passes JSON, so sealed is set on the sealed updatePlan path.
                if (done != null) opener.openPlan(api.updatePlan(id, done = done))
                else opener.openPlan(api.updatePlan(id, sealed = sealed!!))
            }
            // The plan the server returns, opened, replaces the local edit.
            replace(id) { made }; changed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            replace(id) { before }; changed(); fail(e)
        }
    }

    private fun seal(c: CoupleState, json: String): String {
        val key = sealKey() ?: throw NoKey()
        // The couple id and SealContext.PLAN are passed along with the JSON, so sealed text is
        // tied to this couple and to plans.
        return key.sealText(json, SealContext.PLAN, c.id)
    }

    private fun replace(id: String, f: (Plan) -> Plan) {
        // Nothing changes when no plan has this id.
        _state.update { s -> s.copy(plans = s.plans.map { if (it.id == id) f(it) else it }) }
    }

    private fun remove(id: String) {
        _state.update { s -> s.copy(plans = s.plans.filterNot { it.id == id }) }; changed()
    }

    private fun fail(e: Throwable) {
        // Example: an ApiError with code "too_many" becomes Full; an error that is neither NoKey
        // nor ApiError gives Server with an empty message.
        val n = when {
            e is NoKey -> PlanNotice.NoKey
            e is ApiError && e.code == "practice_only" -> PlanNotice.PracticeOnly
            e is ApiError && e.code == "too_many" -> PlanNotice.Full
            e is ApiError -> PlanNotice.Server(e.message)
            else -> PlanNotice.Server("")
        }
        _state.update { it.copy(notice = n) }
    }

    /** Reschedule the device reminders from the current countdowns. */
    private fun changed() {
        // Countdowns are taken at now(); with no reminders this does nothing.
        reminders?.reschedule(countdowns())
    }
}
