/*
 * Shows two radio-style chips for picking a paper mood on a PapercraftModel. MoodChips wraps them
 * in one labelled selectable group and stacks them in a column or wraps them in a row. Each
 * MoodChip works out its selection from model.mood, animates its fill colour, and dims and
 * disables itself while model.busy is true. Tapping a chip calls model.select, so all selection
 * state lives in the model.
 */
package com.selmelio.app.me

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.zine.PaperMood

@Composable
private fun MoodChips(model: PapercraftModel, off: Boolean, large: Boolean) {
    val groupLabel = stringResource(R.string.paper_mood)
    // selectableGroup together with a group description lets screen readers announce the chips as
    // one radio set. Because mergeDescendants is false, each chip can still be focused on its own.
    val group = Modifier
        .fillMaxWidth()
        .selectableGroup()
        .semantics(mergeDescendants = false) { contentDescription = groupLabel }
    // The lambda takes a modifier so the same two chips can be placed in either layout. Both chips
    // get that same modifier.
    val chips: @Composable (Modifier) -> Unit = { m ->
        MoodChip(
            PaperMood.RADIANT,
            stringResource(R.string.paper_radiant),
            model,
            off,
            large,
            m,
        )
        MoodChip(
            PaperMood.GREMLIN,
            stringResource(R.string.paper_gremlin),
            model,
            off,
            large,
            m,
        )
    }
    // Large layouts stack the chips full width; otherwise they wrap in a centred row.
    if (large) {
        Column(group, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // In the column, each chip stretches to the full width.
            chips(Modifier.fillMaxWidth())
        }
    } else {
        FlowRow(
            group,
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // In the row, chips size to their labels.
            chips(Modifier)
        }
    }
}

@Composable
private fun MoodChip(
    mood: PaperMood,
    label: String,
    model: PapercraftModel,
    off: Boolean,
    large: Boolean,
    modifier: Modifier,
) {
    // The chip keeps no local selection state, so after each recomposition it shows exactly what
    // the model holds.
    val selected = model.mood == mood
    val ink = Color(0xFF2B1236)
    // RoundedCornerShape(50) means 50 percent corners, which makes a pill shape. Large chips use
    // fixed 18dp corners instead.
    val shape = if (large) RoundedCornerShape(18.dp) else RoundedCornerShape(50)
    val fillTarget = if (selected) Color(0xFFFFD23F) else Color.White
    // With animations off the fill colour changes at once.
    val fill by animateColorAsState(
        targetValue = fillTarget,
        animationSpec = if (off)
            snap()
        else
            spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 600f),
        label = "chip",
    )
    // drawBehind comes before clip, so its drawing is not cut to the shape. The background and
    // border come after the clip and follow it. While busy, alpha 0.5 and enabled = false act
    // together, so taps are ignored.
    Box(
        modifier
            .graphicsLayer { alpha = if (model.busy) 0.5f else 1f }
            .drawBehind {
                moodChipDrawBehind(selected, ink, large, this)
            }
            .clip(shape)
            .background(fill)
            .border(3.dp, ink, shape)
            .selectable(
                selected = selected,
                enabled = !model.busy,
                role = Role.RadioButton,
                onClick = { model.select(mood) },
            )
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // heightIn sets a minimum height of 44dp. The label stays centred whatever the chip's
        // width.
        InkText(
            label,
            style = SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
        )
    }
}
