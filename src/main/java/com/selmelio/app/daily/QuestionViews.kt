/*
 * Draws the daily question: a card on the Us screen that shows today's question and where the
 * exchange stands, and the sheet where you answer it and page back through past days. The card
 * keeps no state and reports taps through onOpenAnswers. The sheet holds only the draft answer and
 * whether it is being edited; the answer goes out through onRespond, which reports success, and
 * the archive asks for more through onLoadMore near its end.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.InkField
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.QuestionAnswer
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.QuestionToday
import kotlinx.coroutines.launch

/** Longest answer, in characters; QuestionStore keeps at most this many. */
private const val ANSWER_MAX = 280

/**
 * Today's question as a tappable card. A null [text] means this app does not know the question
 * yet, so the card asks for an update instead. The status line follows [QuestionStatus].
 */
@Composable
fun QuestionCard(
    assignment: QuestionToday,
    partnerName: String,
    text: String?,
    onOpenAnswers: () -> Unit,
    isPractice: Boolean,
    modifier: Modifier = Modifier,
) {
    val question = text ?: stringResource(R.string.question_update)
    val partner = partnerName.ifBlank { stringResource(R.string.plans_your_person) }
    val status = when (QuestionStatus.of(assignment)) {
        QuestionStatus.OPEN -> stringResource(R.string.question_card_hint)
        QuestionStatus.WAITING ->
            if (isPractice) stringResource(R.string.practice_for_your_person)
            else stringResource(R.string.question_their_turn, partner)
        QuestionStatus.THEIR_TURN -> stringResource(R.string.question_unlocks)
        QuestionStatus.REVEALED -> stringResource(R.string.question_revealed)
    }
    val description = stringResource(R.string.question_card_a11y, question)
    val hint = stringResource(R.string.question_card_hint)
    Column(
        modifier
            .fillMaxWidth()
            .sticker(Color(0xFFE3EFFB), radius = 20.dp, lift = 4.dp)
            .clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onOpenAnswers)
            // One description for the whole card; the action label is the hint.
            .clearAndSetSemantics {
                contentDescription = "$description. $status"
                role = Role.Button
                onClick(label = hint) { onOpenAnswers(); true }
            }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        InkText(stringResource(R.string.question_label), SelmelioType.body(13f, FontWeight.Black))
        InkText(question, SelmelioType.shout(22f))
        InkText(status, SelmelioType.hand(18f))
    }
}

/**
 * The question sheet: today's question with both answers as far as they may be seen, the answer
 * field while today's answer is open or being changed, then the archive of past days.
 * [onRespond] returns true once the answer is in; only then is the draft cleared.
 */
