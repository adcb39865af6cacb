/*
 * Renders the baby-name proposal form: a header, a labelled name field and a button that passes
 * the entered name to the caller through onPropose. The name is saveable local state that every
 * edit updates through BabyRules.babyName. The same rule decides whether the button is enabled.
 * Both the keyboard's Done action and the button clear focus through one focus manager.
 */
package com.selmelio.app.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.signin.InkField
import com.selmelio.core.rules.BabyRules

// Baby-name proposal body: header, the name field with its semantics and keyboard
// handling, and the propose button.
@Composable
private fun ProposeBody(
    coupleId: String, partner: String, busy: Boolean, spinning: Boolean, prefill: String,
    onPropose: (String) -> Unit,
) {
    // Keyed by coupleId so it resets between couples but survives a rotation.
    var name by rememberSaveable(coupleId) { mutableStateOf(prefill) }
    // Captured once so the IME Done action and the button click dismiss the keyboard the same way.
    val focus = LocalFocusManager.current
    BabyHeader(stringResource(R.string.baby_propose_title),
        stringResource(R.string.baby_propose_subtitle), stringResource(R.string.baby_make_a11y))
    val nameLabel = stringResource(R.string.baby_name_label)
    val nameHint = stringResource(R.string.baby_name_hint)
    Column {
        // clearAndSetSemantics removes this visible label from the accessibility tree; nameLabel
        // is passed again to InkField below.
        InkText(nameLabel, SelmelioType.body(13f, FontWeight.Black),
            Modifier.padding(bottom = 4.dp).clearAndSetSemantics {})
        // Replace the input with its normalized form only when normalizing changes more than whitespace.
        val onNameChange: (String) -> Unit = { newName: String ->
            name = if (BabyRules.babyName(newName) != newName.trim())
                BabyRules.babyName(newName) else newName
        }
        // The hint is exposed as the field's stateDescription, and the babyName test tag lets
        // tests locate this field.
        InkField(name, onNameChange, "",
            nameLabel,
            Modifier.testTag("babyName").semantics(mergeDescendants = false) { stateDescription = nameHint },
            KeyboardOptions(imeAction = ImeAction.Done),
            KeyboardActions(onDone = { focus.clearFocus() }),
            46.dp, 14.dp)
        }
    // The partner's name is supplied as the format argument of the hint string.
    val proposeHint = stringResource(R.string.baby_propose_hint, partner)
    // Enabled only while the normalized name is non-empty and no request is busy; the spinner
    // shows only when spinning and busy are both true.
    PillButton(stringResource(R.string.baby_propose_button),
        {
            focus.clearFocus()
            // Receives the field text as stored, which may still hold whitespace the change
            // handler left in place.
            onPropose(name)
    },
        Modifier.semantics(mergeDescendants = false) { stateDescription = proposeHint },
        enabled = BabyRules.babyName(name).isNotEmpty() && !busy, height = 46.dp,
        loading = spinning && busy, shadowOffset = 6.dp)
}
