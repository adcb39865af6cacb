/*
 * Top-level helpers that read and write Compose state holders for the app's screens, plus two
 * wrappers that start sign-in view-model actions in a coroutine scope and a composable entry
 * point. Callers create and own every state holder. These functions only read `value` or assign
 * it, so a write is seen by any composable that read the same holder. Mood-sheet, panel, card and
 * gesture flags each have a setter here, while most screen states are read-only views. In
 * onGestureChanged, the store write comes first, then the UI state, and the tile refresh runs
 * last.
 */
package com.selmelio.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selmelio.app.chat.ChatState
import com.selmelio.app.daily.LetterUi
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.MoodUi
import com.selmelio.app.daily.PlanUi
import com.selmelio.app.daily.QuestionUi
import com.selmelio.app.game.GameScreenState
import com.selmelio.app.home.BabyNotice
import com.selmelio.app.home.HomeState
import com.selmelio.app.home.HomeViewModel
import com.selmelio.app.home.Tab
import com.selmelio.app.live.SqueezeState
import com.selmelio.app.me.MoodCalendarCard
import com.selmelio.app.me.MoodCalendarSheet
import com.selmelio.app.me.RecapUi
import com.selmelio.app.me.ScrapbookState
import com.selmelio.app.pair.BondsUi
import com.selmelio.app.pair.PairState
import com.selmelio.app.pet.FilmState
import com.selmelio.app.pet.HatchState
import com.selmelio.app.pet.MakeState
import com.selmelio.app.pet.SqueakRecorder
import com.selmelio.app.pet.TalkEditorState
import com.selmelio.app.quick.QuickLove
import com.selmelio.app.quick.QuickLoveStore
import com.selmelio.app.signin.DraftView
import com.selmelio.app.signin.KeyTakeoverState
import com.selmelio.app.signin.LetterRoute
import com.selmelio.app.signin.SignInState
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.visit.ThumbUi
import com.selmelio.app.visit.VisitState
import com.selmelio.core.DiaryUi
import com.selmelio.core.TurnUi
import com.selmelio.core.api.LiveMessage
import com.selmelio.core.model.Bond
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Letter
import com.selmelio.core.model.QuestionPackItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading `value` inside composition subscribes the caller, so changing the flag recomposes
 * whatever checked it.
 */
private fun isMoodSheetOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * The calendar card passes true and the sheet's dismiss passes false, so this flag alone decides
 * whether the sheet is shown.
 */
private fun setMoodSheetOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

/**
 * Pairs with setSelectedGesture, which onGestureChanged calls after persisting the choice.
 */
private fun selectedGestureOf(state: MutableState<GestureKind>): GestureKind = state.value

// Stores the chosen gesture, mirrors it in the UI state and refreshes the quick-settings tile.
private fun onGestureChanged(
  store: QuickLoveStore,
  context: Context,
  state: MutableState<GestureKind>,
  gesture: GestureKind,
) {
  // The choice is persisted before the UI state changes, so the stored gesture and the shown one
  // agree before the tile refresh.
  store.setGesture(gesture)
  setSelectedGesture(state, gesture)
  QuickLove.refreshTile(context)
}

// Shows the mood calendar card, and the full sheet on top of it while it is open.
@Composable
private fun CalendarSheetContent(
  state: CoupleState,
  state1: MoodCalendarState,
  state2: MutableState<Boolean>,
) {
  // The card's click lambda only flips the flag; the sheet appears on the recomposition that
  // follows.
  MoodCalendarCard(state, state1, { setMoodSheetOpen(state2, true) })
  // The sheet exists in composition only while the flag is true. Its dismiss lambda clears the
  // flag, which removes it on the next recomposition.
  if (isMoodSheetOpen(state2)) MoodCalendarSheet(state, state1,
      { setMoodSheetOpen(state2, false) })
}

private fun titleOf(state: MutableState<String>): String = state.value

private fun isPanelShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal rather than private, so other files in the module can toggle the panel while
 * isPanelShown stays local.
 */
internal fun setPanelShown(state: MutableState<Boolean>, shown: Boolean) {
  state.value = shown
}

/**
 * Fire-and-forget: the returned Job is dropped, so the caller returns at once and the action is
 * cancelled with the scope.
 */
private fun launchSignInAction(scope: CoroutineScope, model: SignInViewModel) {
  scope.launch {
    model.dispatchSignInAction()
  }
}

/**
 * The letter is captured by the launched coroutine and handed unchanged to dispatchLetterAction.
 */
private fun launchLetterAction(
  scope: CoroutineScope,
  model: SignInViewModel,
  letter: Letter,
) {
  scope.launch {
    model.dispatchLetterAction(letter)
  }
}

private fun isCardOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing true or false replaces the flag; the state keeps no history of earlier values.
 */
private fun setCardOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

