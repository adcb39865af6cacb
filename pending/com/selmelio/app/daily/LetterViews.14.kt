/*
 * Shows a confirmation panel for deleting one letter, with the letter's name in the message. The
 * caller owns the Boolean state and passes the two callbacks. Both buttons set that state to
 * false, and only the delete button runs the callbacks.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker

// Content of the letter reader's delete confirmation sheet. Confirming closes the sheet,
// then runs the delete and the after-delete callbacks.
@Composable
private fun DeleteLetterContent(
    name: String,
    onDelete: () -> Unit,
    onDeleted: () -> Unit,
    state: MutableState<Boolean>,
) {
    Column(
        Modifier
            .sticker(Color(0xFFFFFBEA), 22.dp, 4.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Marking the title as a heading lets accessibility services announce it and jump to it.
        InkText(
            stringResource(R.string.letters_delete_title),
            SelmelioType.shout(20f),
            Modifier.semantics { heading() },
        )
        // The letter name fills the placeholder of the formatted message string.
        InkText(
            stringResource(R.string.letters_delete_message, name),
            SelmelioType.body(15f, FontWeight.Bold),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Cancel only clears the state and runs neither callback.
            SoftButton(stringResource(R.string.plans_cancel), { state.value = false })
            // Styled text made clickable with the Button role acts as the delete button. The 44dp
            // minimum height keeps the touch target usable, and the padding applied after
            // clickable stays inside the tap area.
            InkText(
                stringResource(R.string.letters_delete_it),
                SelmelioType.body(15f, FontWeight.Black),
                Modifier
                    .heightIn(min = 44.dp)
                    .sticker(Color(0xFFFF4D3D), 14.dp, 2.dp)
                    .clickable(role = Role.Button) {
                        // The state is cleared first, then onDelete runs, then onDeleted, so
                        // onDeleted runs only after onDelete has returned.
                        state.value = false
                        onDelete()
                        onDeleted()
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            )
        }
    }
}
