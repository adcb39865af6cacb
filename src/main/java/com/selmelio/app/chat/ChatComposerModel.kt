/*
 * Holds one composer state and turns a send into a sealed note in the outbox, then flushes the
 * outbox right away. A text or photo send runs through sendNow: the photo is sealed and uploaded
 * first, the draft is sealed, the bond and key are checked again, and then the entry is appended,
 * reported through onQueued, shown as a pending chat bubble, and flushed. A memo goes through
 * startMemo, tickMemo and stopAndSendMemoNow before sendMemoNow follows the same path. flush
 * delivers through GestureDelivery, drops pending bubbles that no longer have an outbox entry, and
 * hands anything left over to enqueue.
 */
package com.selmelio.app.chat

import com.selmelio.app.R
import com.selmelio.app.signin.Message
import com.selmelio.app.visit.GestureDelivery
import com.selmelio.app.visit.Outbox
import com.selmelio.app.visit.OutboxEntry
import com.selmelio.app.visit.toPending
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.GestureResponse
import com.selmelio.core.rules.PendingGesture
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The chat composer: a typed draft, one attached photo or a recorded voice memo, queued in the
 * outbox as a note gesture and flushed.
 *
 * Typed text is sealed under the couple's key and rides inside the note itself. A photo or a memo
 * is sealed and uploaded first, and the note carries only the resulting blob key.
 */
