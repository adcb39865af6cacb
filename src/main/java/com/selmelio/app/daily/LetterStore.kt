/*
 * Keeps the couple's letters in one StateFlow and recomputes the waiting, sealed-by-me and opened
 * bands from it on every read. sync compares each snapshot's letters revision with the last one
 * acted on and launches reload on io only when it differs or no fetch has succeeded. reload
 * decrypts rows with the current opener and drops them if the couple changed meanwhile. delete
 * removes a row before calling the server, while send updates state only after the post succeeds;
 * both set a LetterNotice on failure. rev and fetched are shared by sync, reset and reload's
 * failure path.
 */
package com.selmelio.app.daily

import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Letter
import com.selmelio.core.model.LetterContent
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.LetterRules

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the couple's letters: loads them when the snapshot's `letters_rev` changes,
 * sends and deletes optimistically, and rolls back with a notice on failure.
 * A failed reload keeps what is already loaded and only allows a retry.
 */
class LetterStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val opener: () -> CoupleOpener?,
    private val seen: SeenLetters,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    /** When false, no letters are loaded. */
    private val partnerBond: () -> Boolean = { true },
    /** The key used to seal outgoing letters, read freshly per send. Defaults to
     *  [CoupleOpener.currentKey]. */
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
) {
    // Holds the letters, load flags, notice and seenRev; the band getters below are not cached and
    // filter this value each time.
    private val _state = MutableStateFlow(LetterUi())
    val state: StateFlow<LetterUi> = _state

    /** The pre-filled composer; cleared only by replacing it. */
    var composerDraft: LetterComposerModel? = null
    // The lettersRev that sync last launched a load for.
    private var rev: Int? = null
    // Set before the load finishes, so a second sync with the same rev during loading launches
    // nothing; reload's failure path clears it so the next sync retries even with an unchanged
    // rev.
    @Volatile private var fetched = false

    // Read from the couple provider on each access, so the bands follow whichever couple is
    // current.
    private val me get() = couple()?.me?.id

    /** Letters to me that are still waiting and unopened, earliest first. */
    val waiting get() = _state.value.letters
        .filter { it.toId == me && it.isWaiting && !it.isOpened }
        .sortedBy { it.opensOn }

    /** What I've sealed for them, not yet opened. */
    val sealedByMe get() = _state.value.letters
        .filter { it.fromId == me && !it.isOpened }
        .sortedBy { it.opensOn }

    /** Opened letters, most recently opened first. */
    val opened get() = _state.value.letters
        .filter { it.isOpened }
        .sortedByDescending { it.openedAt }

    /** One snapshot of the three bands. */
    val lists: LetterLists get() = LetterLists(waiting, sealedByMe, opened)

    fun letter(id: String) = _state.value.letters.find { it.id == id }

    /** "NEW" = opened, addressed to me and not yet in [seen]. */
    fun isNew(letter: Letter) =
        letter.isOpened && letter.toId == me && letter.id !in seen.ids()

    /** Records a new letter as seen and bumps [LetterUi.seenRev]. */
    fun markSeen(letter: Letter) {
        // When the letter is not new, state is left untouched and seenRev does not change.
        if (isNew(letter)) {
            seen.add(letter.id)
            // The seen set lives outside the flow, so the bump gives collectors a changed value to
            // react to.
            _state.update { it.copy(seenRev = it.seenRev + 1) }
        }
    }

    fun sync(couple: CoupleState) {
        if (!partnerBond()) return
        // A snapshot without lettersRev triggers nothing.
        val snapshotRev = couple.lettersRev ?: return
        // Example: after a load launched for rev 5, another snapshot at rev 5 returns here, while
        // rev 6 passes.
        if (fetched && snapshotRev == rev) return
        fetched = true; rev = snapshotRev
        scope.launch(io) { reload() }
    }

    fun reset() {
        // Clearing rev and fetched makes the next sync load whatever revision it carries.
        _state.value = LetterUi(); rev = null; fetched = false
        // Seen marks belong to the couple and go with it.
        seen.clear()
    }

    fun dismissMessage() = _state.update { it.copy(notice = null) }

    suspend fun reload() {
        if (!partnerBond()) return
        val current = couple() ?: run { fetched = false; return }
        val keyPair = opener() ?: run { fetched = false; return }
        // Clear the unreachable flag before retrying.
        if (!_state.value.loaded && _state.value.unreachable)
            _state.update { it.copy(unreachable = false) }
        try {
            val rows = withContext(io) { api.letters().letters }
            // Drop the result if the couple changed meanwhile.
            if (couple()?.id != current.id) { fetched = false; return }
            _state.update {
                it.copy(letters = keyPair.openLetters(rows), loaded = true, unreachable = false)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not counted as a load failure.
            throw e
        } catch (e: Exception) {
            fetched = false
            // With letters already loaded, a failure keeps them and leaves unreachable false; on a
            // first load it becomes true.
            _state.update { it.copy(unreachable = !it.loaded) }
        }
    }

    /**
     * Delete — only an unopened letter I sent. Optimistic: the row is removed first and
     * restored with a notice if the server call fails.
     */
    suspend fun delete(letter: Letter): Boolean {
        // Only unopened letters sent by me can be deleted.
        if (letter.fromId != me || letter.isOpened) return false
        // The index is kept so a rollback can put the row back in place.
        val at = _state.value.letters.indexOfFirst { it.id == letter.id }
        if (at < 0) return false
        // The row is taken from state rather than the argument, so a rollback restores the stored
        // version.
        val prior = _state.value.letters[at]
        _state.update {
            it.copy(letters = it.letters.filterNot { l -> l.id == letter.id }, notice = null)
        }
        return try {
            withContext(io) { api.deleteLetter(letter.id) }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // coerceAtMost keeps the index valid if the list shrank meanwhile; for example, index
            // 4 in a list now of size 2 inserts at position 2.
            _state.update { cur ->
                cur.copy(
                    // Re-insert where it was.
                    letters = cur.letters.toMutableList().apply { add(at.coerceAtMost(size), prior) },
                    notice = notice(e),
                )
            }
            // Already opened on the other side: reload to pick up its state.
            if (e is ApiError && e.code == "letter_opened") reload()
            false
        }
    }

    /**
     * Send — seal the text (and upload sealed photo + memo blobs) with the couple key,
     * post, and insert the server's row on success. Blob keys already stored on the
     * draft are reused, and the draft's id is sent along.
     */
    suspend fun send(
        text: String,
        photo: ByteArray?,
        memo: ByteArray?,
        opensOn: String,
        draft: LetterDraft,
        today: LocalDate = LetterWhen.today(),
    ): Boolean {
        // An opening date that LetterRules rejects for today sends nothing.
        if (!LetterRules.accepts(opensOn, today)) return false
        // Trims first, then keeps at most 1000 characters.
        val body = text.trim().take(1000)
        // Nothing to send: no text, photo or memo.
        if (body.isEmpty() && photo == null && memo == null) return false
        val keyPair = opener() ?: return false
        val key = sealKey() ?: return false
        val coupleId = couple()?.id ?: return false
        _state.update { it.copy(notice = null) }
        return try {
            val row = withContext(io) {
                // A key already on the draft skips the upload, and a new key is stored on the
                // draft at once, so a retry after a failed post reuses both blobs.
                photo?.let { draft.photoKey ?: api.uploadPhoto(key.seal(it, SealContext.PHOTO, coupleId)).key.also { k -> draft.photoKey = k } }
                memo?.let { draft.voiceKey ?: api.uploadMemo(key.seal(it, SealContext.MEMO, coupleId)).key.also { k -> draft.voiceKey = k } }
                // Blob keys are included only when that media was passed in this call.
                val letterContent = LetterContent(
                    text = body,
                    photoKey = if (photo != null) draft.photoKey else null,
                    voiceKey = if (memo != null) draft.voiceKey else null
                )
                // The JSON content is sealed under the LETTER context with the same couple id used
                // for the blobs.
                val content = key.sealText(selmelioJson.encodeToString(LetterContent.serializer(), letterContent), SealContext.LETTER, coupleId)
                api.sendLetter(content, opensOn, draft.id)
            }
            // The returned row is decrypted with the opener.
            val opened = keyPair.openLetter(row)
            // Replace any existing row with the same id.
            _state.update {
                // Existing rows with the same id are removed before appending, so a repeated send
                // replaces its row instead of duplicating it.
                it.copy(letters = it.letters.filterNot { l -> l.id == opened.id } + opened, notice = null, sealedOpensOn = opened.opensOn)
            }
            true
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { _state.update { it.copy(notice = notice(e)) }; false }
    }

    /** Maps a failure to the notice shown to the user. */
    private fun notice(e: Exception): LetterNotice = when {
        // Known ApiError codes map to specific notices, other ApiErrors show their message, and
        // any other exception is treated as offline.
        e is ApiError && e.code == "practice_only" -> LetterNotice.PracticeOnly
        e is ApiError && e.code == "too_many" -> LetterNotice.TooMany
        e is ApiError && e.code == "letter_opened" -> LetterNotice.AlreadyOpened
        e is ApiError -> LetterNotice.Server(e.message)
        else -> LetterNotice.Offline
    }
}
