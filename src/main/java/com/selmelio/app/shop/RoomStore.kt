/*
 * RoomStore keeps the couple's room in one StateFlow of RoomUi and moves it through loading,
 * syncing, buying, decorating and saving. Network reads and writes run on `io` and then pass
 * through `apply`, which folds each response into state. `reload`, `sync` and `buy` all lead to
 * that same `apply`. A `generation` counter bumped by `reset`, together with re-checks of the
 * couple id after each await, drops results that land for a previous session or couple. Editing
 * only touches a separate draft layout until `save` seals it with the key from `sealKey`. Notes,
 * toasts and screen-reader announcements are extra state fields with their own timers.
 */
package com.selmelio.app.shop

import com.selmelio.app.R
import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.OpenedRoom
import com.selmelio.core.model.RoomCatalog
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.RoomProblem
import com.selmelio.core.model.RoomResponse
import com.selmelio.core.model.RoomSurface
import com.selmelio.core.model.changedItemIds
import com.selmelio.core.model.mergeAfterStale
import com.selmelio.core.model.occupant
import com.selmelio.core.model.placing
import com.selmelio.core.model.problems
import com.selmelio.core.model.removing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the couple's room: what's owned, where things sit, whether a
 * decorating session is open, the notes above the canvas.
 *
 * Sync is refresh-on-signal: the `couples` change feed says that the
 * room revision grew, never what is in it. A room whose seal won't open
 * is shown locked.
 */
class RoomStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val opener: () -> CoupleOpener?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
) {
    // Every mutation goes through `update`, so the coroutines launched here and the callers'
    // suspend calls combine their changes instead of overwriting each other's fields.
    private val _state = MutableStateFlow(RoomUi())
    val state: StateFlow<RoomUi> = _state

    // Each fetch captures this value before its await and drops its result if the value changed
    // meanwhile. For example, a fetch begun at 3 is discarded once `reset` makes it 4.
    private var generation = 0
    // This is the last room revision accounted for. Null means nothing is recorded yet, so the
    // next signal `sync` receives is only recorded and does not trigger a fetch.
    private var seenRoomRev: Int? = null
    // `refreshing` and `pendingAgain` keep `sync` to one fetch at a time. Signals that arrive
    // during a fetch collapse into a single follow-up.
    private var refreshing = false
    private var pendingAgain = false
    // These timers later clear the note and the toast. Each is cancelled before a new one starts,
    // so an older timer cannot blank a newer message.
    private var noteJob: Job? = null
    private var toastJob: Job? = null

    // The `finally` in `sync` leaves `refreshing` alone once the generation has moved. That is why
    // `reset` clears both flags itself after bumping the counter.
    fun reset() {
        generation++
        seenRoomRev = null
        refreshing = false
        pendingAgain = false
        noteJob?.cancel()
        toastJob?.cancel()
        _state.value = RoomUi()
    }

    /**
     * Load the whole room. Inventory and layout ride the SAME response,
     * so nothing is merged across calls and nothing can be half-old.
     */
    suspend fun reload(): Boolean {
        val mine = couple() ?: return false
        val began = generation
        // This is recorded before the fetch, so a `sync` signal carrying the same revision during
        // the load is ignored because it is not greater than what was seen.
        seenRoomRev = mine.roomRev
        return try {
            val response = withContext(io) { api.room() }
            // The couple and the generation are both checked again after the await, because either
            // may have changed while the request was out.
            if (couple()?.id != mine.id || began != generation) return false
            // `announcing = false` means a full load never marks pieces as changed by the partner.
            apply(response, replacingDraft = false, announcing = false)
            _state.update { it.copy(loaded = true, loadFailed = false) }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure after a successful load keeps what is shown and only posts a 3-second
            // note. A failure before any load sets `loadFailed` instead.
            if (_state.value.loaded) {
                show(RoomText(R.string.room_refresh_fail), 3000)
            } else {
                _state.update { it.copy(loadFailed = true) }
            }
            false
        }
    }

    /**
     * What landed, from what the read RETURNED. This reports, it never
     * overwrites a draft.
     */
    private fun apply(response: RoomResponse, replacingDraft: Boolean, announcing: Boolean = true) {
        // The fallback applies when there is no opener or `openRoom` yields null. An absent seal
        // gives an empty room, while a seal that cannot be opened gives a locked one.
        val opened = opener()?.openRoom(response.sealed) ?: if (response.sealed == null) {
            OpenedRoom()
        } else {
            OpenedRoom(locked = true)
        }
        _state.update { current ->
            // Changes are announced only while no draft is open.
            val changed = if (announcing && current.known && current.draft == null) {
                opened.layout.changedItemIds(current.layout)
            } else {
                emptySet()
            }
            // While a draft is open, `rev` keeps the revision the draft was based on unless
            // `replacingDraft` is set, so `save` sends that base revision. An empty change set
            // keeps the previous `homeChanged`, and the tick rises only on a non-empty change.
            current.copy(
                catalog = response.items,
                owned = response.owned.toSet(),
                layout = opened.layout,
                isLocked = opened.locked,
                // Your own open draft is never yanked out from under you by
                // a partner's save landing meanwhile.
                rev = if (current.draft == null || replacingDraft) response.rev else current.rev,
                sprinkles = response.sprinkles,
                known = true,
                homeChanged = changed.ifEmpty { current.homeChanged },
                homeChangeTick = if (changed.isEmpty()) current.homeChangeTick else current.homeChangeTick + 1
            ).withTray()
        }
    }

    /** Refresh whenever the couple feed signals a change. */
    fun follow(couples: Flow<CoupleState>) {
        // Collection runs in `scope` until the flow ends or the scope is cancelled. Each emission
        // is handled synchronously by `sync`.
        scope.launch {
            couples.collect { sync(it) }
        }
    }

    /**
     * The change feed fired for THIS couple. A growing `room_rev` means
     * the partner saved the room: refresh once, and if more lands while
     * the fetch is in flight, fetch once more afterwards. The post-await
     * guard catches a signal the fetch is too late to include.
     */
    fun sync(c: CoupleState) {
        // Signals for any couple other than the current one are ignored, as are states with no
        // room revision.
        if (couple()?.id != c.id) return
        val got = c.roomRev ?: return
        val seen = seenRoomRev
        if (seen == null) {
            // The first revision seen is only recorded.
            seenRoomRev = got
            return
        }
        // Revisions equal to or older than the one seen cause no fetch.
        if (got <= seen) return
        // When a fetch is already running, a newer revision only sets this flag. The running
        // fetch's epilogue then decides whether to fetch again.
        if (refreshing) {
            pendingAgain = true
            return
        }
        refreshing = true
        pendingAgain = false
        val began = generation
        scope.launch {
            var fetched = false
            try {
                // The fetch reads the whole room, not a delta. This works because the signal
                // carries only the fact that the revision grew.
                val response = withContext(io) { api.room() }
                if (couple()?.id == c.id && began == generation) {
                    apply(response, replacingDraft = false)
                    // `seenRoomRev` advances only after a successful, still-relevant apply. After
                    // a failure it stays put, so the next greater signal retries.
                    seenRoomRev = got
                    fetched = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keep what shows; the next signal retries.
                if (_state.value.loaded) show(RoomText(R.string.room_refresh_fail), 3000)
            } finally {
                // A fetch from a previous generation must not clear the flag, because a newer
                // fetch may own it by now.
                if (began == generation) refreshing = false
            }
            if (began != generation) return@launch
            val again = pendingAgain
            pendingAgain = false
            val now = couple() ?: return@launch
            // The follow-up uses the couple's current revision, with null read as 0. For example,
            // a fetch for rev 5 is in flight and a signal for 6 arrives. Afterwards 6 > 5, so
            // `sync` starts one more fetch.
            if ((again || fetched) && (now.roomRev ?: 0) > (seenRoomRev ?: 0)) sync(now)
        }
    }

    /**
     * Buy one piece. Returns whether it landed. One buy at a time: a
     * second tap while one is in flight is dropped, not queued. The
     * toast fires only on a real landing.
     */
    suspend fun buy(item: RoomItem): Boolean {
        val s = _state.value
        // A buy is refused without any call if the item is already owned or any buy is in flight.
        // `busyId` is the only in-flight guard.
        if (s.owned.contains(item.id) || s.busyId != null) return false
        val mine = couple() ?: return false
        // `busyId` is set before the await, so a second tap made meanwhile hits the check above.
        _state.update { it.copy(busyId = item.id) }
        return try {
            val response = withContext(io) { api.buyRoomItem(item.id) }
            // If the couple changed during the request, the response is not applied. Only the busy
            // flag is cleared.
            if (couple()?.id != mine.id) {
                _state.update { it.copy(busyId = null) }
                return false
            }
            apply(response, replacingDraft = false)
            _state.update { it.copy(busyId = null, boughtId = item.id) }
            val name = RoomNames.name(item.id)
            say(RoomText(R.string.room_is_yours, listOf(name)))
            showToast(RoomText(R.string.room_toast_new))
            true
        } catch (e: CancellationException) {
            // Every exit clears `busyId`, including cancellation, so the store never stays locked
            // against further buys.
            _state.update { it.copy(busyId = null) }
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(busyId = null) }
            when ((e as? ApiError)?.code) {
                "not_enough_sprinkles" -> show(RoomText(R.string.room_buy_poor), 3000)
                "already_owned" -> {
                    // `already_owned` means local ownership is out of date, so the whole room is
                    // reloaded before the note. This note replaces any failure note the reload
                    // posted.
                    reload()
                    show(RoomText(R.string.room_buy_have), 3000)
                }
                "practice_only" -> practiceNote()
                else -> show(RoomText(R.string.room_buy_fail), 3000)
            }
            false
        }
    }

    // ── Decorating ──────────────────────────────────────────────────────

    /** Open a draft from the current layout. */
    fun startDecorating() {
        // The draft starts as a copy of the saved layout, with no selection, no pending wall or
        // floor, and no note.
        noteJob?.cancel()
        _state.update { s ->
            s.copy(
                draft = s.layout,
                selected = null,
                pendingWall = null,
                pendingFloor = null,
                note = null
            ).withTray()
        }
    }

    /** Leave without saving: the draft is simply gone, next open re-derives it. */
    fun cancelDecorating() {
        // Dropping the draft discards every unsaved edit. `startDecorating` rebuilds the draft
        // from `layout` next time.
        noteJob?.cancel()
        _state.update {
            it.copy(
                draft = null,
                tray = emptyList(),
                selected = null,
                pendingWall = null,
                pendingFloor = null,
                note = null
            )
        }
    }

    /** Place `id` with its top-left at (x, y). true if it fitted. */
    fun place(id: String, x: Int, y: Int): Boolean {
        val s = _state.value
        val draft = s.draft ?: return false
        // Placing is refused while a save runs or for pieces not owned. Only furniture can be
        // placed, and an item missing from the catalog is refused too.
        if (s.saving || id !in s.owned) return false
        // Pick-up + set-down is the furniture lifecycle; wallpaper has no place.
        if (RoomCatalog.item(id)?.kind != RoomKind.FURNITURE) return false
        // `placing` returns null when the piece does not fit. In that case the draft stays as it
        // was.
        val next = draft.placing(id, x, y)
        if (next == null) {
            val reason = refusal(id, x, y)
            // `refuseTick` rises even when the same piece is refused twice in a row, so each
            // refusal is a distinct state change. The reason is shown for 1.6 seconds and also
            // announced.
            _state.update { it.copy(refusedId = id, refuseTick = it.refuseTick + 1) }
            show(reason, 1600)
            say(reason)
            return false
        }
        noteJob?.cancel()
        _state.update {
            it.copy(
                draft = next,
                selected = null,
                note = null,
                landedId = id,
                landTick = it.landTick + 1
            ).withTray()
        }
        // The announcement gives the position 1-based, row first. Placing at x=2, y=1 says row 2,
        // column 3.
        say(RoomText(R.string.room_placed_say, listOf(RoomNames.name(id), y + 1, x + 1)))
        return true
    }

    /** Pick a placed piece up, back to the tray: it stays owned. */
    fun remove(id: String) {
        val s = _state.value
        val draft = s.draft ?: return
        // `remove` skips the ownership check. It also clears `landedId` when that piece was the
        // one just placed.
        if (s.saving) return
        _state.update {
            it.copy(
                draft = draft.removing(id),
                landedId = if (it.landedId == id) null else it.landedId,
                softTick = it.softTick + 1
            ).withTray()
        }
        say(RoomText(R.string.room_back_say, listOf(RoomNames.name(id))))
    }

    fun pickWall(id: String) {
        val s = _state.value
        val draft = s.draft ?: return
        if (s.saving || id !in s.owned) return
        _state.update {
            // Picking the wall that is marked pending (as set after a stale merge) resolves it,
            // which clears `pendingWall`. `pickFloor` below works the same way for the floor.
            it.copy(draft = draft.copy(wall = id), pendingWall = if (it.pendingWall == id) null else it.pendingWall)
        }
    }

    fun pickFloor(id: String) {
        val s = _state.value
        val draft = s.draft ?: return
        if (s.saving || id !in s.owned) return
        _state.update {
            it.copy(draft = draft.copy(floor = id), pendingFloor = if (it.pendingFloor == id) null else it.pendingFloor)
        }
    }

    /** Arm a tray piece ("holding it, tap somewhere"); tapping it again disarms. */
    fun choose(id: String) {
        val s = _state.value
        // Only pieces in the tray can be armed. Choosing the armed piece again sets the selection
        // back to null.
        if (s.draft == null || id !in s.tray) return
        val next = if (s.selected == id) null else id
        _state.update { it.copy(selected = next) }
        if (next != null) say(RoomText(R.string.room_holding_say, listOf(RoomNames.name(next))))
    }

    /** The grid drag starts: the piece lifts off the room. */
    fun pickUp(id: String) {
        // Only pieces already placed in the draft can be lifted. `choose` accepts only tray ids,
        // so the piece is removed first and then armed.
        if (_state.value.draft?.items?.any { it.id == id } != true) return
        remove(id)
        choose(id)
    }

    /** Tap a tile while holding a piece: place it there. Returns whether it fitted. */
    fun activateTile(x: Int, y: Int): Boolean {
        // With nothing armed, tapping a tile does nothing and returns false.
        val held = _state.value.selected ?: return false
        return place(held, x, y)
    }

    /** What a tile holds, for its content description. */
    fun tileLabel(x: Int, y: Int): RoomText {
        val s = _state.value
        val occupant = s.shown.occupant(x, y)
        val what = occupant?.let { id ->
            val base = RoomNames.name(id)
            val placed = s.shown.items.find { it.id == id }
            // A tile whose occupant starts at a different x is labelled as that piece's right
            // half. For example, a piece at x=2 read at x=3 gives the right-half text.
            if (placed != null && placed.x != x) RoomText(R.string.room_tile_right_half, listOf(base)) else base
        } ?: RoomText(R.string.room_tile_empty)
        // Row 0 is described as wall and every other row as floor. The position is given 1-based,
        // row first.
        val where = if (y == 0) R.string.room_tile_label_wall else R.string.room_tile_label_floor
        return RoomText(where, listOf(y + 1, x + 1, what))
    }

    /** Why a drop does not fit, named rather than generic. */
    fun refusal(id: String, x: Int, y: Int): RoomText {
        // The piece is taken out before the trial copy is added, so its own current spot does not
        // count as an overlap. The first recognised problem in `problems` order picks the message,
        // and other problem kinds fall through to the generic text.
        val without = _state.value.shown.removing(id)
        val trial = RoomLayout.Placed(id, x, y)
        for (rule in without.copy(items = without.items + trial).problems()) {
            when (rule) {
                is RoomProblem.Overlap -> return RoomText(R.string.room_ref_overlap)
                is RoomProblem.WrongSurface -> return RoomText(
                    if (RoomCatalog.item(id)?.on == RoomSurface.WALL) R.string.room_ref_wall else R.string.room_ref_floor
                )
                is RoomProblem.OutOfGrid -> return RoomText(R.string.room_ref_wide)
                is RoomProblem.TooMany -> return RoomText(R.string.room_ref_full)
                else -> Unit
            }
        }
        return RoomText(R.string.room_ref_other)
    }

    // ── Save ────────────────────────────────────────────────────────────

    /** Seal and save the draft. */
    suspend fun save() {
        val s = _state.value
        val draft = s.draft ?: return
        // A save is skipped while another one runs and when the draft breaks any rule. A missing
        // seal key posts a failure note without touching the network.
        if (s.saving) return
        // Never seal what the rules already refuse.
        if (draft.problems().isNotEmpty()) return
        val mine = couple() ?: return
        val key = sealKey()
        if (key == null) {
            show(RoomText(R.string.room_save_fail), 3000)
            return
        }
        // The `finally` below resets `saving` on every exit, including the early return when the
        // couple changed.
        _state.update { it.copy(saving = true) }
        try {
            // `s.rev` is the revision snapshot from before the await, which is the base the draft
            // was edited on.
            val response = withContext(io) { api.saveRoom(draft, key, mine.id, s.rev) }
            if (couple()?.id != mine.id) return
            // With the draft cleared first, `apply` adopts the response's revision through its
            // no-draft branch.
            _state.update { it.copy(draft = null) }
            apply(response, replacingDraft = false, announcing = false)
            finishSave()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiError) {
            // `stale_room` leads to a merge, `practice_only` to the sticky practice note, and any
            // other failure to a 3-second note. In every case the draft is kept.
            if (e.code == "stale_room") {
                mergeNewer(draft, mine)
            } else if (e.code == "practice_only") {
                practiceNote()
            } else {
                show(RoomText(R.string.room_save_fail), 3000)
            }
        } catch (e: Exception) {
            show(RoomText(R.string.room_save_fail), 3000)
        } finally {
            _state.update { it.copy(saving = false) }
        }
    }

    // Every editing field is cleared and `successTick` rises. `showToast` below raises it once
    // more.
    private fun finishSave() {
        noteJob?.cancel()
        _state.update {
            it.copy(
                draft = null,
                tray = emptyList(),
                selected = null,
                pendingWall = null,
                pendingFloor = null,
                note = null,
                successTick = it.successTick + 1
            )
        }
        say(RoomText(R.string.room_saved_say))
        showToast(RoomText(R.string.room_saved_toast))
    }

    /**
     * Someone saved while we were placing. Refetch the current room, lay
     * the draft OVER what they just did, and say so: an old draft would
     * silently wipe their piece.
     */
    private suspend fun mergeNewer(mine: RoomLayout, c: CoupleState) {
        // The tray is captured before `apply` and `withTray` can change it, so pieces that were
        // waiting in it survive the merge.
        val ours = _state.value.tray
        val latest = try {
            withContext(io) { api.room() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // If the refetch fails or the couple changed, only a failure note is shown and the stale
        // draft stays as it was.
        if (latest == null || couple()?.id != c.id) {
            show(RoomText(R.string.room_save_fail), 3000)
            return
        }
        // `replacingDraft = true` moves `rev` to the newer room even though a draft is open, so
        // the next save is based on it.
        apply(latest, replacingDraft = true)
        val current = _state.value
        val merged = RoomLayout.mergeAfterStale(mine, current.layout, ours)
        _state.update { value ->
            val next = value.copy(draft = merged.layout).withTray()
            // Kept tray pieces must still be owned. The new tray follows `furniture` order and
            // takes ids from either the merged tray or the freshly derived one.
            val kept = merged.tray.filter(next.owned::contains).toSet()
            next.copy(
                tray = next.furniture.map { item -> item.id }
                    .filter { id -> id in kept || id in next.tray },
                selected = null,
                // Your wall and floor stay pending where they differ from the newer room.
                pendingWall = mine.wall.takeIf { it != current.layout.wall },
                pendingFloor = mine.floor.takeIf { it != current.layout.floor },
                warnTick = next.warnTick + 1
            )
        }
        // A blank or missing partner name falls back to the anonymous wording.
        val name = couple()?.partner?.name?.takeIf { it.isNotBlank() }
        say(
            if (name != null) RoomText(R.string.room_stale_say, listOf(name))
            else RoomText(R.string.room_stale_say_anon)
        )
        // This note is sticky and has no timer, so it stays until dismissed or replaced.
        showSticky(RoomNote(RoomText(R.string.room_stale), RoomText(R.string.room_stale_detail)))
    }

    private fun practiceNote() {
        _state.update { it.copy(softTick = it.softTick + 1) }
        // The practice note is sticky, and `softTick` rises alongside it.
        showSticky(RoomNote(RoomText(R.string.room_practice), RoomText(R.string.room_practice_detail)))
        say(RoomText(R.string.room_practice_say))
    }

    // ── Notes & demo ────────────────────────────────────────────────────

    fun dismissNote() {
        noteJob?.cancel()
        _state.update { it.copy(note = null) }
    }

    private fun show(text: RoomText, millis: Long) {
        // The previous timer is cancelled, so it cannot clear this note early. After `millis` the
        // note field is cleared.
        noteJob?.cancel()
        _state.update { it.copy(note = RoomNote(text)) }
        noteJob = scope.launch {
            delay(millis)
            _state.update { it.copy(note = null) }
        }
    }

    private fun showSticky(note: RoomNote) {
        // Cancelling the timer keeps a timed note's pending clear from removing this sticky note.
        noteJob?.cancel()
        _state.update { it.copy(note = note) }
    }

    private fun showToast(text: RoomText) {
        // A new toast restarts the 2.8-second timer and raises `successTick`.
        toastJob?.cancel()
        _state.update { it.copy(successTick = it.successTick + 1, toast = text) }
        toastJob = scope.launch {
            delay(2800)
            _state.update { it.copy(toast = null) }
        }
    }

    private fun say(text: RoomText) {
        _state.update {
            // The tick increases on every call. Repeating the same text, for example going from
            // tick 4 to 5, is still a new announcement.
            val prev = it.announcement?.tick ?: 0
            it.copy(announcement = RoomAnnouncement(text, prev + 1))
        }
    }

    /**
     * Prime a demo state: fixed sprinkles, a decorated room. Nothing
     * reaches the network and nothing is saved.
     */
    internal fun applyDemo(state: String) {
        // Every demo state starts from the full catalog, the free items owned, and 240 sprinkles.
        // "view" stops there.
        _state.update {
            it.copy(
                catalog = RoomCatalog.items,
                owned = RoomCatalog.freeIds.toSet(),
                loaded = true,
                sprinkles = 240,
                known = true
            )
        }
        if (state == "view") return
        _state.update {
            it.copy(
                owned = it.owned + listOf(
                    "floorCushion",
                    "pottedFern",
                    "bookshelf",
                    "stringLights",
                    "stripesWall",
                    "checkerFloor"
                )
            )
        }
        var layout = RoomLayout.default_()
        for ((id, x, y) in listOf(
            Triple("basketBed", 0, 1),
            Triple("bookshelf", 2, 1),
            Triple("pottedFern", 5, 1),
            Triple("roundRug", 3, 3),
            Triple("stringLights", 1, 0)
        )) {
            // A demo piece that does not fit is skipped, and the layout from before that piece is
            // kept.
            layout.placing(id, x, y)?.let { layout = it }
        }
        // The "locked" state leaves `layout` unchanged and only sets `locked`.
        if (state != "locked") {
            _state.update { it.copy(layout = layout) }
        }
        when (state) {
            "home-update" -> {
                // The partner's move lands a moment later: the bookshelf
                // shifts and a cushion appears.
                var next = layout.removing("bookshelf")
                for ((id, x, y) in listOf(Triple("bookshelf", 3, 1), Triple("floorCushion", 1, 2))) {
                    next.placing(id, x, y)?.let { next = it }
                }
                // After 1.5 seconds the partner's layout replaces the shown one, and the changed
                // ids are computed against what is shown at that moment.
                scope.launch {
                    delay(1500)
                    _state.update {
                        it.copy(
                            layout = next,
                            homeChanged = next.changedItemIds(it.layout),
                            homeChangeTick = it.homeChangeTick + 1
                        )
                    }
                }
                return
            }
            "locked" -> {
                _state.update { it.copy(isLocked = true) }
                return
            }
            "practice", "select", "stale", "decorate", "refused" -> Unit
            else -> return
        }
        startDecorating()
        if (state == "select") {
            _state.update { it.copy(selected = "floorCushion") }
        }
        if (state == "refused") {
            // The refusal IS the demo: a sticky note to read.
            place("floorCushion", 0, 1)
            showSticky(RoomNote(RoomText(R.string.room_ref_overlap)))
        }
        if (state == "stale") {
            // A newer room under an old draft, named rather than hidden.
            _state.update { it.copy(pendingWall = "stripesWall") }
            showSticky(RoomNote(RoomText(R.string.room_stale), RoomText(R.string.room_stale_detail)))
        }
        if (state == "practice") {
            practiceNote()
        }
    }
}
