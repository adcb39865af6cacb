/*
 * Renders the chat input bar, driven entirely by the state flow of ChatComposerModel and sending
 * every user action back to that model. Photo picking, the microphone permission request,
 * lifecycle pauses and the memo timer all feed the model, and each new state value recomposes the
 * preview, counter, denial row, input row and send or mic button. Haptic and accessibility cues
 * are keyed effects, so they fire when a state value changes rather than on every recomposition.
 * The interruption banner is the only state held here instead of in the model. It lives for about
 * two seconds after a pause or stop.
 */
package com.selmelio.app.chat

import android.content.Intent
import android.view.HapticFeedbackConstants
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import kotlinx.coroutines.launch
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import com.selmelio.app.design.InkSpinner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared ink colour for the top rim, photo border, spinner, text, placeholder tint and cursor.
 */
private val Ink = Color(0xFF2B1236)

/**
 * The input row is dimmed when enabled is false, and the photo button, text field and mic are also
 * switched off. partner and petName are used only in the notice shown while disabled.
 */
@Composable
fun ChatComposer(
    model: ChatComposerModel,
    enabled: Boolean,
    partner: String = "",
    petName: String = "",
    onStartRecording: () -> Unit = {},
) {
    // A delegated local, so every read returns the current State value, even inside the effect
    // coroutines below.
    val s by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    val reduceMotion = rememberAnimationsOff()

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        scope.launch {
            // Runs in a coroutine so the read can suspend. A cancelled pick delivers a null uri,
            // which attaches nothing.
            if (uri != null) pickPhotoFromUri(model, context, uri)
        }
    }

    // Haptics are keyed on state changes, not on composition.
    LaunchedEffect(s.sentTick) {
        // The effect also runs on first composition, so the positive check stops a buzz before
        // anything has been sent. CONFIRM and REJECT exist only from API 30 (R), so older devices
        // fall back to KEYBOARD_TAP and LONG_PRESS.
        if (s.sentTick > 0) view.performHapticFeedback(
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP,
        )
    }
    // Keyed on the error value itself, so the same error reported twice in a row does not buzz
    // again. Clearing it to null re-runs the effect but stays silent.
    LaunchedEffect(s.error) {
        if (s.error != null) view.performHapticFeedback(
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS,
        )
    }

    // Recording begins only once the microphone permission is granted.
    val onStart by rememberUpdatedState(onStartRecording)
    // Granted permission goes straight to begin with the latest onStartRecording, read through
    // onStart. A refusal is reported to the model with micDenied(true).
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) beginMemo(model, scope, view) { onStart }
        else model.micDenied(true)
    }
    // Plain remembered UI state, not model state: it drives the interruption banner and is reset
    // by the timer below.
    var memoInterrupted by remember { mutableStateOf(false) }

    // Pausing or stopping the screen interrupts a memo in progress.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The model is read through rememberUpdatedState so the observer never holds a stale one.
    val modelState = rememberUpdatedState(model)
    // Keyed on the lifecycle, so a new lifecycle owner gets a fresh observer and onDispose
    // detaches the old one, leaving no observer behind after this leaves composition.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE || e == Lifecycle.Event.ON_STOP) {
                // Leaving the screen usually sends ON_PAUSE and then ON_STOP, so this block can
                // run twice in a row. The second run sets an already-true flag, which leaves the
                // banner timer running rather than restarting it.
                if (modelState.value.state.value.memoRecording) {
                    modelState.value.cancelMemo()
                    memoInterrupted = true
                }
            }
            if (e == Lifecycle.Event.ON_RESUME && modelState.value.state.value.micDenied &&
                hasRecordAudioPermission(context)
            ) modelState.value.micDenied(false)
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    LaunchedEffect(memoInterrupted) {
        if (memoInterrupted) {
            // Shows the banner for 2.2 seconds. Since the effect is keyed on the boolean, setting
            // it true again while it is already true does not extend this delay.
            kotlinx.coroutines.delay(2200)
            memoInterrupted = false
        }
    }

    // Ticks the memo countdown while recording.
    LaunchedEffect(s.memoRecording) {
        // Because s is delegated, each loop pass sees fresh state, so the loop ends once recording
        // stops. It ticks about five times a second, every 200 ms. The key change also cancels the
        // coroutine.
        while (s.memoRecording) {
            model.tickMemo()
            kotlinx.coroutines.delay(200)
        }
    }

    // Near the memo's limit, warn with a haptic and announce the time left.
    val memoLeftA11y = stringResource(R.string.chat_memo_left, s.memoSecondsLeft)
    // The announcement text is captured from the composition where the warning turned true, so it
    // reads the seconds left at that moment. When the warning clears, the effect re-runs and does
    // nothing.
    LaunchedEffect(s.memoWarning) {
        if (s.memoWarning) {
            view.performHapticFeedback(
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                    HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS,
            )
            view.announceForAccessibility(memoLeftA11y)
        }
    }

    // True both while recording and while a finished memo is held, so the memo bar stays in place
    // until the memo is sent or discarded.
    val memoMode = s.memoRecording || s.memo != null
    // Trimmed, so surrounding spaces do not count. For example, "  hi  " counts as 2, although the
    // field's 140 cap applies to the untrimmed text.
    val draftLength = s.draft.trim().length

    val composerShape = RoundedCornerShape(10.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF4F8))
            .drawBehind {
                // A 3 dp strip across the full top edge. It is drawn before imePadding and
                // padding, so the insets never narrow it.
                drawRect(Ink, size = Size(size.width, 3.dp.toPx()))   // the rim
            }
            .imePadding()
            .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // While disabled, a centred notice naming the partner and pet sits above the dimmed input
        // row.
        if (!enabled) {
            InkText(
                text = stringResource(R.string.chat_not_hatched, partner, petName),
                style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Photo preview, shown while a photo is attached or being prepared.
        val photoSpring = spring<Float>(dampingRatio = 0.7f, stiffness = 400f)
        // Visible while a bitmap is attached or still being prepared. Turning off animations swaps
        // the spring fade and scale for instant show and hide.
        AnimatedVisibility(
            visible = s.photo != null || s.preparing,
            enter = if (reduceMotion) EnterTransition.None else
                fadeIn(photoSpring, initialAlpha = 0f) + scaleIn(photoSpring, initialScale = 0.9f),
            exit = if (reduceMotion) ExitTransition.None else
                fadeOut(photoSpring, targetAlpha = 0f) + scaleOut(photoSpring, targetScale = 0.9f),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(composerShape)
                        .border(1.5.dp, Ink, composerShape)
                        .background(Color(0xFFF2E4C8)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decoded to a small thumbnail for the preview. With no bitmap yet, only
                    // the preparing case can reach here, which shows the spinner.
                    val bitmap = s.photo?.let { remember(it) { decodeThumb(it, 144) } }
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = stringResource(R.string.chat_photo_pick),
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Ink,
                    )
                }
            }
        }

        // The character count appears only as the draft nears the limit.
        val counting = draftLength >= 100
        // Counting starts at 100 trimmed characters. For example, 99 shows nothing and 100 shows
        // "100/140". The text turns red once the count reaches 140.
        AnimatedVisibility(
            visible = counting,
            enter = if (reduceMotion) EnterTransition.None else
                fadeIn(tween(150)),
            exit = if (reduceMotion) ExitTransition.None else
                fadeOut(tween(150)),
        ) {
            // Screen readers get this phrase in place of the visual count, because
            // clearAndSetSemantics drops the displayed text.
            val countA11y = stringResource(R.string.chat_count_a11y, draftLength, 140)
            InkText(
                text = stringResource(R.string.chat_count, draftLength, 140),
                style = SelmelioType.body(12f, FontWeight.W900).copy(
                    color = if (draftLength >= 140) Color(0xFFFF4D3D)
                    else Ink.copy(alpha = .6f),
                    textAlign = TextAlign.End,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 60.dp)
                    .clearAndSetSemantics { contentDescription = countA11y },
            )
        }

        AnimatedVisibility(
            visible = s.micDenied,
            enter = if (reduceMotion) EnterTransition.None else fadeIn(tween(150)),
            exit = if (reduceMotion) ExitTransition.None else fadeOut(tween(150)),
        ) {
            // Remembered per model, so DeniedRow receives the same function reference across
            // recompositions.
            val dismissAction = remember(model) { model::dismissMicDenied }
            // Opens the app's system settings page so the permission can be granted there.
            val settingsAction = remember(context) {
                {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when this context is not
                    // an Activity.
                    context.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            android.net.Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            // Shown while the model reports the permission as denied. Dismiss hides the notice,
            // and settings leaves the app.
            DeniedRow(
                onDismiss = dismissAction,
                onSettings = settingsAction,
            )
        }

        // Displayed until the 2.2 second timer clears memoInterrupted.
        if (memoInterrupted) {
            InkText(
                text = stringResource(R.string.chat_memo_interrupted),
                style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The input row is dimmed while the composer is disabled.
        Row(
            Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = if (enabled) 1f else 0.45f },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The description says "change" when a photo is attached and "add" otherwise, matching
            // the filled or outline icon below.
            val photoDesc = stringResource(
                if (s.photo != null) R.string.chat_change_photo else R.string.chat_add_photo,
            )
            val formDesc = stringResource(R.string.chat_love_note)
            // A memo in progress replaces the text field with the memo bar.
            if (memoMode) MemoBar(s, Modifier.weight(1f), onCancel = { model.cancelMemo() })
            else Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 46.dp)
                    .sticker(Color(0xFFFFFBEA), 20.dp)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Photo button inside the field.
                Box(
                    Modifier
                        .size(48.dp)
                        .clickable(
                            role = Role.Button,
                            enabled = enabled && !s.sending && !s.preparing,
                        ) {
                            // Opens the system image-only picker, and the result arrives in the
                            // picker callback above. The button is off while sending or preparing,
                            // so a second pick cannot overlap the first.
                            picker.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        }
                        .semantics { contentDescription = photoDesc },
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(
                            if (s.photo != null) R.drawable.ic_photo_fill else R.drawable.ic_photo,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                    )
                }
                Box(
                    Modifier.weight(1f).padding(vertical = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn beneath the field only while the draft is empty.
                    // Its semantics are cleared, so screen readers hear the field's description
                    // alone.
                    if (s.draft.isEmpty()) {
                        val placeholder = stringResource(R.string.chat_placeholder)
                        InkText(
                            placeholder,
                            style = SelmelioType.hand(22f).copy(color = Ink.copy(alpha = 0.35f)),
                            modifier = Modifier.clearAndSetSemantics { },
                        )
                    }
                    // Every edit is cut to 140 characters, so a 200-character paste keeps only the
                    // first 140. The field is read-only while a send is in flight.
                    BasicTextField(
                        value = s.draft,
                        onValueChange = { model.setDraft(it.take(140)) },
                        textStyle = SelmelioType.hand(22f).copy(color = Ink),
                        enabled = enabled && !s.sending,
                        maxLines = 5,
                        cursorBrush = SolidColor(Ink),
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { contentDescription = formDesc },
                    )
                }
            }
            // The send button takes over whenever there is anything to send or work in progress,
            // except during recording, when the mic stays so it can stop or discard.
            if (!s.memoRecording && (
                    s.draft.isNotBlank() || s.photo != null || s.preparing ||
                        s.memo != null || s.sending
                    )
            ) SendButton(s, enabled) { model.send(scope) }
            else {
                // The mic is off while a finished memo waits to be sent, and toggleMemo receives
                // the permission launcher so it can ask for the microphone.
                val micEnabled = enabled && !s.sending && !s.preparing && s.memo == null
                MicButton(
                    s,
                    enabled = micEnabled,
                    onCancel = { model.cancelMemo() },
                    onToggle = { toggleMemo(model, scope, view, context, { onStart }, micPermission) { s.memoRecording } },
                )
            }
        }
    }
}

