/*
 * Holds the visit screen's state by combining three sources into a derived VisitState: the server
 * couple from the pairing controller, a private local overlay of pending gestures and input, and
 * the bond kind. Every send goes through sendNow, which checks the gesture, seals a note, journals
 * it to the outbox before any network call, shows its predicted effect in the overlay and then
 * flushes. flushNow drains the outbox through GestureDelivery and removes each entry from the
 * overlay once it is delivered or refused. It then reconciles the overlay's pending list against
 * whatever the outbox still holds. The overlay is seeded from the outbox at construction, so
 * gestures journaled in an earlier session are shown again and included in the prediction.
 */
package com.selmelio.app.visit

import com.selmelio.app.R
import com.selmelio.app.pair.PairingController
import com.selmelio.app.signin.Message
import com.selmelio.core.api.Api
import com.selmelio.core.art.PetReaction
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.model.PetPhase
import com.selmelio.core.model.Spot
import com.selmelio.core.model.gestures
import com.selmelio.core.rules.PendingGesture
import com.selmelio.core.rules.Rules
import com.selmelio.core.rules.predict
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * The visit screen's state holder: the pure derivation ([build]) of the visit state from the
 * server `couple` ([pairing]), the local overlay, and the bond kind; the input (aim, unsent note,
 * reaction trigger); and optimistic gestures journaled to the on-device [outbox] before they are
 * delivered through [GestureDelivery].
 */
