/*
 * Holds the composer sheet's state in snapshot-backed properties, so UI that reads them recomposes
 * on change. Attaching or clearing a photo or memo also drops the matching draft key. canSend
 * gates sending on content, the busy flags and LetterRules.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selmelio.core.rules.LetterRules
import java.time.LocalDate

// What the sheet shows: counter, opening day, the photo, and the voice memo in hand.
class LetterComposerModel(val today: LocalDate) {
    var text by mutableStateOf("")
        private set

    var photo by mutableStateOf<ByteArray?>(null)
        private set
    var preparing by mutableStateOf(false)

    var memo by mutableStateOf<ByteArray?>(null)
        private set
    var memoMs by mutableStateOf(0L)
        private set
    var recording by mutableStateOf(false)
    var recordedMs by mutableStateOf(0L)

    var micDenied by mutableStateOf(false)
    var sending by mutableStateOf(false)
    var error by mutableStateOf<Int?>(null)

    // Defaults to tomorrow.
    var day by mutableStateOf(today.plusDays(1))

    // Keys of the photo and memo already saved for this letter.
    var draft by mutableStateOf(LetterDraft())
        private set

    fun type(value: String) {
        // Longer input is cut, so a 1,200-character paste keeps its first 1,000 characters.
        text = value.take(1000)
    }

    fun attachPhoto(bytes: ByteArray) {
        photo = bytes
        draft.photoKey = null // a new photo replaces any saved one
    }

    fun clearPhoto() {
        photo = null
        preparing = false
        draft.photoKey = null
    }

    fun attachMemo(bytes: ByteArray, ms: Long) {
        memo = bytes
        memoMs = ms
        draft.voiceKey = null // a new memo replaces any saved one
    }

    fun clearMemo() {
        memo = null
        memoMs = 0L
        draft.voiceKey = null
    }

    val hasContent: Boolean get() = text.isNotBlank() || photo != null || memo != null

    /**
     * LetterRules judges the chosen day against the fixed today given at construction, not against
     * the current clock.
     */
    fun canSend(): Boolean = hasContent && !preparing && !recording && !sending &&
        LetterRules.accepts(day.toString(), today)

    /**
     * The day is clamped rather than rejected. A day that has fallen outside the range allowed for
     * now moves to the nearest allowed end.
     */
    fun dayToSend(now: LocalDate): LocalDate = day.coerceIn(LetterRules.opensOnRange(now))

    // Never renders what the letter holds.
    override fun toString(): String =
        "LetterComposerModel(chars=${text.length}, photo=${photo != null}, memo=${memo != null})"
}
