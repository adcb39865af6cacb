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
            // Runs in a coroutine so setPhoto can suspend. A cancelled pick delivers a null uri,
            // which is still passed to setPhoto.
            if (uri != null) model.setPhoto(context.contentResolver, uri)
            else model.setPhoto(context.applicationContext.contentResolver, null)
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
        if (granted) begin(model, scope, view, onStart)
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
                modelState.value.interruptMemo { NoteRecorder.stop(context, null) }
                memoInterrupted = true
            }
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
                    // Copied to a local so the null check smart-casts. With no bitmap yet, only
                    // the preparing case can reach here, which shows the spinner.
                    val bitmap = s.photo
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap.asImageBitmap(),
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
            val retryAction = remember(model) { model::retryMic }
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
            // Shown while the model reports the permission as denied. Retry asks the model again,
            // and settings leaves the app.
            DeniedRow(
                retry = retryAction,
                settings = settingsAction,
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
            if (memoMode) MemoBar(s, Modifier.weight(1f), onDiscard = { model.cancelMemo() })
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
                        onValueChange = { model.draft = it.take(140) },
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
                    onDiscard = { model.cancelMemo() },
                    onStart = { toggleMemo(model, scope, micPermission, s, context, view, onStart) },
                )
            }
        }
    }
}