private fun isSecondOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Kept separate from the card flag, so both can be open at the same time.
 */
private fun setSecondOpen(state: MutableState<Boolean>, open: Boolean) {
  state.value = open
}

/**
 * Read-only holder: this file only reads the diary and never writes it.
 */
private fun diaryOf(state: State<DiaryUi>): DiaryUi = state.value

private fun diaryFlagOf(state: State<Boolean>): Boolean = state.value

private fun openingOf(state: State<LiveMessage.Opening>): LiveMessage.Opening = state.value

private fun prizeOf(state: State<LiveMessage.Prize>): LiveMessage.Prize = state.value

private fun recapOf(state: State<RecapUi>): RecapUi = state.value

private fun letterUiOf(state: State<LetterUi>): LetterUi = state.value

/**
 * Internal, like setTitle, so the letter route can be read outside this file.
 */
internal fun letterRouteOf(state: State<LetterRoute>): LetterRoute = state.value

internal fun setTitle(state: MutableState<String>, title: String) {
  state.value = title
}

private fun scrapbookOf(state: State<ScrapbookState>): ScrapbookState = state.value

private fun setSelectedGesture(state: MutableState<GestureKind>, kind: GestureKind) {
  state.value = kind
}

private fun visitOf(state: State<VisitState>): VisitState = state.value

private fun chatOf(state: State<ChatState>): ChatState = state.value

private fun questionOf(state: State<QuestionUi>): QuestionUi = state.value

/**
 * Returns the holder's list as it stands, which may be empty.
 */
private fun questionPackOf(state: State<List<QuestionPackItem>>): List<QuestionPackItem> =
    state.value

private fun turnOf(state: State<TurnUi>): TurnUi = state.value

private fun gameOf(state: State<GameScreenState>): GameScreenState = state.value

private fun keyTakeoverOf(state: State<KeyTakeoverState>): KeyTakeoverState = state.value

private fun pairOf(state: State<PairState>): PairState = state.value

/**
 * Same read as pairOf; both return the current PairState.
 */
private fun pairStateOf(state: State<PairState>): PairState = state.value

private fun hatchOf(state: State<HatchState>): HatchState = state.value

private fun filmOf(state: State<FilmState>): FilmState = state.value

private fun setTab(state: MutableState<Tab>, tab: Tab) {
  state.value = tab
}

private fun homeOf(state: State<HomeState>): HomeState = state.value

private fun openCardOf(state: State<HomeViewModel.OpenCard>): HomeViewModel.OpenCard = state.value

private fun squeezeOf(state: State<SqueezeState>): SqueezeState = state.value

private fun thumbOf(state: State<ThumbUi>): ThumbUi = state.value

private fun isHomeFlag(state: State<Boolean>): Boolean = state.value

/**
 * The value may be null, and it is returned unchanged so callers handle that case.
 */
private fun intOf(state: State<Int?>): Int? = state.value

private fun isOtherFlag(state: State<Boolean>): Boolean = state.value

private fun babyNoticeOf(state: State<BabyNotice>): BabyNotice = state.value

private fun cuddleSceneOf(state: State<HomeViewModel.CuddleSceneUi>): HomeViewModel.CuddleSceneUi =
    state.value

private fun planOf(state: State<PlanUi>): PlanUi = state.value

private fun moodOf(state: State<MoodUi>): MoodUi = state.value

/**
 * Uses `intValue` on MutableIntState, which stores a primitive Int without boxing.
 */
internal fun setCounter(state: MutableIntState, counter: Int) {
  state.intValue = counter
}

private fun currentTabOf(state: State<Tab>): Tab = state.value

/**
 * Same as currentTabOf; either returns the current Tab.
 */
private fun tabOf(state: State<Tab>): Tab = state.value

private fun bondsOf(state: State<BondsUi>): BondsUi = state.value

private fun bondKindOf(state: State<Bond.Kind>): Bond.Kind = state.value

private fun gameScreenOf(state: State<GameScreenState>): GameScreenState = state.value

private fun isReadyFlag(state: State<Boolean>): Boolean = state.value

private fun signInOf(state: State<SignInState>): SignInState = state.value

private fun makeOf(state: State<MakeState>): MakeState = state.value

/**
 * Same read as makeOf on a MakeState holder.
 */
private fun makeDraftOf(state: State<MakeState>): MakeState = state.value

private fun draftOf(state: State<DraftView>): DraftView = state.value

private fun talkEditorOf(state: State<TalkEditorState>): TalkEditorState = state.value

private fun hatchStateOf(state: State<HatchState>): HatchState = state.value

private fun stringOf(state: State<String>): String = state.value

/**
 * Passes the view model and recorder unchanged to SelmelioApp, as named arguments.
 */
@Composable
internal fun selmelioAppContent(model: SignInViewModel, recorder: SqueakRecorder) {
  SelmelioApp(model = model, recorder = recorder)
}
