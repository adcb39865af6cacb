/*
 * Models the message composer as an immutable value: the draft, an optional photo and voice memo,
 * progress flags, a typed error and a sent counter, plus derived checks for sending and recording.
 */
package com.selmelio.app.chat

import com.selmelio.app.pet.Recorded
import com.selmelio.app.signin.Message
import kotlin.ranges.coerceIn

/**
 * @param draft the box text; only its length is printed by [toString].
 * @param error a typed message, or null.
 */
data class ComposerState(
    val draft: String = "",
    val photo: ByteArray? = null,
    val preparing: Boolean = false,
    val sending: Boolean = false,
    val error: Message? = null,
    val sentTick: Int = 0,
    // ─────────── voice memo ───────────
    val memoRecording: Boolean = false,
    val memoElapsedMs: Long = 0,
    val micDenied: Boolean = false,
    val memo: Recorded? = null,
) {
    /**
     * The draft is trimmed first, so 150 characters ending in 15 spaces counts as 135 and passes.
     */
    val tooLong get() = draft.trim().length > 140
    /**
     * The warning turns on once a running recording reaches 25,000 ms.
     */
    val memoWarning get() = memoRecording && memoElapsedMs >= 25000L
    /**
     * Integer division gives 30 at 0 ms and 1 at 29,500 ms; any negative result is clamped to 0.
     */
    val memoSecondsLeft get() = ((30999L - memoElapsedMs) / 1000L)
        .toInt().coerceIn(0, 30)

    /** can send text or a photo or a voice memo (each optional on its own). */
    val canSend get() =
        !sending && !preparing && !memoRecording && !tooLong &&
            (draft.isNotBlank() || photo != null || memo != null)

    // photo and memo are compared by reference; the hash covers only draft and sentTick.
    override fun equals(other: Any?) =
        other is ComposerState && draft == other.draft && photo === other.photo &&
            preparing == other.preparing && sending == other.sending && error == other.error &&
            sentTick == other.sentTick && memoRecording == other.memoRecording &&
            memoElapsedMs == other.memoElapsedMs && micDenied == other.micDenied &&
            memo === other.memo
    /**
     * States that are equal share draft and sentTick, so they always hash alike, as equals
     * requires.
     */
    override fun hashCode() = draft.hashCode() * 31 + sentTick
    override fun toString() =
        "ComposerState(draftLength=${draft.length}, hasPhoto=${photo != null}, hasMemo=${memo != null}, " +
            "preparing=$preparing, sending=$sending, memoRecording=$memoRecording, " +
            "memoElapsedMs=$memoElapsedMs, micDenied=$micDenied)"
}
