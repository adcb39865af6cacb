package com.selmelio.app.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker

// Builds the content of the delete confirmation sheet: a warning text,
// a cancel button and a delete button. Both buttons close the sheet.
@Composable
private fun DeleteConfirmContent(
    onDelete: () -> Unit,
    onDeleted: () -> Unit,
    state: MutableState<Boolean>,
) {
    // Padding comes after sticker in the modifier chain, so the 18dp inset sits inside the area
    // sticker decorates, and the 10dp spacing separates the warning from the button row.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .sticker(Color(0xFFFFFBEA), 22.dp, 4.dp)
                .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        InkText(stringResource(R.string.jar_delete_confirm), SelmelioType.shout(20f))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            SoftButton(stringResource(R.string.plans_cancel)) {
                // The caller owns this visibility flag, so cancelling only writes false to it and
                // never calls onDelete or onDeleted.
                state.value = false
            }
            // Delete is clickable text, not a SoftButton: heightIn keeps at least a 44dp tall
            // touch target, indication null removes the press ripple, and Role.Button still
            // reports it as a button to accessibility services.
            InkText(
                stringResource(R.string.plans_delete_button),
                SelmelioType.body(15f, FontWeight.Black).copy(color = Color(0xFFFF4D3D)),
                Modifier
                    .heightIn(min = 44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                    ) {
                        // The flag is cleared first, so the sheet is already closing even if the
                        // callbacks below throw.
                        state.value = false
                        onDelete()
                        // This runs right after onDelete returns, in the same click, so if
                        // onDelete throws, onDeleted is skipped.
                        onDeleted()
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}