@Composable
fun QuestionSheet(
    state: QuestionUi,
    couple: CoupleState,
    questions: Questions,
    onRespond: suspend (String) -> Boolean,
    onClose: () -> Unit,
    onLoadMore: () -> Unit = {},
    onDismissMessage: () -> Unit = {},
) {
    val assignment = couple.question
    val today = state.today
    val partner = couple.partner.name.ifBlank { stringResource(R.string.plans_your_person) }
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val draft = rememberSaveable { mutableStateOf("") }
    // Editing starts on while mine is missing; "change my answer" turns it back on.
    val editing = rememberSaveable(today?.mine == null) { mutableStateOf(today?.mine == null) }
    val banner = questionNoticeText(state.notice)
    PaperSheet(stringResource(R.string.question_title), onClose, banner, onDismissMessage) {
        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item(key = "today") {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    InkText(
                        questions.text(assignment?.questionId ?: today?.questionId) ?: stringResource(R.string.question_update),
                        SelmelioType.shout(24f),
                    )
                    AnswerLine(stringResource(R.string.question_you), today?.mine)
                    when {
                        today?.isRevealed == true -> AnswerLine(stringResource(R.string.question_their_answer, partner), today.theirs)
                        today?.mine != null -> InkText(stringResource(R.string.question_their_turn, partner), SelmelioType.hand(18f))
                        else -> InkText(stringResource(R.string.question_unlocks), SelmelioType.hand(18f))
                    }
                    if (editing.value) {
                        InkField(
                            draft.value,
                            { draft.value = it.take(ANSWER_MAX) },
                            stringResource(R.string.question_placeholder),
                            stringResource(R.string.question_field_a11y),
                            Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        )
                        InkText(
                            stringResource(R.string.question_count, draft.value.trim().length, ANSWER_MAX),
                            SelmelioType.body(12f, FontWeight.Bold),
                            Modifier.clearAndSetSemantics {},
                        )
                        PillButton(
                            stringResource(if (state.busy) R.string.question_locking else R.string.question_lock_in),
                            {
                                scope.launch {
                                    answerQuestionSheet(onRespond, view, HapticFeedbackConstants.CONFIRM, draft, editing)
                                }
                            },
                            Modifier.fillMaxWidth(),
                            enabled = draft.value.isNotBlank() && !state.busy,
                            busy = state.busy,
                        )
                        if (today?.mine != null) {
                            SoftButton(stringResource(R.string.question_never_mind)) { editing.value = false }
                        }
                    } else if (today?.mine != null && today.theirs == null) {
                        SoftButton(stringResource(R.string.question_change)) { editing.value = true }
                    }
                }
            }
            item(key = "archive-title") {
                InkText(
                    stringResource(if (state.archive.isEmpty()) R.string.question_archive_empty else R.string.question_archive_title),
                    SelmelioType.body(16f, FontWeight.Black),
                    Modifier.padding(horizontal = 16.dp),
                )
            }
            val archive = state.archive
            items(
                archive.size,
                key = QuestionArchiveItemKey({ _, day -> day.day }, archive),
            ) { index ->
                QuestionArchiveItemContent(archive, state, onLoadMore, couple, questions)(this, index)
            }
            if (state.loadingMore) item(key = "loading", content = ComposableSingletonsQuestionViews.`lambda-1`)
        }
    }
}

/** One past day: the question and both answers, tilted by [tilt] degrees. */
@Composable
fun QuestionDayCard(
    day: QuestionDay,
    couple: CoupleState,
    questions: Questions,
    tilt: Float,
) {
    val partner = couple.partner.name.ifBlank { stringResource(R.string.plans_your_person) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .rotate(tilt)
            .sticker(Color(0xFFFFFBEA), radius = 16.dp, lift = 3.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        InkText(day.day, SelmelioType.body(12f, FontWeight.Bold))
        InkText(questions.text(day.questionId) ?: stringResource(R.string.question_update), SelmelioType.body(16f, FontWeight.Black))
        AnswerLine(stringResource(R.string.question_you), day.mine)
        // Their answer shows only once the day is revealed.
        if (day.isRevealed) AnswerLine(stringResource(R.string.question_their_answer, partner), day.theirs)
        else InkText(stringResource(R.string.question_cant_see), SelmelioType.hand(16f))
    }
}

/** A labelled answer; a missing answer, or one that could not be opened, says so. */
@Composable
private fun AnswerLine(label: String, answer: QuestionAnswer?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        InkText(label, SelmelioType.body(12f, FontWeight.Black))
        InkText(
            when {
                answer == null -> stringResource(R.string.question_no_answer)
                answer.text == null -> stringResource(R.string.question_cant_open)
                else -> answer.text
            },
            SelmelioType.hand(20f),
        )
    }
}

/** The banner text for a question notice, or null when there is none. */
@Composable
private fun questionNoticeText(notice: QuestionNotice?): String? = when (notice) {
    null -> null
    QuestionNotice.NoKey -> stringResource(R.string.make_blocked_nokey)
    QuestionNotice.PracticeOnly -> stringResource(R.string.practice_only_notice)
    QuestionNotice.Locked -> stringResource(R.string.question_err_locked)
    QuestionNotice.Closed -> stringResource(R.string.question_err_closed)
    is QuestionNotice.Server -> notice.text.ifBlank { stringResource(R.string.question_err_generic) }
}
