/*
 * Attaches accessibility semantics to a letter button, so assistive services announce it as a
 * button and can trigger the same path a tap takes.
 */
package com.selmelio.app.daily

import android.view.View
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role

// Builds the semantics for a letter button in LettersRow: its description, its button role
// and its click action, which ticks the view and then runs the given callback.
private fun SemanticsPropertyReceiver.letterButtonSemantics(
    description: String,
    clickLabel: String,
    view: View,
    onLetterClick: () -> Unit,
) {
    contentDescription = description
    role = Role.Button
    // The label names the action that accessibility services announce, and each activation runs
    // tick before onLetterClick.
    onClick(label = clickLabel) {
        tick(view)
        onLetterClick()
        // Returning true tells the semantics framework the click action was handled.
        true
    }
}
