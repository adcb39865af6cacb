/*
 * Renders a milestone section in a flow row: a heading label, then one chip for each fixed day
 * threshold, filled green once the given day count reaches it. Each chip shows only the number but
 * is announced with a plural-aware description, and it carries a test tag from milestoneTag.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

/**
 * Thresholds are in ascending order, and each one becomes one chip with its own tag.
 */
private val MILESTONES = listOf(7, 30, 100, 365)

@Composable
private fun FlowRowScope.MilestoneChips(days: Int) {
    InkText(
        stringResource(R.string.us_milestones),
        style = SelmelioType.body(13f, FontWeight.Black),
        modifier = Modifier.align(Alignment.CenterVertically).semantics { heading() },
    )
    MILESTONES.forEach { goal ->
        val achieved = days >= goal
        // The goal is passed twice, once to pick the plural form and once as the format argument.
        val a11y = pluralStringResource(
            if (achieved) R.plurals.us_milestone_reached_a11y else R.plurals.us_milestone_a11y,
            goal,
            goal,
        )
        // Each chip replaces its own semantics with the spoken description and a test tag.
        Chip(
            text = "$goal",
            containerColor = if (achieved) Color(0xFF3DDC97) else Color.White,
            textStyle = SelmelioType.body(13f, FontWeight.Black).copy(textAlign = TextAlign.Center),
            modifier = Modifier
                .widthIn(min = 48.dp)
                .clearAndSetSemantics {
                    contentDescription = a11y
                    testTag = milestoneTag(goal)
                },
        )
    }
}
