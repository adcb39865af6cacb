/*
 * Builds the Compose form for adding or editing a jar idea. The name and emoji live in local
 * state, seeded from the plan being edited, and reach the caller only through the callbacks. Every
 * action that finishes the form calls its own callback first and then onDismiss. With no existing
 * plan, only the save button appears.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Plan

/**
 * Editor for a jar idea: the labeled name field, the emoji picker, and the save,
 * put-back and delete actions in one scrollable column.
 */
@Composable
internal fun IdeaEditor(
    existing: Plan?,
    label: String,
    maxLength: Int,
    onSave: (Pair<String, String>) -> Unit,
    onMarkDone: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The host view, used only to play a key-press haptic when saving.
    val view = LocalView.current
    // The remember calls have no keys, so these values are seeded once; a different existing plan
    // passed on recomposition does not reset them.
    var name by remember { mutableStateOf(existing?.title.orEmpty()) }
    var emoji by remember { mutableStateOf(existing?.emoji.orEmpty()) }
    // The delete button only raises this flag; no delete callback is called from this form.
    var confirmDelete by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = 16.dp,
                end = 16.dp,
                bottom = 24.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Single-line name field, capped at maxLength characters.
        Labeled(label) {
            Box(contentAlignment = Alignment.Center) {
                // An edit that would exceed maxLength is dropped whole, not cut short: with
                // maxLength 10, pasting to reach 14 characters leaves the old name.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= maxLength) name = it },
                    placeholder = { Text(label) },
                    singleLine = true,
                    shape = RoundedCornerShape(4.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // Emoji picker in a rounded white sticker card.
        Labeled(stringResource(R.string.plans_emoji)) {
            Box(
                modifier = Modifier.fillMaxWidth()
                    .sticker(Color.White, 16.dp).padding(12.dp),
            ) {
                // Tapping an emoji replaces the current choice. The emoji may stay empty, since
                // saving only checks the name.
                EmojiGrid(IDEA_EMOJI, selected = emoji, onSelect = { emoji = it })
            }
        }
        // Saving is enabled once the name has a non-whitespace character. The name is passed
        // untrimmed, so "  tea " is saved as typed.
        PillButton(
            stringResource(R.string.jar_into),
            onClick = {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                onSave(name to emoji)
                onDismiss()
            },
            modifier = Modifier.testTag("jar_save"),
            color = Color(0xFFFFD23F),
            enabled = name.isNotBlank(),
        )
        // Put-back and delete apply only to an idea that already exists.
        if (existing != null) {
            // The put-back action appears only for an idea whose doneAt is set.
            if (existing.doneAt != null) {
                Box(
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .sticker(Color(0xFFFFF4C8), 22.dp, border = 2.5.dp),
                ) {
                    SoftButton(stringResource(R.string.jar_put_back_in)) {
                        // The callback runs before onDismiss, so the caller acts on the plan
                        // before the form closes.
                        onMarkDone()
                        onDismiss()
                    }
                }
            }
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally)
                    .sticker(Color(0xFFFFD9E6), 22.dp, border = 2.5.dp),
            ) {
                SoftButton(stringResource(R.string.jar_delete)) { confirmDelete = true }
            }
        }
    }
}
