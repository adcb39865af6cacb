/*
 * Draws the home screen's mood card and the sheet where you set or clear your own vibe check.
 * MoodCard lays out two MoodSide columns, one per partner, and hands every tap to onOpen.
 * MoodPickerSheet keeps a local draft of the picked vibe and the note, seeded from mine. Its save
 * and delete buttons run the suspend callbacks onSet and onClear in a coroutine, with a busy flag
 * guarding each call. The sheet closes itself only when a callback returns true.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.daily.MoodNotice
import com.selmelio.app.daily.MoodUi
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeCheck
import kotlinx.coroutines.launch

/**
 * Mood card: shows each of the two current vibe checks (left = you, right = them),
 * or an invite to record "how I'm feeling" on an empty side.
 *
 * [questionPurple] is the shared accent, not a per-tone colour.
 */
@Composable
fun MoodCard(
    couple: CoupleState,
    mine: VibeCheck?,
    theirs: VibeCheck?,
    questionPurple: Color,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card is one tap target, because SmChip receives onOpen as its click handler and
    // the column sits inside it.
    SmChip(onOpen, modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MiniFavicon(
                    Paws, questionPurple, SmColors.Ink2, SmColors.Border,
                    Modifier.padding(end = 5.dp),
                )
                // weight(1f) gives the title all the width the favicon and call-to-action leave
                // over, which pushes the call-to-action text to the row's end.
                Text(
                    stringResource(R.string.daily_mood_title),
                    modifier = Modifier.weight(1f),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    color = SmColors.PawBrownDeep,
                )
                Text(
                    stringResource(R.string.daily_mood_cta),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = SmColors.Ink3,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Both sides take weight(1f), so they split the width equally after the 10dp gap,
            // whatever each one shows.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Your side always uses the fixed SmColors.PetTansuk watercolor rather than a tone
                // read from couple.me. It is the same colour the picker sheet gives your sprite.
                MoodSide(
                    "MY DREAMI",
                    couple.me,
                    mine,
                    SmColors.PetTansuk,
                    Modifier.weight(1f),
                )
                MoodSide(
                    "THEIR DREAMI",
                    couple.them,
                    theirs,
                    // The partner's own tone.
                    Tone.fromNative(couple.them.tone).color,
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Draws one partner's side: a 34dp sprite, then a text column. The label is both the heading and
 * the sprite's contentDescription, and idle animation is always off here.
 */
@Composable
private fun MoodSide(
    label: String,
    pet: Pet,
    vibe: VibeCheck?,
    spriteColor: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dreami's image sits directly on the paper, with no circle behind it.
        PetSprite(
            pet = pet,
            watercolor = spriteColor,
            modifier = Modifier.size(34.dp),
            animateIdle = false,
            contentDescription = label,
        )
        // weight(1f) lets the text column fill the space beside the sprite, so long labels and
        // notes are cut off with an ellipsis after one line instead of widening the row.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                fontFamily = FontFamily.Monospace,
                fontSize = 9.sp,
                color = SmColors.Ink3,
                letterSpacing = 0.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null vibe means nothing has been recorded for that side, so only the add prompt
            // shows and no note line is drawn.
            if (vibe == null) {
                Text(
                    stringResource(R.string.daily_mood_add),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.sp,
                    color = SmColors.Ink3,
                )
            } else {
                // The vibe's catalog entry gives the emoji and label, which are joined by one
                // space into a single line.
                val meta = VibeCatalog.meta(vibe.vibe)
                Text(
                    "${meta.emoji} ${meta.label}",
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    color = SmColors.PawBrownDeep,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The note line shows only when the note is non-null and has a non-whitespace
                // character, so a note of "   " is treated like no note at all.
                vibe.note?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 10.sp,
                        color = SmColors.Ink2,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Sheet for setting or clearing your own vibe check, with an optional short note.
 */
@Composable
fun MoodPickerSheet(
    couple: CoupleState,
    mine: VibeCheck?,
    ui: MoodUi,
    onSet: suspend (Vibe, String) -> Boolean,
    onClear: suspend () -> Boolean,
    onDismissMessage: () -> Unit,
    onClose: () -> Unit,
) {
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // picked and note take their starting values from mine on first composition only. remember has
    // no keys, so if mine changes while the sheet is open, the draft is not reset.
    var picked by remember { mutableStateOf(mine?.vibe) }
    var note by remember { mutableStateOf(mine?.note ?: "") }
    // busy is set before each launched call and cleared when it returns. While it is true, both
    // buttons are disabled, so a second tap cannot start a duplicate request.
    var busy by remember { mutableStateOf(false) }
    // Notes are limited to 60 characters once trimmed.
    val tooLong = note.trim().length > 60
    // Server text is shown as given unless it is blank, which falls back to the generic error, and
    // NoKey always shows the generic error. A null notice passes null, so no message is shown.
    val message = when (val notice = ui.message) {
        null -> null
        is MoodNotice.Server -> notice.text.ifBlank { stringResource(R.string.question_err_generic) }
        MoodNotice.NoKey -> stringResource(R.string.question_err_generic)
    }
    val title = stringResource(R.string.mood_picker_title)
    PaperSheet(title, onClose, message, onDismissMessage) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The larger 48dp sprite plays its idle animation unless animations are switched off.
            PetSprite(
                pet = couple.me,
                watercolor = SmColors.PetTansuk,
                modifier = Modifier.size(48.dp),
                animateIdle = !animationsOff,
                contentDescription = title,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip is made per Vibe entry, in declaration order, each sharing the row
                // equally. The picked one is marked only by a larger emoji, 20sp against 16sp.
                Vibe.entries.forEach { vibe ->
                    val meta = VibeCatalog.meta(vibe)
                    SmChip(
                        {
                            // The tick haptic fires on every tap, including a tap on the chip that
                            // is already picked.
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            picked = vibe
                        },
                        Modifier.weight(1f),
                    ) {
                        Text(
                            meta.emoji,
                            modifier = Modifier.padding(8.dp),
                            fontSize = if (picked == vibe) 20.sp else 16.sp,
                        )
                    }
                }
            }
            // The field holds the raw, untrimmed text, and typing past the limit is never blocked.
            // isError turns on as soon as the trimmed length passes 60, so a note of 61 letters
            // with spaces around it shows as an error.
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                isError = tooLong,
                singleLine = true,
            )
            // The counter appears only while over the limit and counts trimmed characters, for
            // example "61/60".
            if (tooLong) {
                Text(
                    "${note.trim().length}/60",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    color = SmColors.Ink3,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                // The delete button exists only when a vibe check is already saved, since there is
                // nothing to clear otherwise.
                if (mine != null) {
                    IconButton(
                        onClick = {
                            busy = true
                            scope.launch {
                                // busy is cleared whatever the result. On false the sheet stays
                                // open with its buttons enabled again, and it closes only on true.
                                val ok = onClear()
                                busy = false
                                if (ok) onClose()
                            }
                        },
                        enabled = !busy,
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = null)
                    }
                }
                // Save needs a picked vibe, a note within the limit and no call in flight. The
                // early return inside onClick also skips the call if picked is null.
                IconButton(
                    onClick = {
                        val vibe = picked ?: return@IconButton
                        busy = true
                        scope.launch {
                            // The note is sent trimmed, so "  hi " is saved as "hi". An empty note
                            // is sent as an empty string, never null.
                            val ok = onSet(vibe, note.trim())
                            busy = false
                            if (ok) {
                                // The confirm haptic plays only after a successful save, just
                                // before the sheet closes.
                                view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                                onClose()
                            }
                        }
                    },
                    enabled = picked != null && !tooLong && !busy,
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null)
                }
            }
        }
    }
}
