/*
 * Lays out two private pieces of a card area: the body of an egg card that switches between one
 * row and a stacked column, and a wrapping row of milestone content for a day count. The egg body
 * must run inside a BoxWithConstraints so that maxWidth is known. The caller supplies the icon and
 * text slots and the open action.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker

// Body of EggCard's BoxWithConstraints: with large fonts or a narrow card the open
// button moves below the icon/text row instead of sitting at its end.
@Composable
private fun BoxWithConstraintsScope.EggCardContent(
    description: String,
    onOpen: () -> Unit,
    icon: @Composable () -> Unit,
    body: @Composable (Modifier) -> Unit
) {
    // Either condition alone stacks the layout. For example, fontScale 1.5 stacks even at 400.dp,
    // and fontScale 1.0 stacks at 280.dp. The test is strict, so a fontScale of exactly 1.3 at
    // 300.dp stays in one row.
    val stacked = LocalDensity.current.fontScale > 1.3f || maxWidth < 300.dp
    // Both layouts put the same test tag and content description on the button, so tests and
    // screen readers find it the same way in either layout.
    val openModifier = Modifier
        .testTag("egg-open")
        .semantics { contentDescription = description }

    if (stacked) {
        Column(
            Modifier
                .fillMaxWidth()
                .sticker(Color(0xFFC8D2FF), 24.dp, 4.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                icon()
                // weight(1f) gives the body all the width left after the icon, so long text wraps
                // instead of crowding the icon.
                body(Modifier.weight(1f))
            }
            SoftButton(
                stringResource(R.string.us_egg_open),
                Color.White,
                onOpen,
                openModifier.fillMaxWidth().wrapContentWidth()
            )
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .sticker(Color(0xFFC8D2FF), 24.dp, 4.dp)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            // Here the weight also leaves room for the button at the end, so the button keeps its
            // natural width.
            body(Modifier.weight(1f))
            SoftButton(stringResource(R.string.us_egg_open), Color.White, onOpen, openModifier)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Milestones(days: Int) {
    // Whatever MilestoneChips emits wraps onto new lines when a line is full, with 6.dp gaps
    // between items and between lines.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        MilestoneChips(days)
    }
}
