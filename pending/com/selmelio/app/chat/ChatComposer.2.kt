/*
 * Drives the voice-memo and photo parts of a chat composer. A mic tap sends a recording in
 * progress, starts a new one if RECORD_AUDIO is granted, or asks for that permission through a
 * launcher. A lifecycle observer, installed from a DisposableEffect, cancels a running recording
 * when the screen stops or the effect is disposed. On resume it clears the mic-denied flag once
 * the permission has been granted. The observer reads the model through a State at each event, so
 * it acts on the current model rather than the one present at setup.
 */
package com.selmelio.app.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun hasRecordAudioPermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Runs the start action, then starts the memo with a haptic when it really started. */
private fun beginMemo(
    model: ChatComposerModel,
    scope: CoroutineScope,
    view: View,
    onStartActionOf: () -> () -> Unit,
) {
    // The start action is fetched and run before startMemo, so it runs even when startMemo returns
    // false.
    onStartActionOf()()
    // The haptic fires only when startMemo returns true.
    if (model.startMemo(scope)) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}

/**
 * Tapping mic while a clip is recording sends it; otherwise if the permission is
 * already granted we start, and if not we request it.
 */
private fun toggleMemo(
    model: ChatComposerModel,
    scope: CoroutineScope,
    view: View,
    context: Context,
    onStartActionOf: () -> () -> Unit,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    memoRecordingOf: () -> Boolean,
) {
    if (memoRecordingOf()) {
        model.stopAndSendMemo(scope)
    } else if (hasRecordAudioPermission(context)) {
        beginMemo(model, scope, view, onStartActionOf)
    } else {
        permission.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Registers the observer, and returns a disposal that removes it and cancels any recording still
 * running, so leaving composition does not leave the recorder active.
 */
@Suppress("LongParameterList")
private fun DisposableEffectScope.memoLifecycleEffect(
    lifecycle: Lifecycle,
    modelState: State<ChatComposerModel>,
    onMemoCancelledByStop: (Boolean) -> Unit,
    context: Context,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        // A recording in progress is dropped when the screen stops.
        if (event == Lifecycle.Event.ON_STOP && modelState.value.state.value.memoRecording) {
            modelState.value.cancelMemo()
            // Only the ON_STOP path reports the cancel; the disposal path cancels silently.
            onMemoCancelledByStop(true)
        }
        // Clear the denied flag once the permission has been granted meanwhile.
        if (event == Lifecycle.Event.ON_RESUME &&
            modelState.value.state.value.micDenied &&
            hasRecordAudioPermission(context)
        ) {
            // The check runs on every resume, so a grant made while the screen was stopped clears
            // the flag on return.
            modelState.value.micDenied(false)
        }
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
        if (modelState.value.state.value.memoRecording) {
            modelState.value.cancelMemo()
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.photoChipContent(model: ChatComposerModel, state: ComposerState) {
    // Keeps the last state with a photo so the chip can still show it while animating out.
    var shown by remember { mutableStateOf(state) }
    val live = state.photo != null || state.preparing
    // Once there is no photo and nothing is preparing, shown keeps the previous state, so the chip
    // does not go blank during its exit animation.
    if (live) shown = state
    // The method reference is kept for as long as the model stays the same, so PhotoChip gets the
    // same lambda on each recomposition.
    PhotoChip(shown, remember(model) { model::clearPhoto })
}

private fun onPickedUri(scope: CoroutineScope, model: ChatComposerModel, context: Context, uri: Uri?) {
    // A null uri is ignored; otherwise the attach runs in a coroutine on scope, so this call
    // returns at once.
    if (uri != null) scope.launch { attachPickedPhoto(model, context, uri) }
}