/*
 * Drives the voice-memo and photo parts of a chat composer. A mic tap sends a recording in
 * progress, starts a new one if RECORD_AUDIO is granted, or asks for that permission through a
 * launcher. A lifecycle observer, installed from a DisposableEffect, cancels a running recording
 * when the screen stops or the effect is disposed. On resume it clears the mic-denied flag once
 * the permission has been granted. The observer reads the model through a State at each event, so
 * it acts on the current model rather than the one present at setup.
 */
internal fun hasRecordAudioPermission(context: Context): Boolean =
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
    PhotoChip(shown, remember(model) { model::removePhoto })
}

private fun onPickedUri(scope: CoroutineScope, model: ChatComposerModel, context: Context, uri: Uri?) {
    // A null uri is ignored; otherwise the attach runs in a coroutine on scope, so this call
    // returns at once.
    if (uri != null) scope.launch { pickPhotoFromUri(model, context, uri) }
}

/*
 * Draws the chat composer's round voice-memo button and sends touch and accessibility clicks to
 * the same toggle callback. Its scale animates toward a target picked from three inputs: the
 * animations-off setting, the recording flag, and a local press flag that the tap detector sets.
 * The accessibility labels change with recording state, and a cancel action is offered only while
 * a memo is recording.
 */

// Round record button: grows while a memo is recording, shrinks slightly while pressed.
@Composable
private fun MicButton(
    state: ComposerState,
    enabled: Boolean,
    onCancel: () -> Unit,
    onToggle: () -> Unit,
) {
    val recordingLabel = stringResource(R.string.chat_memo_record)
    val recordingActionLabel = stringResource(R.string.chat_memo_stop_send)
    val micLabel = stringResource(R.string.chat_memo_hint)
    val cancelLabel = stringResource(R.string.chat_memo_cancel)
    val animationsOff = rememberAnimationsOff()
    val memoRecording = state.memoRecording
    val pressed = remember { mutableStateOf(false) }
    // Keeps the latest onToggle reachable from the gesture coroutine, which restarts only when
    // enabled changes and would otherwise call a stale lambda.
    val currentToggle = rememberUpdatedState(onToggle)
    val scale =
        animateFloatAsState(
            targetValue =
                when {
                    // Order matters here: turning animations off overrides everything, and
                    // recording beats pressing, so a press during recording keeps the scale at
                    // 1.35.
                    animationsOff -> 1f
                    memoRecording -> 1.35f
                    pressed.value && enabled -> 0.92f
                    else -> 1f
                },
            animationSpec = if (animationsOff) snap() else spring(dampingRatio = 0.6f, stiffness = 500f),
            label = "mic",
        )
    Box(
        modifier =
            Modifier
                .size(48.dp)
                .graphicsLayer {
                    // Scaling happens in the graphics layer, so layout stays 48 dp while the
                    // drawing grows to about 64.8 dp when recording and does not push neighbouring
                    // views.
                    scaleX = scale.value
                    scaleY = scale.value
                }
                .pointerInput(enabled) {
                    // When disabled, no gesture detector is installed, so taps do nothing and the
                    // press flag is never set.
                    if (!enabled) return@pointerInput
                    // tryAwaitRelease returns on both release and cancellation, so the press flag
                    // is cleared either way.
                    detectTapGestures(onPress = { pressed.value = true; tryAwaitRelease(); pressed.value = false },
                        onTap = { currentToggle.value() })
                }
                .semantics {
                    role = Role.Button
                    // While recording, the default click stops and sends the memo, and a separate
                    // custom action cancels it.
                    if (memoRecording) {
                        contentDescription = recordingActionLabel
                        customActions = listOf(
                            CustomAccessibilityAction(cancelLabel) { onCancel(); true },
                        )
                        onClick { currentToggle.value(); true }
                    } else {
                        contentDescription = recordingLabel
                        onClick(label = micLabel) { currentToggle.value(); true }
                    }
                    // Marks the node as disabled for assistive services when the button is
                    // disabled.
                    if (!enabled) disabled()
                },
        contentAlignment = Alignment.Center,
    ) {
        // The 46 dp circle sits centred in the 48 dp box, leaving 1 dp on each side.
        Box(
            modifier =
                Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(if (memoRecording) Color(0xFFFF4D3D) else Color(0xFFFFD23F))
                    .border(3.dp, Ink, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Has no own description because the outer semantics already describes the button.
            Image(
                painter = painterResource(if (memoRecording) R.drawable.ic_stop else R.drawable.ic_mic),
                contentDescription = null,
                modifier = Modifier.size(if (memoRecording) 16.dp else 19.dp),
            )
        }
    }
}

/*
 * Draws the voice-memo bar in the chat composer from a ComposerState snapshot. Its flags pick each
 * part: memoRecording chooses a pulsing red dot or a mic icon and a live or stored clock,
 * memoWarning turns the clock red and shows the seconds left, and sending disables cancel.
 * Decorative parts are hidden from screen readers, so the spoken content comes down to the cancel
 * label and, when not recording, the clock.
 */

// The memo bar draws the cancel control, the recording indicator, the memo clock and the
// optional hint or warning text.
@Composable
private fun MemoBar(state: ComposerState, modifier: Modifier, onCancel: () -> Unit) {
    val reduceMotion = rememberAnimationsOff()
    val cancelLabel = stringResource(R.string.chat_memo_cancel)
    // At large font scales the side hint is dropped to leave room for the cancel target and the clock.
    val smallish = LocalDensity.current.fontScale <= 1.3f

    // While recording with animations on, alpha swings from 0.55 to 1 over 500 ms and back, so one
    // full pulse takes 1000 ms. Otherwise the dot stays fully opaque at 1f.
    val dotAlpha = if (!reduceMotion && state.memoRecording) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            initialValue = 0.55f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
            label = "dotAlpha",
        ).value
    } else {
        1f
    }

    Row(
        modifier = modifier
            .heightIn(min = 46.dp)
            .sticker(Color(0xFFFFFBEA), radius = 20.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48 dp box is the touch target around the 24 dp visible circle. Cancel is disabled
        // while state.sending is true.
        Box(
            Modifier
                .size(48.dp)
                .clickable(enabled = !state.sending, role = Role.Button, onClick = onCancel)
                .semantics(mergeDescendants = false) { contentDescription = cancelLabel },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFFFD23F))
                    .border(2.5.dp, Ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
        // The red dot shows only while recording and the mic icon shows otherwise. Neither is
        // announced.
        if (state.memoRecording) {
            Box(
                Modifier
                    .size(12.dp)
                    .graphicsLayer { alpha = dotAlpha }
                    .clip(CircleShape)
                    .background(Color(0xFFFF4D3D))
                    .clearAndSetSemantics { },
            )
        } else {
            Image(painterResource(R.drawable.ic_mic), contentDescription = null, modifier = Modifier.size(16.dp))
        }
        // A stored memo's duration is used when not recording. With no memo the clock reads
        // clock(0).
        val shownMs = if (state.memoRecording) state.memoElapsedMs else state.memo?.durationMs ?: 0L
        // Mute the live clock to screen readers while recording.
        val clockSemantics = if (state.memoRecording) Modifier.clearAndSetSemantics { } else Modifier
        // "tnum" gives every digit the same width, so the clock does not shift sideways as it
        // ticks.
        InkText(
            clock(shownMs),
            SelmelioType.body(15f, FontWeight.W900).copy(
                color = if (state.memoWarning) Color(0xFFFF4D3D) else Ink,
                fontFeatureSettings = "tnum",
            ),
            modifier = clockSemantics,
        )
        // The weighted spacer takes the free width and pushes the trailing text to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        // The warning wins over the hint and can show even when not recording. The hint needs both
        // recording and fontScale ≤ 1.3, so at a scale of 1.5 it is dropped.
        if (state.memoWarning) {
            InkText(
                stringResource(R.string.chat_memo_left, state.memoSecondsLeft),
                SelmelioType.body(13f, FontWeight.W900).copy(color = Color(0xFFFF4D3D)),
                modifier = Modifier.padding(end = 10.dp),
            )
        } else if (state.memoRecording && smallish) {
            InkText(
                stringResource(R.string.chat_memo_tap_send),
                SelmelioType.hand(18f).copy(color = Ink.copy(alpha = 0.7f)),
                modifier = Modifier
                    .padding(end = 10.dp)
                    .clearAndSetSemantics { },
            )
        }
    }
}

