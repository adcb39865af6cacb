/*
 * Sets, clears and reads the couple's mood signal. set and clear both go through send, which marks
 * _state busy, runs the API call on the io dispatcher and hands the returned CoupleState to apply.
 * While one write is in flight the busy flag makes further writes return false. page opens partner
 * ciphertext through opener, while set seals with sealKey. The companion functions work out
 * display values from a CoupleState and a given instant, without touching the store.
 */
package com.selmelio.app.daily

import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeCheck
import com.selmelio.core.model.VibeEntry
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * The Daily mood signal.
 *
 * Only ever WRITES `vibes` — via putVibe/deleteVibe, which return CoupleState,
 * and that returned state is handed to [apply].
 */
class MoodStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    /**
     * Opens PARTNER ciphertext. Unless given separately, [sealKey] answers with
     * this opener's current key.
     */
    private val opener: () -> CoupleOpener?,
    private val apply: (CoupleState) -> CoupleState,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
) {
    // Only this class writes it, and reset puts it back to defaults.
    private val _state = MutableStateFlow(MoodUi())
    val state: StateFlow<MoodUi> = _state

    fun reset() { _state.value = MoodUi() }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    /**
     * Set MY mood. The note is trimmed; a blank note is sent as no note at all.
     */
    suspend fun set(vibe: Vibe, rawNote: String): Boolean {
        val note = rawNote.trim()
        // The length limit applies after trimming, so a 61-character note is refused with no
        // message set, while 58 characters plus surrounding spaces pass.
        if (note.length > 60) return false

        val state = couple() ?: return false
        // This only reads busy; send is what sets it.
        if (_state.value.busy) return false

        // Checked before anything dispatches: without a key nothing can be sealed.
        val key = sealKey()
        if (key == null) {
            // Of the early returns, only a missing key leaves a message for the UI.
            _state.update { it.copy(message = MoodNotice.NoKey) }
            return false
        }

        return send {
            // Because the note was trimmed, an all-space note becomes empty here and is sent as
            // null.
            val check = VibeCheck(vibe, note.ifEmpty { null })
            // The couple id comes from the state read before dispatch, together with the VIBE seal
            // context.
            api.putVibe(key.sealJson(check, VibeCheck.serializer(), SealContext.VIBE, state.id))
        }
    }

    /** Clear MY mood outright. */
    suspend fun clear(): Boolean {
        // A mood of mine counts here even if it has already expired.
        if (couple()?.vibes?.me == null || _state.value.busy) return false
        return send { api.deleteVibe() }
    }

    /**
     * One shape for every vibe write. Applies the returned state on success;
     * on failure it only reports the server's message.
     */
    private suspend fun send(call: () -> CoupleState): Boolean {
        // Starting a write also clears any earlier message.
        _state.update { it.copy(busy = true, message = null) }
        try {
            // The call runs on io, and apply runs back on the caller's context once withContext
            // returns.
            apply(withContext(io) { call() })
            _state.update { it.copy(busy = false) }
            return true
        } catch (e: CancellationException) {
            // Busy is cleared if the write is cancelled.
            _state.update { it.copy(busy = false) }
            throw e // cancellation propagates; only busy is reset
        } catch (e: Exception) {
            // A non-ApiError failure, or an ApiError with no message, gives a Server notice with
            // empty text.
            val notice = MoodNotice.Server((e as? ApiError)?.message.orEmpty())
            _state.update { it.copy(busy = false, message = notice) }
            return false
        }
    }

    /**
     * One page of the archive. Throws — a failed page has to look like a
     * failed page, not like the end of the history.
     */
    suspend fun page(before: Instant?): List<VibeEntry> {
        // Without an opener this throws rather than returning an empty list.
        val opener = opener() ?: throw IllegalStateException("no keys")
        // Both the fetch and the decryption run on io.
        return withContext(io) { opener.openVibes(api.vibes(before)).vibes }
    }

    // These helpers are pure and take now as a parameter, so callers supply the clock.
    companion object {
        /** MY active mood, for pre-filling the picker. */
        fun activeMine(couple: CoupleState?, now: Instant): Vibe? =
            couple?.vibes?.me?.takeIf { it.expiresAt > now }?.check?.vibe

        /**
         * What the line under the pet says. Null means say nothing. Active is
         * `expiresAt > now`; a partner mood without a readable check, or one
         * that is locked, shows as [PartnerMood.Locked].
         */
        fun partnerMood(couple: CoupleState?, now: Instant): PartnerMood? {
            // An expiry equal to now counts as expired, so the result is null.
            val p = couple?.vibes?.partner?.takeIf { it.expiresAt > now } ?: return null
            val check = p.check
            // A lock wins even when a check is present.
            return if (check == null || p.isLocked) PartnerMood.Locked(p.setAt)
            else PartnerMood.Open(check, p.setAt)
        }

        /**
         * The earliest expiry after `now` among my mood and the partner's, or
         * null when neither has one still ahead.
         */
        fun nextExpiry(couple: CoupleState?, now: Instant): Instant? =
            listOfNotNull(couple?.vibes?.me?.expiresAt, couple?.vibes?.partner?.expiresAt)
                .filter { it > now }
                .minOrNull()
    }
}
