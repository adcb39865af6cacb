/*
 * Keeps a StateFlow of the daily question screen: today's entry, older days in an archive, paging
 * flags, a reveal counter and a one-shot notice. sync starts refresh on the io dispatcher only
 * when the couple's question differs from the last one seen. refresh fetches the first page, opens
 * its answers with the current opener and hands it to load, which splits today from the archive.
 * loadMore appends older pages by day cursor. answer shows the typed answer at once, then swaps in
 * the server's copy or rolls back with a notice. Each fetch re-checks the couple id afterwards, so
 * results that arrive after a couple change are discarded.
 */
package com.selmelio.app.daily

import com.selmelio.core.CoupleOpener
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.crypto.CoupleKey
import com.selmelio.core.crypto.SealContext
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.QuestionAnswer
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.QuestionPage
import com.selmelio.core.model.QuestionToday
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the state for the couple's shared daily question: today's
 * question + the encrypted answer exchange, and the archive of past days.
 */
class QuestionStore(
    private val api: Api,
    private val couple: () -> CoupleState?,
    private val opener: () -> CoupleOpener?,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val now: () -> Instant = { Instant.now() },
    private val partnerBond: () -> Boolean = { true },
    private val sealKey: () -> CoupleKey? = { opener()?.currentKey },
) {
    // Only this class writes the flow; the UI observes it read-only through state.
    private val _state = MutableStateFlow(QuestionUi())
    val state: StateFlow<QuestionUi> = _state

    /** Last question seen by [sync]; a refresh runs only when it changes. */
    private var synced: QuestionToday? = null

    fun sync(couple: CoupleState) {
        if (!partnerBond()) return
        val today = couple.question ?: return
        // Uses equality with the last question seen, so repeated couple updates carrying the same
        // question trigger no network call.
        if (today == synced) return
        synced = today
        scope.launch(io) { refresh() }
    }

    fun reset() {
        // Clearing synced makes the next sync refresh even if the question is unchanged.
        synced = null
        _state.value = QuestionUi()
    }

    fun dismissMessage() {
        _state.update { it.copy(notice = null) }
    }

    suspend fun refresh() {
        if (!partnerBond()) return
        val origin = couple() ?: return
        val opener = opener() ?: return
        val page =
            try {
                withContext(io) { api.questions() }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return
            }
        try {
            // If the active couple changed while the request was in flight, the page belongs to
            // the old couple and is dropped.
            if (couple()?.id != origin.id) return
            load(
                QuestionPage(
                    today = page.today,
                    questions = page.questions.map { opener.openAnswers(it) },
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Failures are dropped; the current state stays as it was.
        }
    }

    private fun load(page: QuestionPage) {
        _state.update { current ->
            val carried = current.today?.day == page.today && current.today?.isRevealed == true
            val today = page.questions.firstOrNull { it.day == page.today }
            // Ticks only when the same day flips from unrevealed to revealed: current day D
            // unrevealed and page day D revealed gives +1. A null or different current day gives
            // no tick.
            val revealedNow =
                today?.isRevealed == true && !carried && current.today?.day == today.day && current.today?.isRevealed != true
            // A page of exactly PAGE_SIZE entries marks hasMore, so 30 rows mean more may follow
            // and 29 mean the end.
            current.copy(
                today = today,
                archive = page.questions.filter { it.day != page.today },
                hasMore = page.questions.size >= PAGE_SIZE,
                revealTick = if (revealedNow) current.revealTick + 1 else current.revealTick,
            )
        }
    }

    fun loadMore() {
        if (!partnerBond()) return
        val current = _state.value
        // The archive's last entry serves as the cursor for the next page; with an empty archive
        // there is nothing to page from.
        val cursor = current.archive.lastOrNull()?.day ?: return
        // The loadingMore flag stops a second request for the same cursor while one is running.
        if (!current.hasMore || current.loadingMore) return
        val couple = couple() ?: return
        val opener = opener() ?: return
        _state.update { it.copy(loadingMore = true) }
        scope.launch(io) {
            try {
                val page = api.questions(cursor)
                if (this@QuestionStore.couple()?.id != couple.id) return@launch
                val opened = page.questions.map { opener.openAnswers(it) }
                _state.update {
                    // Entries whose day is already in the archive are skipped; if a page adds
                    // nothing, hasMore turns false so paging stops.
                    val seen = it.archive.map { d -> d.day }.toHashSet()
                    val appended = opened.filter { d -> d.day !in seen }
                    it.copy(
                        archive = it.archive + appended,
                        hasMore = page.questions.size >= PAGE_SIZE && appended.isNotEmpty(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failures are dropped; the cursor stays where it was.
            } finally {
                // Runs on success, early return, failure and cancellation, so loadingMore is
                // always cleared.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    /** Seals an answer under the couple key and sends it. Returns true on success. */
    suspend fun answer(raw: String): Boolean {
        // Trims, then keeps at most 280 characters; "  hi  " becomes "hi".
        val text = raw.trim().take(280)
        val couple = couple() ?: return false
        val question = couple.question ?: return false
        // The busy flag blocks a second send while one is running.
        if (text.isEmpty() || _state.value.busy) return false
        val opener = opener()
        val key = sealKey()
        if (key == null) {
            _state.update { it.copy(notice = QuestionNotice.NoKey) }
            return false
        }

        val baseline = _state.value.today
        // With no loaded entry, a day is built from the couple's current question so the
        // optimistic answer has somewhere to go.
        val day = baseline ?: QuestionDay(day = question.day, questionId = question.questionId, partnerAnswered = question.partner)
        // The answer shows at once with an empty first field, the current time and the plain text.
        val optimistic = day.copy(mine = QuestionAnswer("", now(), text))
        _state.update { it.copy(today = optimistic, busy = true, notice = null) }
        try {
            val updated =
                withContext(io) {
                    val ciphertext = key.sealText(text, SealContext.ANSWER, couple.id)
                    val result = api.answerQuestion(question.day, ciphertext)
                    // Without an opener, the server's result is kept unopened.
                    opener?.openAnswers(result) ?: result
                }
            // Counts a reveal only if the entry was not already revealed before sending.
            _state.update {
                it.copy(
                    today = updated,
                    busy = false,
                    revealTick = if (updated.isRevealed && baseline?.isRevealed != true) it.revealTick + 1 else it.revealTick,
                )
            }
            return true
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            val apiError = error as? ApiError
            // Known server codes map to specific notices; any other failure carries its message,
            // or an empty one for non-API errors.
            val notice =
                when (apiError?.code) {
                    "question_closed" -> QuestionNotice.Closed
                    "answer_locked" -> QuestionNotice.Locked
                    "practice_only" -> QuestionNotice.PracticeOnly
                    else -> QuestionNotice.Server(apiError?.message.orEmpty())
                }
            // Restores the entry as it was before the optimistic update.
            _state.update { it.copy(today = baseline, busy = false, notice = notice) }
            // Reload the server's state after a rejected send.
            if (notice != QuestionNotice.PracticeOnly) refresh()
            return false
        }
    }

    companion object {
        /**
         * Page length that load and loadMore compare against to decide hasMore.
         */
        const val PAGE_SIZE = 30
    }
}