/*
 * Shows the chat composer's permission-denied notice: an error-coloured message with Dismiss and
 * Settings buttons that call the supplied callbacks. The message and the buttons are built once as
 * local composable lambdas. They are then placed either side by side or stacked, depending on the
 * font scale read from LocalDensity.
 */
@Composable
private fun DeniedRow(onDismiss: () -> Unit, onSettings: () -> Unit) {
    val settingsLabel = stringResource(R.string.chat_settings)
    val dismissLabel = stringResource(R.string.dismiss)
    // fontScale is the user's text-size multiplier. For example, 1.5 is above 1.3 and selects the
    // stacked Column, while 1.0 keeps everything on one Row.
    val fontScale = androidx.compose.ui.platform.LocalDensity.current.fontScale
    // The message takes its modifier as a parameter so each layout can size it differently: full
    // width when stacked, or weight(1f) inside the Row.
    val message: @Composable (Modifier) -> Unit = { modifier ->
        Text(
            text = stringResource(R.string.chat_permission_denied),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = modifier,
        )
    }
    // Dismiss uses surface colours for both its enabled and disabled states, so it differs from
    // the default-coloured Settings button. Both wrap their width with a 36.dp minimum height.
    // Inside a Row with spacedBy(8.dp), the Spacer is itself a child, so the gap between the
    // buttons is 8 + 8 + 8 = 24.dp.
    val actions: @Composable () -> Unit = {
        SpeakerButton(
            onClick = onDismiss,
            modifier = Modifier
                .wrapContentWidth()
                .defaultMinSize(minHeight = 36.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
                disabledContainerColor = MaterialTheme.colorScheme.surface,
                disabledContentColor = MaterialTheme.colorScheme.onSurface,
            ),
            contentPadding = ButtonDefaults.ContentPadding,
            minHeight = 36.dp,
        ) { Text(dismissLabel, maxLines = 1) }
        Spacer(Modifier.width(8.dp))
        SpeakerButton(
            onClick = onSettings,
            modifier = Modifier
                .wrapContentWidth()
                .defaultMinSize(minHeight = 36.dp),
            minHeight = 36.dp,
        ) {
            Text(settingsLabel, maxLines = 1)
        }
    }
    // With large font scaling the buttons go below the message instead of beside it.
    if (fontScale > 1.3f) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            message(Modifier.fillMaxWidth())
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { actions() }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message only the width left after the buttons are measured, so
            // long text wraps instead of crowding the buttons out.
            message(Modifier.weight(1f))
            actions()
        }
    }
}

