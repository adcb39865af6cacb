/*
 * Three private composable sections draw parts of the paired-user screen from one shared PairState
 * and SignInViewModel: the partner invite sticker, the daily question card with its answer sheet,
 * and the chat. Each reads pair state as a Compose State and sends user actions back to the model
 * or its sub-objects. The sheet's visibility is a MutableState owned by the caller, so it outlives
 * recompositions of this section. Sections that need a couple return early and draw nothing until
 * one exists.
 */
package com.selmelio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import com.selmelio.app.chat.ChatScreen
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.daily.QuestionCard
import com.selmelio.app.daily.QuestionSheet
import com.selmelio.app.daily.Questions
import com.selmelio.app.home.PracticeInviteSticker
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.model.QuestionPackItem
import com.selmelio.core.model.SeasonLanguage
import kotlinx.coroutines.flow.MutableStateFlow

// -- Practice invite -------------------------------------------------------

/** The invite-a-partner sticker. */
@Composable
private fun PracticeInviteSection(
    model: SignInViewModel,
    pair: State<PairState>,
) {
    // The share callback uses a safe call, so a share is not counted while counts is null.
    PracticeInviteSticker(
        invite = pair.value.invite,
        busy = pair.value.busy,
        onCreate = model::createInvite,
        onClaim = model.pairing::claim,
        onShare = { model.counts?.countShare("invite") },
    )
}

// -- Daily question --------------------------------------------------------

@Composable
private fun DailyQuestionSection(
    showQuestionSheet: MutableState<Boolean>,
    model: SignInViewModel,
    context: Context,
    pair: State<PairState>,
) {
    // Close the sheet when this section leaves the composition.
    DisposableEffect(Unit) { onDispose { showQuestionSheet.value = false } }
    // The DisposableEffect is registered before these early returns, so the sheet flag is still
    // reset even when no couple or question is drawn.
    val couple = pair.value.couple ?: return
    val question = couple.question ?: return
    val questionUi by model.questions.state.collectAsState()
    // The catalog is loaded once for each Context rather than on every recomposition.
    val catalog = remember(context) { Questions.load(context) }
    // The remembered empty flow gives collectAsState the same flow across recompositions while
    // questionPacks is null.
    val packsFlow = model.questionPacks?.items
        ?: remember { MutableStateFlow(emptyList<QuestionPackItem>()) }
    val remotePacks by packsFlow.collectAsState()
    // Only the first locale of the current configuration picks the language.
    val languageTag = SeasonLanguage.tag(LocalConfiguration.current.locales[0])
    // Merging runs again only when the catalog, the remote packs or the language tag changes.
    val questions = remember(catalog, remotePacks, languageTag) { catalog.withPacks(remotePacks, languageTag) }
    val sheetOpen = showQuestionSheet.value
    QuestionCard(
        assignment = question,
        partnerName = couple.partner?.name.orEmpty(),
        text = questions.text(question.questionId),
        onOpenAnswers = { showQuestionSheet.value = true },
        isPractice = couple.practice,
    )
    // The sheet is drawn only while the flag is true, and its onClose sets the flag back to false.
    if (sheetOpen) {
        QuestionSheet(
            state = questionUi,
            couple = couple,
            questions = questions,
            onRespond = { answer -> model.answerQuestion(answer) },
            onAsk = model.questions::ask,
            onWriteOwn = model.questions::writeOwn,
            onClose = { showQuestionSheet.value = false },
        )
    }
}

// -- Chat ------------------------------------------------------------------

@Composable
private fun ChatSection(
    model: SignInViewModel,
    pair: State<PairState>,
    memoPlayback: MemoPlayback,
    displayName: State<String>,
) {
    val chatState by model.chat.state.collectAsState()
    // With a Unit key, showLatest runs once when the section enters composition, not on each
    // recomposition, and it runs even before a couple exists.
    LaunchedEffect(Unit) { model.chat.showLatest() }
    val couple = pair.value.couple ?: return
    ChatScreen(
        state = chatState,
        couple = couple,
        onLoadEarlier = model.chat::loadEarlier,
        onLoadNewer = model.chat::loadNewer,
        media = model.media,
        memoPlayback = memoPlayback,
        composer = model.composer,
        displayName = displayName.value,
        onSendPhoto = model::sendPhoto,
    )
}
