/*
 * Hosts the letter composer sheet: the text, the day the letter opens, an optional photo and voice
 * memo, and the seal button. The model lives for as long as the sheet is shown; sealing goes through
 * LetterSendAction, and closing the sheet releases the recorder and playback.
 */
package com.selmelio.app.daily

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.chat.MemoRecorder
import com.selmelio.app.chat.hasRecordAudioPermission
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.signin.InkField
import kotlinx.coroutines.launch
import java.util.Locale

/** The composer sheet for a letter to [partnerName]; [onClose] hides it. */
@Composable
fun LetterComposerHost(
    store: LetterStore,
    partnerName: String,
    recorder: MemoRecorder,
    playback: MemoPlayback,
    onClose: () -> Unit,
) {
    val model = remember { LetterComposerModel(LetterWhen.today()) }
    val current = rememberUpdatedState(model)
    DisposableEffect(Unit) { ComposerDisposeHandle(recorder, playback, current) }
    val scope = rememberCoroutineScope()
    val memoKey = remember { "letter-memo-" + model.draft.id }
    val context = LocalContext.current
    // The system's image picker; PhotoPickAction reads, shrinks and attaches what was picked.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) { model.preparing = true; scope.launch { PhotoPickAction(model, context, uri).run() } }
    }
    fun record() {
        val started = recorder.start {
            // The recorder hit its length limit: keep what was recorded.
            model.recording = false
            recorder.stop()?.let { model.attachMemo(it.audio, it.durationMs) }
        }
        model.recording = started
        model.micDenied = !started
    }
    // Recording starts once the permission is granted; a refusal sets micDenied.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) record() else model.micDenied = true
    }
    PaperSheet(
        title = stringResource(R.string.letters_composer_title),
        onClose = onClose,
        banner = model.error?.let { stringResource(it) },
        onDismissBanner = { model.error = null },
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InkText(stringResource(R.string.letters_composer_for, partnerName), SelmelioType.body(13f, FontWeight.Black).fade(0.6f))
            InkText(stringResource(R.string.letters_dear, partnerName), SelmelioType.body(18f, FontWeight.Black))
            InkField(
                value = model.text,
                onValueChange = model::type,
                placeholder = stringResource(R.string.letters_write),
                description = stringResource(R.string.letters_a11y_text),
                minHeight = 160.dp,
                enabled = !model.sending,
            )
            InkText(
                stringResource(R.string.letters_count, model.text.length, 1000),
                SelmelioType.body(12f, FontWeight.Bold).fade(0.6f),
            )
            // The day the letter opens: three presets, and the chosen day spelled out.
            InkText(
                stringResource(R.string.letters_opens_on, dayText(model.day, Locale.getDefault(), "dMMMy")),
                SelmelioType.body(15f, FontWeight.Black),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SoftButton(stringResource(R.string.letters_preset_tomorrow), Color.White, { model.day = model.today.plusDays(1) })
                SoftButton(stringResource(R.string.letters_preset_week), Color.White, { model.day = model.today.plusWeeks(1) })
                SoftButton(stringResource(R.string.letters_preset_month), Color.White, { model.day = model.today.plusMonths(1) })
            }
            // The photo: pick one, or pick another in its place.
            val photoA11y = stringResource(if (model.photo == null) R.string.letters_a11y_add_photo else R.string.letters_a11y_change_photo)
            SoftButton(stringResource(if (model.photo == null) R.string.letters_photo else R.string.letters_change_photo), Color.White, {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, Modifier.semantics { contentDescription = photoA11y })
            // The voice memo: record, stop, then play, redo or remove it.
            val memo = model.memo
            when {
                model.recording -> SoftButton(stringResource(R.string.letters_stop), Color.White, {
                    model.recording = false
                    recorder.stop()?.let { model.attachMemo(it.audio, it.durationMs) }
                })
                memo != null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SoftButton(stringResource(R.string.letters_memo), Color.White, {
                        playback.toggle(memoKey, memo, model.memoMs)
                    })
                    SoftButton(stringResource(R.string.letters_redo_memo), Color.White, {
                        playback.stop()
                        model.clearMemo()
                    })
                    SoftButton(stringResource(R.string.letters_a11y_remove_memo), Color.White, {
                        playback.stop()
                        model.clearMemo()
                    })
                }
                else -> SoftButton(stringResource(R.string.letters_a11y_record), Color.White, {
                    // Without the microphone permission it is asked for first, as the chat composer does.
                    if (hasRecordAudioPermission(context)) record()
                    else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                })
            }
            PillButton(
                text = stringResource(R.string.letters_seal),
                onClick = {
                    model.sending = true
                    scope.launch { LetterSendAction(store, model, onClose).run() }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = model.canSend(),
                busy = model.sending,
            )
        }
    }
}