/**
 * A compact filled button for the denied notice: the Material button with a caller-set minimum
 * height, so both actions line up with the message at 36dp.
 */
@Composable
private fun SpeakerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: androidx.compose.material3.ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: androidx.compose.foundation.layout.PaddingValues = ButtonDefaults.ContentPadding,
    minHeight: androidx.compose.ui.unit.Dp,
    content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
) {
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = minHeight),
        colors = colors,
        contentPadding = contentPadding,
        content = content,
    )
}

/*
 * Draws a tappable yellow pill with a bold label, followed by a 48dp close button. Both boxes are
 * emitted without a wrapping layout, so the caller's layout scope decides how they sit. In a plain
 * Box they would overlap.
 */

@Composable
fun DeniedRowContent(
    onClick: () -> Unit,
    onClose: () -> Unit,
    label: String,
    description: String,
) {
  // Clip comes before background and clickable, so the click ripple stays inside the rounded
  // shape. The minimum height of 48dp keeps the tap target usable with short labels.
  Box(
      modifier =
          Modifier.heightIn(min = 48.dp)
              .clip(RoundedCornerShape(16.dp))
              .background(Color(0xFFFFD23F), RoundedCornerShape(16.dp))
              .border(3.dp, Ink, RoundedCornerShape(16.dp))
              .clickable(onClick = onClick, role = Role.Button)
              .padding(horizontal = 14.dp, vertical = 4.dp),
      contentAlignment = Alignment.Center,
  ) {
    InkText(label, SelmelioType.body(size = 14f, weight = FontWeight.W900))
  }
  // The 48dp size gives a full-size tap area even though the icon is only 12dp.
  Box(
      modifier =
          Modifier.size(48.dp).clickable(onClick = onClose, role = Role.Button).semantics {
            contentDescription = description
          },
      contentAlignment = Alignment.Center,
  ) {
    // The description is null because the parent's semantics already supplies one, which avoids a
    // duplicate announcement.
    Image(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
    )
  }
}