class ChatComposerModel(
    private val api: Api,
    private val coupleKey: () -> CoupleKey?,
    private val coupleId: () -> String?,
    private val outbox: Outbox,
    private val chat: ChatStore,
    private val enqueue: () -> Unit,
    private val io: CoroutineDispatcher,
    private val onDelivered: (OutboxEntry, GestureResponse) -> Unit = { _, _ -> },
    private val onSignedOut: () -> Unit = {},
    private val onQueued: (PendingGesture) -> Unit = {},
    private val onRefused: (OutboxEntry) -> Unit = {},
    private val clock: () -> Instant = Instant::now,
    private val bondId: () -> String? = { null },
    private val memoRecorder: MemoRecorder = NoMemoRecorder,
    private val millis: () -> Long = System::currentTimeMillis,
) {
    // Every action below changes this single state, and the UI reads it through state.
    private val _state = MutableStateFlow(ComposerState())
    val state: StateFlow<ComposerState> = _state

    /** When the current memo recording started, in [millis] time. */
    private var memoStartedAt = 0L

    fun setDraft(text: String) {
        _state.update { it.copy(draft = text) }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    /** Drops the attached photo, and any photo still being prepared. */
    fun removePhoto() {
        _state.update { it.copy(photo = null, preparing = false) }
    }

    /** Back to an empty composer. A recording still running is cancelled first. */
    fun reset() {
        // The recorder is cancelled before the flag is cleared; if the order were reversed,
        // nothing would be left to stop a running recording.
        if (_state.value.memoRecording) memoRecorder.cancel()
        _state.value = ComposerState()
    }

    /**
     * Prepares the picked bytes on [io]. A picture that is too big or cannot be read is reported
     * here; a result arriving after the photo was removed is dropped.
     */
    suspend fun pickPhotoNow(bytes: ByteArray) {
        // Setting preparing first lets removePhoto or reportUnreadable, which clear it, mark this
        // prepare as stale while it runs.
        _state.update { it.copy(photo = null, preparing = true, error = null) }
        // prepared.first holds the photo; when it is null, prepared.second chooses between the
        // too-big and unreadable messages.
        val prepared = withContext(io) { preparePhoto(bytes) }
        _state.update {
            // preparing is false when the photo was removed or the composer was reset during the
            // prepare, so the late result is dropped.
            if (!it.preparing) {
                it
            } else if (prepared.first != null) {
                it.copy(photo = prepared.first, preparing = false)
            } else {
                it.copy(
                    preparing = false,
                    error = Message.Res(
                        if (prepared.second) R.string.chat_photo_too_big else R.string.chat_photo_unreadable,
                    ),
                )
            }
        }
    }

    /** The picked image could not be loaded at all. */
    fun reportUnreadable() {
        _state.update { it.copy(preparing = false, error = Message.Res(R.string.chat_photo_unreadable)) }
    }

    fun send(scope: CoroutineScope) {
        // Nothing is returned; failures show up as the state's error.
        scope.launch { sendNow() }
    }

    /**
     * Starts recording a memo. `true` when the recorder started; `false` when the composer is
     * busy, already holds a memo, or the recorder would not start. When the recorder stops on its
     * own, the memo is stopped and sent in [scope].
     */
    fun startMemo(scope: CoroutineScope): Boolean {
        val current = _state.value
        // Only one of sending, recording, holding a clip or preparing a photo may be under way
        // when a recording starts.
        if (current.sending || current.memoRecording || current.memo != null || current.preparing) return false
        _state.update { it.copy(error = null, micDenied = false) }
        // The callback runs when the recorder stops on its own. If the user has already stopped
        // it, stopAndSendMemoNow finds memoRecording false and does nothing.
        if (!memoRecorder.start { stopAndSendMemo(scope) }) {
            _state.update { it.copy(error = Message.Res(R.string.visit_refused)) }
            return false
        }
        // The start time is taken only after the recorder has started, so tickMemo counts from the
        // real start.
        memoStartedAt = millis()
        _state.update { it.copy(memoRecording = true, memoElapsedMs = 0L) }
        return true
    }

    /** Updates the elapsed recording time, capped at 30 seconds, while a recording runs. */
    fun tickMemo() {
        // For example, a start at 1,000 and a tick at 45,000 give 44,000, which is capped to
        // 30,000. A clock that reads earlier than the start gives 0.
        val elapsed = (millis() - memoStartedAt).coerceIn(0L, 30_000L)
        _state.update {
            // A tick that arrives after the recording stopped is ignored, so memoElapsedMs stays at
            // 0.
            if (!it.memoRecording) it
            else it.copy(memoElapsedMs = elapsed)
        }
    }

    /** Stops the recording and sends it, in [scope]. */
    fun stopAndSendMemo(scope: CoroutineScope) {
        scope.launch { stopAndSendMemoNow() }
    }

    /** Stops the recorder and, where a clip comes back, sends it as a memo note. */
    suspend fun stopAndSendMemoNow() {
        if (!_state.value.memoRecording) return
        // The flag is cleared before the suspending stop, so a second call made meanwhile returns
        // at the guard above.
        _state.update { it.copy(memoRecording = false, memoElapsedMs = 0L) }
        // When the recorder gives back no clip, the call ends with no memo held and no error
        // shown.
        val memo = memoRecorder.stop() ?: return
        _state.update { it.copy(memo = memo) }
        sendMemoNow()
    }

    /** Discards a running recording or a held clip not yet sent. */
    fun cancelMemo() {
        if (_state.value.memoRecording) memoRecorder.cancel()
        _state.update { it.copy(memoRecording = false, memoElapsedMs = 0L, memo = null) }
    }

    /** Whether the microphone permission was denied. */
    fun micDenied(denied: Boolean) {
        _state.update { it.copy(micDenied = denied) }
    }

    /** Hides the microphone-denied notice. */
    fun dismissMicDenied() {
        micDenied(false)
    }

    /**
     * Seals the held memo under the couple's key, uploads it, and queues a note carrying the
     * uploaded blob's key.
     */
    private suspend fun sendMemoNow() {
        val memo = _state.value.memo ?: return
        val key = coupleKey()
        val couple = coupleId()
        val bond = bondId()
        if (key == null || couple == null) {
            // The clip stays held, so the user can retry once a key is available.
            _state.update { it.copy(error = Message.Res(R.string.visit_no_key)) }
            return
        }
        // While sending is true, startMemo refuses to start and sendNow will not start a second
        // memo send.
        _state.update { it.copy(sending = true, error = null) }

        val blobKey: String
        try {
            blobKey = withContext(io) {
                // Only the sealed audio is uploaded, and it is bound to the MEMO context and the
                // couple id. The note later carries just the returned key.
                api.uploadMemo(key.seal(memo.audio, SealContext.MEMO, couple)).key
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The clip is still held for a retry. A 401 also signs the user out.
            _state.update { it.copy(sending = false, error = Message.Res(R.string.visit_refused)) }
            if (e is ApiError && e.status == 401) onSignedOut()
            return
        }

        // stillSealedFor clears sending itself when it returns false.
        if (!stillSealedFor(bond, couple)) return

        // This id ties together the outbox entry, the pending bubble and the later delivered or
        // forget call.
        val id = UUID.randomUUID().toString()
        val now = clock()
        val entry = OutboxEntry(
            id = id,
            kind = GestureKind.NOTE,
            sealedText = null,
            createdAt = now.toEpochMilli(),
            bondId = bond,
            photoKey = null,
            voiceKey = blobKey,
        )
        // The entry is appended before the bubble and the flush, so the flush can see it and keeps
        // it for a retry if it cannot be delivered.
        outbox.append(entry)
        onQueued(entry.toPending())
        chat.addPending(
            PendingNote(id, null, null, now, voice = memo.audio),
        )
        // sentTick grows on every send, so observers see each send even when the rest of the state
        // looks the same.
        _state.update { it.copy(sending = false, memo = null, sentTick = it.sentTick + 1) }
        flush()
    }

    /**
     * Whether the bond and the couple key are still the ones the send started with, checked after
     * the upload. A changed bond ends the send quietly; a missing or changed key is reported.
     */
    private fun stillSealedFor(bond: String?, couple: String): Boolean {
        // The bond passed in was read before the upload.
        if (bondId() != bond) {
            _state.update { it.copy(sending = false) }
            return false
        }
        // The key is checked only for presence, while the couple id must match the one that sealed
        // the data.
        if (coupleKey() == null || coupleId() != couple) {
            _state.update { it.copy(sending = false, error = Message.Res(R.string.visit_no_key)) }
            return false
        }
        return true
    }

    suspend fun sendNow() {
        // A held memo is sent instead of the draft, unless a send is already running.
        val held = _state.value.memo
        if (held != null) {
            // A running memo send means this tap is ignored.
            if (!_state.value.sending) sendMemoNow()
            return
        }
        val current = _state.value
        if (!current.canSend) return
        val key = coupleKey()
        val couple = coupleId()
        val bond = bondId()
        if (key == null || couple == null) {
            _state.update { it.copy(error = Message.Res(R.string.visit_no_key)) }
            return
        }
        _state.update { it.copy(sending = true, error = null) }

        // A draft of only whitespace becomes null, so a note with only a photo has no payload.
        val text = current.draft.trim().takeIf { it.isNotEmpty() }
        val photo = current.photo
        // The photo is sealed under the PHOTO context and uploaded first. Only its returned key
        // goes into the note.
        val photoKey: String? =
            if (photo == null) {
                null
            } else {
                try {
                    withContext(io) { api.uploadPhoto(key.seal(photo, SealContext.PHOTO, couple)).key }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _state.update { it.copy(sending = false, error = Message.Res(R.string.visit_refused)) }
                    if (e is ApiError && e.status == 401) onSignedOut()
                    return
                }
            }
        // The text is sealed under the NOTE context for the same couple. Its plaintext is kept
        // only for onQueued and the pending bubble.
        val payload = text?.let { key.sealText(it, SealContext.NOTE, couple) }
        // The bond and key may have changed while the photo was uploading.
        if (!stillSealedFor(bond, couple)) return

        val id = UUID.randomUUID().toString()
        val now = clock()
        val entry = OutboxEntry(
            id = id,
            kind = GestureKind.NOTE,
            sealedText = payload,
            createdAt = now.toEpochMilli(),
            bondId = bond,
            photoKey = photoKey,
        )
        outbox.append(entry)
        // Reported before the flush runs.
        onQueued(entry.toPending(text))
        chat.addPending(
            PendingNote(
                id = id,
                text = text,
                photo = photo,
                createdAt = now,
            ),
        )
        // A fresh state clears the draft and the photo but carries the sentTick count forward.
        _state.update { ComposerState(sentTick = it.sentTick + 1) }
        flush()
    }

    suspend fun flush() {
        // A false result means entries were left in the outbox after this attempt.
        val drained =
            GestureDelivery.flush(
                outbox = outbox,
                api = api,
                io = io,
                onDelivered = { entry, response ->
                    onDelivered(entry, response)
                    // The pending bubble becomes the delivered event.
                    chat.delivered(entry.id, response.event)
                },
                onRefused = { entry, err ->
                    onRefused(entry)
                    chat.forget(entry.id)
                    _state.update { it.copy(error = Message.Res(R.string.visit_refused)) }
                    if (err.status == 401) onSignedOut()
                },
            )
        // Any pending bubble whose entry is no longer in the outbox is dropped, so the chat shows
        // no bubble that has nothing left to send.
        val held = outbox.load().map { it.id }.toSet()
        val pending = chat.state.value.pending
        chat.dropPending(pending.map { it.id }.filter { it !in held }.toSet())
        // Whatever is still queued is marked waiting and handed on to be retried later.
        if (!drained) {
            // Bubbles for entries still queued are marked as waiting, and enqueue is asked to
            // retry them later.
            chat.markWaiting(held)
            enqueue()
        }
    }
}
