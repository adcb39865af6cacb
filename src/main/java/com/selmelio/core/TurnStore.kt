/*
 * Keeps the client's view of today's written turn: the opened TurnDay, loading and failure flags,
 * whether turns are available at all, a busy flag while a take is in flight, a reveal counter and
 * a one-shot notice. sync loads the turns once per couple and day, refresh loads them again, and
 * takeWord, takeDoodle and finishDare put my entry for today. Every step carries a Ticket holding
 * the epoch and couple id; reset bumps the epoch, so work still running for an old space stops
 * changing state. UI snapshots go out through onChange outside the lock.
 */
package com.selmelio.core

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Doodle
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.rules.DiaryPlan
import com.selmelio.core.rules.DoodleTurn
import com.selmelio.core.rules.TurnWord
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

/**
 * Today's turn for the couple space: loads it, opens both sides, and files my word, doodle or
 * finished dare.
 */
class TurnStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val opener: () -> CoupleOpener?,
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
    private val now: () -> Instant = { Instant.now() },
    private val onChange: (TurnUi) -> Unit = {},
) {
    private class Ticket(val epoch: Long, val coupleId: String)

    // Guards state and synced; couple() is read under it too, so the ticket check and the write
    // happen as one step.
    private val lock = Any()
    // Only reset increments this; a ticket taken before the increment no longer matches.
    private val epoch = AtomicLong()

    // Volatile so other threads see the latest snapshot; it is only assigned under the lock.
    @Volatile
    var state = TurnUi()
        private set

    // Couple id and day of the last load sync started; a sync for the same pair does nothing.
    private var synced: String? = null

    private fun ticket(c: CoupleState) = Ticket(epoch.get(), c.id)

    // Stores the changed snapshot only if the ticket is still current and returns false otherwise;
    // onChange gets the new snapshot after the lock is released.
    private fun applyIf(t: Ticket, change: (TurnUi) -> TurnUi): Boolean {
        val next =
            synchronized(lock) {
                if (epoch.get() != t.epoch || couple()?.id != t.coupleId) return false
                change(state).also { state = it }
            }
        onChange(next)
        return true
    }

    /** Loads today's turn unless it was already loaded for this couple and day. */
    fun sync(couple: CoupleState) {
        if (this.couple() == null || opener() == null) return
        val key = couple.id + "/" + DiaryPlan.today(couple, now())
        synchronized(lock) {
            if (synced == key) return
            synced = key
        }
        refresh()
    }

    /** Loads the turns again, keeping the day already shown while the load runs. */
    fun refresh() {
        val c = couple() ?: return
        val open = opener() ?: return
        val t = ticket(c)
        if (!applyIf(t) { it.copy(loading = true) }) return
        try {
            val page = api.turns()
            // Only today's entry is shown; older days in the page stay out.
            val today = page.turns.firstOrNull { it.day == page.today }?.let(open::openTurns)
            applyIf(t) {
                it.copy(
                    today = today,
                    loading = false,
                    failed = false,
                    // A page without today's turn means there is no turn to play today.
                    unavailable = today == null,
                    revealTick = if (revealedNow(it.today, today)) it.revealTick + 1 else it.revealTick,
                )
            }
        } catch (e: Exception) {
            // A server without turns answers not_found, which hides the card instead of showing
            // an error.
            val gone = (e as? ApiError)?.code == ApiError.Code.NOT_FOUND
            applyIf(t) { it.copy(loading = false, failed = !gone, unavailable = gone) }
            // A failed load may be tried again by the next sync.
            synchronized(lock) { if (epoch.get() == t.epoch) synced = null }
        }
    }

    /** Files [text] as today's word. Returns true when the server took it. */
    fun takeWord(text: String): Boolean {
        val word = TurnWord.cut(text.trim())
        if (!TurnWord.isValid(word)) return false
        return take(TurnFormat.WORD) { key, coupleId -> key.sealText(word, SealContext.WORD, coupleId) }
    }

    /** Files [doodle] as today's drawing. Returns true when the server took it. */
    fun takeDoodle(doodle: Doodle): Boolean {
        if (!DoodleTurn.canTake(state.today, doodle, state.busy)) return false
        return take(TurnFormat.DOODLE) { key, coupleId ->
            key.sealJson(doodle, Doodle.serializer(), SealContext.DOODLE, coupleId)
        }
    }

    /** Marks today's dare done. Returns true when the server took it. */
    fun finishDare(): Boolean = take(TurnFormat.DARE, seal = null)

    fun dismissNotice() {
        val next = synchronized(lock) { state.copy(notice = null).also { state = it } }
        onChange(next)
    }

    /** Clears all turn state and invalidates any work still running for the previous space. */
    fun reset() {
        val cleared = TurnUi()
        synchronized(lock) {
            epoch.incrementAndGet()
            state = cleared
            synced = null
        }
        onChange(cleared)
    }

    /**
     * Puts my entry for today when today's turn has [format] and no entry of mine yet. A dare has
     * no [seal] and sends the fixed done body; the others need the couple key.
     */
    private fun take(format: TurnFormat, seal: ((CoupleKey, String) -> String)?): Boolean {
        val c = couple() ?: return false
        val open = opener() ?: return false
        val t = ticket(c)
        var day: TurnDay? = null
        // Claims the send under the lock, so a double tap files only once.
        val claimed = applyIf(t) {
            val today = it.today
            if (it.busy || today == null || today.turnFormat != format || today.mine != null) {
                it
            } else {
                day = today
                it.copy(busy = true, notice = null)
            }
        }
        val before = day
        if (!claimed || before == null) return false
        val key = sealKey()
        if (seal != null && key == null) {
            applyIf(t) { it.copy(busy = false, notice = TurnNotice.NoKey) }
            return false
        }
        return try {
            val sealed = if (seal != null && key != null) seal(key, c.id) else null
            val updated = if (sealed == null) api.finishDare(before.day) else api.takeTurn(before.day, sealed)
            val opened = open.openTurns(updated)
            applyIf(t) {
                it.copy(
                    today = opened,
                    busy = false,
                    revealTick = if (revealedNow(before, opened)) it.revealTick + 1 else it.revealTick,
                )
            }
        } catch (e: Exception) {
            val notice =
                when ((e as? ApiError)?.code) {
                    "turn_closed" -> TurnNotice.Closed
                    "turn_locked" -> TurnNotice.Locked
                    else -> TurnNotice.Failed
                }
            applyIf(t) { it.copy(busy = false, notice = notice) }
            // A closed or locked day means the server has moved on, so load what it holds now.
            if (notice != TurnNotice.Failed) refresh()
            false
        }
    }

    // Counts a reveal only when the same day flips from unrevealed to revealed.
    private fun revealedNow(before: TurnDay?, after: TurnDay?): Boolean =
        after != null && after.isRevealed && before?.day == after.day && !before.isRevealed
}
