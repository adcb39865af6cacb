/*
 * Draws one plan's idea as a sticker row in the jar list, or nothing when the plan has no idea. A
 * plan counts as done when it has a done time, and that choice drives the row colour, the spoken
 * text and the trailing date. One interaction source feeds both the press scale and the click
 * handler. Practice mode keeps the look but drops tapping and the button role.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.Plan
import java.time.ZoneId
import java.util.Locale

// One idea row in the jar: press animation, optional done date, and a tap to edit
// unless shown in practice mode.
@Composable
private fun IdeaRow(
    plan: Plan,
    id: ZoneId,
    locale: Locale,
    onEdit: (Plan) -> Unit,
    practice: Boolean = false
) {
    val idea = plan.idea ?: return
    val animationsOff = rememberAnimationsOff()
    val interaction = remember { MutableInteractionSource() }
    // Reads the same interaction source passed to clickable below, so a press shrinks the row to
    // 97% unless animations are off.
    val pressScale = pressScale(interaction, 0.97f, animationsOff)
    // The done instant is turned into a local day in the given zone, so the shown day depends on
    // that zone.
    val date = plan.doneAt?.atZone(id)?.toLocalDate()
    // The whole row is read as one node: the idea text, plus the full done date when done.
    val rowA11y =
        if (date == null) {
            idea.text
        } else {
            stringResource(R.string.jar_done_a11y, idea.text, dayText(date, locale, "dMMMM"))
        }
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // block.
    val editA11y = stringResource(R.string.plans_edit)
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("jar_row_" + plan.id)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .clearAndSetSemantics {
                contentDescription = rowA11y
                if (!practice) {
                    role = Role.Button
                    // Returning true reports the accessibility click as handled.
                    onClick(editA11y) { onEdit(plan); true }
                }
            }
            .sticker(
                if (date == null) Color.White else Color(0xFFC9F5DF),
                16.dp,
                if (date == null) 2.dp else 0.dp)
            .then(if (practice) Modifier else Modifier.clickable(interaction, null) { onEdit(plan) })
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InkText(idea.emoji, SelmelioType.body(24f))
        InkText(idea.text, SelmelioType.body(15f, FontWeight.ExtraBold), Modifier.weight(1f))
        // The short "dMMM" pattern is used on screen, while the spoken text uses "dMMMM"; the
        // style is faded to 0.65.
        date?.let { InkText(dayText(it, locale, "dMMM"), fade(SelmelioType.body(12f, FontWeight.ExtraBold), 0.65f)) }
    }
}