/*
 * Shows an attached chat photo as a 64dp chip with a removable corner control. The thumbnail is
 * decoded in a background coroutine whenever the composer state's photo changes. Until the decoded
 * bitmap arrives, a spinner fills the chip. The remove control invokes the caller's callback and
 * is disabled while the state is sending.
 */
// The photo chip: a small thumbnail of the attached photo, a spinner while it is
// prepared, and a control that removes it.


/**
 * Reads photo, preparing and sending from state; onRemove runs only from the corner control's
 * click.
 */
@Composable
private fun PhotoChip(
    state: ComposerState,
    onRemove: () -> Unit,
) {
    // Read here in composition because a CompositionLocal cannot be read inside the produceState
    // coroutine below.
    val density = LocalDensity.current.density
    val previewFile = state.photo
    // Decode the thumbnail off the main thread whenever the photo changes.
    val thumb by produceState<ImageBitmap?>(null, previewFile) {
        // A null photo yields a null thumbnail, which also shows the spinner.
        value =
            state.photo?.let {
                // Dispatchers.Default keeps bitmap decoding off the main thread; the result is
                // assigned back on the producer's context.
                withContext(Dispatchers.Default) { photoChipThumb(it, density) }
            }
    }
    // Resolved during composition because the semantics lambdas that use these strings are not
    // composable.
    val chipDesc = stringResource(R.string.chat_remove_photo)
    val preparingDesc = stringResource(R.string.chat_photo_preparing_a11y)
    // Shared by clip and border so the 3dp outline follows the same rounded corners.
    val chipShape = RoundedCornerShape(12.dp)

    Box(
        modifier = Modifier.padding(top = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The photo chip.
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(chipShape)
                    .background(Color(0xFFDFF0FF))
                    .border(3.dp, Ink, chipShape)
                    .then(
                        if (state.preparing) {
                            // The chip only has a description while preparing; the thumbnail image
                            // itself has none.
                            Modifier.semantics { contentDescription = preparingDesc }
                        } else {
                            Modifier
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // Copied to a local so the null check smart-casts the delegated state value.
            val bmp = thumb
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Shown whenever no bitmap exists, whether or not preparing is set.
                InkSpinner(20.dp)
            }
        }
        // The remove control, a 48dp touch target offset over the chip's top-right corner.
        Box(
            modifier =
                Modifier
                    .offset(x = 40.dp, y = (-16).dp)
                    .size(48.dp)
                    .clickable(
                        enabled = !state.sending,
                        role = Role.Button,
                        onClick = onRemove,
                    ).semantics { contentDescription = chipDesc },
            contentAlignment = Alignment.Center,
        ) {
            // The 24dp circle is centred in the 48dp target, whose centre lands at (40+24, -16+24)
            // = (64dp, 8dp), on the chip's right edge.
            Box(
                modifier =
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFFD23F))
                        .border(2.5.dp, Ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // No description here because the enclosing clickable already carries the remove
                // label.
                Image(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}
