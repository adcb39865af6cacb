/*
 * Draws one period chip in the lazy list as a tab. The chip shows the period's short name, gives
 * the full name to accessibility, and calls onPick with that period when tapped. The chip is
 * selected when the indexed period equals current, and selection also picks the yellow or white
 * colour.
 */
package com.selmelio.app.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import com.selmelio.app.design.Chip
import com.selmelio.core.rules.RecapPeriod

/**
 * Content of one chip in the period list: a tab that shows the period's short
 * name and picks the period when tapped.
 */
internal class PeriodChipsItem(
    private val items: List<RecapPeriod>,
    private val current: RecapPeriod,
    private val onPick: (RecapPeriod) -> Unit,
) {
    @Composable
    @Suppress("LambdaParameterEventTrailing")
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]
        val selected = p == current
        val full = wrappedPeriodName(p)
        // A year is already its short name.
        val short = if (p is RecapPeriod.Year) {
            full
        } else {
            wrappedPeriodName(p, short = true)
        }
        // clearAndSetSemantics replaces the semantics of everything inside this node. The node
        // therefore reports only the full name, tab role and selected state, while the short name
        // is what gets drawn. The semantic onClick returns true to report the action as handled.
        val chipModifier = Modifier.testTag(wrappedChipTag(p)).clearAndSetSemantics {
            contentDescription = full
            role = Role.Tab
            this.selected = selected
            onClick {
                onPick(p)
                true
            }
        }
        // Remembered so the same interaction source survives recomposition; with indication = null
        // a tap draws no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        Chip(
            short,
            chipModifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = { onPick(p) },
            ),
            if (selected) Color(0xFFFFD23F) else Color.White,
        )
    }
}