class VisitViewModel(
    private val api: Api,
    private val pairing: PairingController,
    /** The on-device journal of gestures awaiting delivery. */
    private val outbox: Outbox,
    /** The dispatcher delivery runs on. */
    private val io: CoroutineDispatcher,
    /** Arms a later retry when a flush could not deliver. */
    private val scheduleRetry: () -> Unit,
    /** Called when the server refuses a delivery with a 401. */
    private val onSignedOut: () -> Unit = {},
    private val clock: () -> Instant = Instant::now,
    /** Called for each entry the server accepted, with the response it answered. */
    private val onEntryDelivered: (OutboxEntry, GestureResponse) -> Unit = { _, _ -> },
    /** The bond's kind (partner / practice), which picks the gesture catalogue. */
    private val bondKind: StateFlow<Bond.Kind> = MutableStateFlow(Bond.Kind.PARTNER),
    /** The id of the bond the header shows right now, read when a gesture is sent. */
    private val headerBond: () -> String? = { null },
    /** The reactive mirror of that bond id: a change re-derives the state. */
    private val bondId: StateFlow<String?> = MutableStateFlow(null),
) {
    // The whole overlay is one immutable value, and every change goes through local.update with
    // copy. Each read-modify-write from sends, typing and delivery callbacks therefore applies
    // atomically, without losing another's field.
    private data class Local(
        /** Every gesture sent but not yet settled, oldest first, across bonds; the display
         *  filters to the bond on screen ([onScreen]). */
        val pending: List<PendingGesture> = emptyList(),
        /** The aimed gesture, if any. */
        val aim: GestureKind? = null,
        val note: String = "",
        /**
         * The bond the unsent [note] is addressed to — stamped when the box first leaves empty and
         * checked against the bond on screen at send ([sendNoteNow]).
         */
        val noteBond: String? = null,
        /** A fire-and-forget reaction trigger for the stage. */
        val reaction: ReactionTick? = null,
        /** The glow change from the most recent send, for the toast. */
        val lastGlow: Double? = null,
        /** Bumped on every send so the toast re-animates even on an equal glow. */
        val glowTick: Int = 0,
        /** The id of the most recently sent gesture; null until the first. */
        val latestId: UUID? = null,
        /** Whether the last flush could not deliver. */
        val offline: Boolean = false,
        /** The notice shown to the user; cleared by [dismissMessage] or the next send. */
        val message: Message? = null,
    )

    // The outbox is read synchronously when the object is built, so the first derived state
    // already counts every undelivered gesture.
    private val local = MutableStateFlow(
        Local(pending = outbox.load().map { it.toPending() }),
    )

    /**
     * The visit state, re-derived whenever the couple, the local overlay, the bond kind, or the bond
     * id changes.
     */
    val state: Flow<VisitState> =
        combine(pairing.state.map { it.couple }.distinctUntilChanged(), local, bondKind, bondId) { couple, loc, kind, _ ->
            build(couple, loc, kind)
        }.onEach { visit ->
            // An aim the catalogue no longer offers is cleared so it does not come back.
            if (local.value.aim != null && visit.aim == null) local.update { it.copy(aim = null) }
        }

    /** The pending gestures for the bond on screen. */
    private fun Local.onScreen(): List<PendingGesture> = pending.filter { it.bondId == headerBond() }

    // The bondId value from combine is ignored here; it only triggers a rebuild, because onScreen
    // reads headerBond() directly at derivation time.
    private fun build(couple: CoupleState?, l: Local, kind: Bond.Kind): VisitState {
        // The catalogue for this bond kind.
        val enabled = kind.gestures(couple?.practice == true)
        // With no couple the state is null. Otherwise only the pending gestures for the bond on
        // screen are replayed over the server couple.
        val predicted = couple?.let { Rules.predict(l.onScreen(), it) }
        val partner = kind == Bond.Kind.PARTNER
        // waiting uses the full pending list across all bonds, while the predicted state uses
        // only the on-screen subset.
        return VisitState(
            couple = predicted,
            // A kept aim is live only if its kind is still in the catalogue.
            aim = l.aim?.takeIf { it in enabled },
            note = l.note,
            reaction = l.reaction,
            lastGlow = l.lastGlow,
            glowTick = l.glowTick,
            waiting = l.pending.size,
            offline = l.offline,
            message = l.message,
            gestures = enabled,
            partnerOnly = partner,
        )
    }

    /** The current state, for callers that need it synchronously. */
    fun snapshot(): VisitState = build(pairing.state.value.couple, local.value, bondKind.value)

    /** Aim a poke or smooch; tapping the active one clears it, and any other kind clears the aim. */
    fun arm(kind: GestureKind) = local.update {
        // Only poke and smooch can be aimed. For example, arm(POKE) with no aim gives POKE, a
        // second arm(POKE) gives null, arm(SMOOCH) while POKE is aimed gives SMOOCH, and arm of
        // any other kind gives null.
        it.copy(aim = if (kind == GestureKind.POKE || kind == GestureKind.SMOOCH) {
            if (it.aim == kind) null else kind
        } else {
            null
        })
    }

    /** Clear the aim. */
    fun disarm() = local.update { it.copy(aim = null) }

    /**
     * Set the unsent note as the user types. Clamped to [NOTE_MAX], and stamped with the bond on
     * screen when the box first leaves empty.
     */
    fun setNote(text: String) = headerBond().let { h ->
        local.update { it.copy(note = text.take(NOTE_MAX), noteBond = if (it.note.isEmpty()) h else it.noteBond) }
    }

    // noteBond is reset with the text, so the next character typed stamps the note with whichever
    // bond is on screen then.
    fun clearNote() = local.update { it.copy(note = "", noteBond = null) }

    /** Dismiss the current notice. */
    fun dismissMessage() = local.update { it.copy(message = null) }

    /** Reset to a clean overlay, dropping the pending gestures, the note, and any notice. */
    fun reset() = local.update { Local() }

    /** Fire the aimed gesture at [spot] in [scope]. */
    fun sendAimed(scope: CoroutineScope, spot: Spot) {
        // These launchers run the work in the caller's scope, so cancelling that scope also
        // cancels an in-flight send or flush.
        scope.launch { sendAimedNow(spot) }
    }

    /** Fire one gesture in [scope]. [spot] only counts for poke / smooch. */
    fun send(scope: CoroutineScope, kind: GestureKind, spot: Spot? = null) {
        scope.launch { sendNow(kind, spot) }
    }

    /** Send the unsent note in [scope]. */
    fun sendNote(scope: CoroutineScope) {
        scope.launch { sendNoteNow() }
    }

    /** Flush the outbox in [scope]. */
    fun flush(scope: CoroutineScope) {
        scope.launch { flushNow() }
    }

    /** Fire the aimed gesture at [spot]; a no-op with no aim. */
    suspend fun sendAimedNow(spot: Spot) {
        // The aim is read when the coroutine runs, not when sendAimed was called. If it was
        // cleared in between, nothing is sent.
        val kind = local.value.aim ?: return
        sendNow(kind, spot)
    }

    /**
     * Send the unsent note. An empty note is a no-op; a note addressed to a bond the screen has left
     * is cleared unsent.
     */
    suspend fun sendNoteNow() {
        // The note and its stamped bond are read from a single snapshot, so the check below
        // compares values that belong together.
        val l = local.value
        val line = l.note.trim()
        if (line.isEmpty()) return
        // For example, if a note is typed while bond A is shown and the header then switches to B,
        // the note is discarded rather than sent to B. When both ids are null they match and the
        // note is sent.
        if (l.noteBond != headerBond()) {
            clearNote()
            return
        }
        // The already-trimmed line is passed as text; sendNow trims and clamps it again and
        // empties the box only if the send goes ahead.
        sendNow(GestureKind.NOTE, spot = null, text = line)
    }

    /**
     * Send one gesture: checks the couple, their pet's phase and the catalogue, seals a note with the
     * couple key, journals the gesture to the outbox, shows its predicted effect at once, and flushes.
     */
    suspend fun sendNow(kind: GestureKind, spot: Spot? = null, text: String? = null) {
        // These three checks return silently: nothing is journaled, no notice is set, and the note
        // box keeps its text.
        val couple = pairing.state.value.couple ?: return
        if (couple.theirPet.phase != PetPhase.HATCHED) return // their pet has not hatched yet
        // The catalogue is chosen from the live bond kind and the couple's practice flag, the same
        // selection build makes for display.
        if (kind !in bondKind.value.gestures(couple.practice)) return
        // The addressee, read at send time.
        val bond = headerBond()
        // Only poke and smooch carry a spot.
        val pokeOrSmooch = kind == GestureKind.POKE || kind == GestureKind.SMOOCH
        // The same rounded spot goes into both the pending gesture and the outbox entry, so the
        // prediction and the delivered entry agree.
        val at = if (pokeOrSmooch) spot?.rounded else null
        // A note is trimmed and clamped to [NOTE_MAX]; an empty one is not sent. Other kinds ignore
        // [text].
        val body = if (kind == GestureKind.NOTE) text?.trim()?.take(NOTE_MAX)?.takeIf { it.isNotEmpty() } ?: return else null
        // Seal the note with the couple key; without a key nothing is sent and a notice is shown.
        val sealed = body?.let { b ->
            val key = pairing.currentKey()
                ?: run {
                    // The return happens before outbox.append, so a note without a key is neither
                    // journaled nor added to pending, and its text stays in the box.
                    local.update { it.copy(message = Message.Res(R.string.visit_no_key)) }
                    return
                }
            // Only the sealed result is written to the outbox; the plaintext body lives only in
            // the in-memory PendingGesture.
            key.sealText(b, SealContext.NOTE, couple.id)
        }
        // The string form of this UUID becomes the outbox entry id, and settled, the delivery
        // callbacks and the post-flush reconcile all match pending gestures by comparing
        // id.toString() with that string.
        val pending = PendingGesture(kind = kind, text = body, spot = at, createdAt = clock(), bondId = bond)
        // Journal before any network attempt; the outbox stores only the sealed body.
        outbox.append(
            OutboxEntry(pending.id.toString(), kind, sealed, at, pending.createdAt.toEpochMilli(), bond),
        )
        // Predict the gesture's effect on top of this bond's pending gestures.
        val predicted = Rules.predict(local.value.pending.filter { it.bondId == bond }, couple)
        // The prediction runs in two steps: first the bond's earlier pending gestures are applied
        // over the couple, then this gesture on top of that result. The pending list is read
        // before the new gesture is added, so it is not counted twice, and the first recent event,
        // if any, supplies the toast's glow.
        val event = Rules.predict(pending, predicted).recent.firstOrNull()
        // The reaction tick counts up from the previous one (3 becomes 4), so two identical
        // gestures in a row still trigger the stage again.
        local.update {
            // A poke / smooch keeps its matching aim; any other send clears the aim.
            val next = if (pokeOrSmooch && it.aim == kind) it.aim else null
            // A sent note clears the box; other gestures leave it untouched.
            val note = if (body != null) "" else it.note
            it.copy(
                pending = it.pending + pending,
                aim = next,
                note = note,
                reaction = ReactionTick(PetReaction.gesture(kind, spot = at), (it.reaction?.tick ?: 0) + 1),
                lastGlow = event?.glowDelta,
                glowTick = it.glowTick + 1,
                latestId = pending.id,
                // A send clears any earlier notice.
                message = null,
            )
        }
        // The flush runs in the same coroutine, so sendNow suspends until this delivery pass ends.
        flushNow()
    }

    /** Add a queued gesture to the pending list unless it is already there. */
    fun queued(gesture: PendingGesture) = local.update {
        // The duplicate check by id makes queued idempotent, so reporting the same gesture twice
        // adds it once.
        if (it.pending.any { p -> p.id == gesture.id }) it else it.copy(pending = it.pending + gesture)
    }

    /** Settle one gesture by its journaled id. */
    fun settled(id: String) = local.update { it.copy(pending = it.pending.filter { p -> p.id.toString() != id }) }

    /**
     * Drain the outbox through [GestureDelivery], settling delivered and refused entries, then drop
     * the pending gestures the outbox no longer holds. A flush that could not deliver marks the
     * overlay offline and schedules a retry.
     */
    suspend fun flushNow() {
        // api is handed to GestureDelivery, which sends each entry through its bond's api;
        // delivery runs on the io dispatcher passed with it.
        GestureDelivery.flush(
            outbox = outbox,
            api = api,
            io = io,
            onDelivered = { entry, resp ->
                local.update { l ->
                    l.copy(
                        pending = l.pending.filter { it.id.toString() != entry.id },
                        offline = false,
                    )
                }
                // The server's couple and event only apply to the bond on screen.
                val onScreen = entry.bondId == headerBond()
                if (onScreen) {
                    // Whether the entry's bond is on screen is decided when it is delivered, not
                    // when it was sent. A reply for a bond the user has since left does not
                    // overwrite the couple shown.
                    pairing.applyServer(resp.couple)
                }
                onEntryDelivered(entry, resp)
                val glow = if (onScreen) {
                    // The glow from the opened event can replace the toast value only when this
                    // entry is latestId. An older gesture delivered after a newer send therefore
                    // leaves the newer send's glow in place.
                    pairing.openEvent(resp.event)?.glowDelta
                } else {
                    null
                }
                local.update { l ->
                    // The glow only replaces the toast's value for the latest send.
                    if (l.latestId?.toString() == entry.id && glow != null) l.copy(lastGlow = glow) else l
                }
            },
            onRefused = { entry, error ->
                // A refused entry is dropped with a notice.
                local.update { l ->
                    l.copy(
                        pending = l.pending.filter { it.id.toString() != entry.id },
                        message = Message.Res(R.string.visit_refused),
                    )
                }
                if (error.status == 401) onSignedOut()
            },
        ).also { delivered ->
            val live = outbox.load().map { it.id }.toSet()
            // Any pending gesture whose id the outbox no longer holds is dropped, however it left
            // the outbox. This also drops a gesture added through queued whose id was never
            // journaled.
            local.update { l -> l.copy(pending = l.pending.filter { it.id.toString() in live }) }
            // An undelivered flush marks the overlay offline and arms a retry through the injected
            // callback; a delivered one clears the flag.
            if (!delivered) {
                local.update { it.copy(offline = true) }
                scheduleRetry()
            } else {
                local.update { it.copy(offline = false) }
            }
        }
    }

    // NOTE_MAX is applied twice: by take in setNote and after trimming in sendNow. For example, a
    // 150-character note keeps its first 140 characters.
    companion object {
        /** The longest note that is sent. */
        const val NOTE_MAX = 140
    }
}
