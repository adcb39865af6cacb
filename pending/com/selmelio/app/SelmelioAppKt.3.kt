/*
 * Gathers the visit screen's inputs from the parts of SignInViewModel and from states held by the
 * caller, groups them into UI objects, and passes those to VisitScreen. Flows read with
 * collectAsState make this function recompose when they emit. Callbacks that start work capture
 * the caller's scope. Nothing is kept between runs, so every recomposition rebuilds each group.
 */
package com.selmelio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import com.selmelio.app.game.GameSlot
import com.selmelio.app.home.StickerHostState
import com.selmelio.app.live.SqueezeState
import com.selmelio.app.pet.ColourUi
import com.selmelio.app.pet.SqueakActions
import com.selmelio.app.pet.TalkEditorState
import com.selmelio.app.pet.TalkUi
import com.selmelio.app.signin.SignInViewModel
import com.selmelio.app.visit.HugUi
import com.selmelio.app.visit.ThumbUi
import com.selmelio.app.visit.VisitActions
import com.selmelio.app.visit.VisitScreen
import kotlinx.coroutines.CoroutineScope

// Builds the visit screen's state, callbacks and UI models from the view models and passes them to VisitScreen.
@Composable
private fun VisitContent(
    model: SignInViewModel,
    scope: CoroutineScope,
    stickerHost: StickerHostState,
    squeakActions: SqueakActions,
    otherSqueakActions: SqueakActions,
    squeezeState: State<SqueezeState>,
    holdState: State<Boolean>,
    pairState: State<PairState>,
    hugCount: MutableIntState,
    thumbState: State<ThumbUi>,
    talkState: State<TalkEditorState>,
) {
    // The flow's starting value is model.visit.snapshot(), so the first frame shows that snapshot
    // before the flow emits anything.
    val visitState = readVisitState(model.visit.state.collectAsState(model.visit.snapshot()))
    // Method references pass straight through. The gesture, aimed and note sends are wrapped in
    // lambdas so they also receive the scope. Holding, squeeze touches and opening go to
    // model.live, and sticker actions come from stickerHost.
    val visitActions = model.visit.let { host ->
        VisitActions(
            flyBy = host::flyBy,
            land = host::land,
            doGesture = { host.send(scope, it) },
            doTarget = { host.sendAimed(scope, it) },
            setTarget = host::setTarget,
            doNote = { host.sendNote(scope) },
            pickPhoto = host::pickPhoto,
            holdDep = { model.live.hold(it) },
            onSqueeze = { x, y, down -> model.live.thumb.touch(x, y, down) },
            openSqueeze = model.live.thumb::open,
            stickers = stickerHost.actions,
        )
    }
    val feelUi =
        HugUi(
            squeeze = readSqueezeState(squeezeState),
            holding = readBoolState(holdState),
            // True only while the paired partner is online.
            partnerOnline = readPairState(pairState).couple?.partner?.online == true,
            hugCount = readHugCount(hugCount),
        )
    // collectAsState() without a starting value reads the StateFlow's current value.
    val games = model.games.state.collectAsState().value
    // nowMillis is a lambda, so each call reads serverNowMs again instead of a value fixed at
    // composition.
    val gameSlot =
        GameSlot(
            state = games,
            actions = model.games.actions(),
            nowMillis = { model.games.serverNowMs },
        )
    val thumbUi = readThumbUi(thumbState)
    // Only save needs the scope; the other editor calls are method references.
    val talkUi =
        TalkUi(
            editor = readTalkEditorState(talkState),
            onOpenPick = model.talk::openPick,
            onClosePicker = model.talk::closePicker,
            setSlot = model.talk::setSlot,
            setPage = model.talk::setPage,
            save = { model.talk.save(scope) },
            clearRecording = model.talk::clearRecording,
            squeakActions = squeakActions,
            otherSqueakActions = otherSqueakActions,
        )
    // The colour state is collected here, so a colour change recomposes this function.
    val colourUi =
        ColourUi(
            colour = model.colour.state.collectAsState().value,
            openPick = model.colour::openPick,
            closePicker = model.colour::closePicker,
            setSlot = model.colour::setSlot,
            save = { model.colour.save(scope) },
            play = model.colour::play,
        )
    VisitScreen(
        state = visitState,
        actions = visitActions,
        feel = feelUi,
        feelSurface = thumbUi,
        talk = talkUi,
        colour = colourUi,
        games = gameSlot,
    )
}
