/*
 * Shows a sheet for adding a new jar idea or editing the idea attached to an existing plan, with a
 * free-text field, a row of emoji choices and action buttons. The text and the chosen emoji live
 * in local state seeded from the plan. Only non-blank trimmed text is handed to onSave as a
 * PlanIdea. In edit mode the sheet also offers putting the idea back and deleting it. Deletion
 * goes through a separate confirmation dialog emitted after the sheet, and both of those paths end
 * by calling onClose.
 */
package com.selmelio.app.daily

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.design.PaperSheet
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanIdea

// ── Idea editor ───────────────────────────────────────────────────────────────

@Composable
fun IdeaEditor(
    plan: Plan?,
    onSave: (PlanIdea) -> Unit,
    onPutBack: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    banner: String? = null,
    onDismissBanner: () -> Unit = {},
) {
    // A null plan means add mode: the fields start empty with the first emoji selected, and only
    // the Save button is shown.
    val startIdea = plan?.idea
    // remember has no key, so these values are seeded once when the editor enters composition; a
    // different plan passed in later does not reset what the user has typed or picked.
    var text by remember { mutableStateOf(startIdea?.text ?: "") }
    // IDEA_EMOJI must hold at least one entry, since reading index 0 of an empty one throws
    // whenever no idea is being edited.
    var emoji by remember { mutableStateOf(startIdea?.emoji ?: IDEA_EMOJI[0]) }
    // Drives the confirmation dialog below; the Delete button only sets this flag, so one tap
    // never removes the idea.
    var confirmDelete by remember { mutableStateOf(false) }
    val view = LocalView.current
    // The view and this string are read during composition because LocalView.current and
    // stringResource are composable lookups and cannot be called inside the onClick lambda that
    // shows the toast.
    val whatI = stringResource(R.string.jar_what)

    PaperSheet(
        title = stringResource(
            if (plan == null) R.string.jar_add_title else R.string.jar_edit_title,
        ),
        onClose = onClose,
        banner = banner,
        onDismissBanner = onDismissBanner,
    ) {
        // The caller's modifier applies to this inner column only, not to the sheet around it.
        Column(modifier = modifier) {
            // Idea text.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text(stringResource(R.string.date_idea_hint)) },
                singleLine = false,
                minLines = 2,
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 80.dp),
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Paper,
                    unfocusedContainerColor = Paper,
                    focusedBorderColor = Rule,
                    unfocusedBorderColor = Rule,
                ),
            )
            // Emoji picker row.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                items(IDEA_EMOJI) { e ->
                    val on = e == emoji
                    Text(
                        e,
                        fontSize = 19.sp,
                        modifier = Modifier
                            .border(
                                if (on) 1.5.dp else 1.dp,
                                if (on) CordovanLine else Rule,
                                RoundedCornerShape(8.dp),
                            )
                            .background(
                                if (on) CordovanFill else Paper,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { emoji = e }
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    )
                }
            }
            // Actions.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Save trims first: input like "  picnic " sends PlanIdea("picnic", emoji), while
                // blank or whitespace-only text does nothing at all. Save does not call onClose
                // itself.
                SheetButton(
                    stringResource(R.string.sheet_save),
                    primary = true,
                    onClick = {
                        val cleaned = text.trim()
                        if (cleaned.isNotEmpty()) onSave(PlanIdea(cleaned, emoji))
                    },
                    modifier = Modifier.weight(1f),
                )
                // Calls onPutBack, shows the short toast, then closes. With every button weighted
                // 1f, edit mode splits the row into equal thirds, while add mode gives Save the
                // full width.
                if (plan != null) {
                    SheetButton(
                        stringResource(R.string.jar_back_to_jar),
                        primary = false,
                        onClick = {
                            onPutBack()
                            Toast.makeText(view.context, whatI, Toast.LENGTH_SHORT).show()
                            onClose()
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                if (plan != null) {
                    SheetButton(
                        stringResource(R.string.jar_delete),
                        primary = false,
                        onClick = { confirmDelete = true },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }

    // The dialog is emitted after PaperSheet, outside its content, and is shown only while
    // confirmDelete is true.
    if (confirmDelete) {
        // Back press or a tap outside clears the flag just as Cancel does, leaving the idea
        // untouched.
        Dialog(onDismissRequest = { confirmDelete = false }) {
            PullCard {
                Text(
                    stringResource(R.string.jar_delete_confirm),
                    color = Ink,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    PullButton(
                        stringResource(R.string.pull_cancel),
                        primary = false,
                        onClick = { confirmDelete = false },
                        modifier = Modifier.weight(1f),
                    )
                    // Confirming calls onDelete and then onClose, in that order, so the deletion
                    // is requested before the editor is asked to close.
                    PullButton(
                        stringResource(R.string.jar_delete),
                        primary = true,
                        onClick = {
                            onDelete()
                            onClose()
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
