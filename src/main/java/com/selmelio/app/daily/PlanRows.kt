/*
 * Draws the rows of the countdowns list: one row per coming countdown, and one per dated plan
 * that has already passed. A row whose plan can be edited is one button that hands the plan to
 * onEdit; a built-in countdown (a birthday or anniversary milestone) has no plan and no action.
 * Each row is read by screen readers as one line: the title, then how far off it is.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Plan
import com.selmelio.core.rules.Countdown
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * One coming countdown. [plan] is the dated plan behind it, or null for a built-in countdown or
 * in practice, which makes the row read-only.
 */
@Composable
fun CountdownRow(
    item: Countdown,
    plan: Plan?,
    onEdit: (Plan) -> Unit,
    now: () -> Instant,
    zone: ZoneId,
    locale: Locale,
) {
    val days = item.days(now(), zone)
    val short = when (days) {
        0 -> stringResource(R.string.plans_short_today)
        1 -> stringResource(R.string.plans_short_tomorrow)
        else -> LocalContext.current.resources.getQuantityString(R.plurals.plans_short_days, days, days)
    }
    val spoken = when (days) {
        0 -> stringResource(R.string.plans_today)
        1 -> stringResource(R.string.plans_tomorrow)
        else -> LocalContext.current.resources.getQuantityString(R.plurals.plans_phrase_days, days, days)
    }
    val dateText = dayText(item.date.atZone(zone).toLocalDate(), locale, "dMMMy")
    PlanRowShell(
        emoji = item.emoji,
        title = item.title,
        subtitle = if (plan == null) "$dateText · ${stringResource(R.string.plans_built_in)}" else dateText,
        trailing = short,
        description = stringResource(R.string.plans_row_a11y, item.title, spoken),
        onClick = plan?.let { { onEdit(it) } },
    )
}

/** One dated plan whose day has passed; in [practice] it cannot be edited. */
@Composable
fun PassedRow(
    item: Plan,
    onEdit: (Plan) -> Unit,
    locale: Locale,
    practice: Boolean,
) {
    val date = item.date
    val title = date?.title.orEmpty()
    val passed = stringResource(R.string.plans_passed)
    PlanRowShell(
        emoji = date?.emoji ?: "📅",
        title = title,
        subtitle = date?.date.orEmpty(),
        trailing = passed,
        description = stringResource(R.string.plans_row_a11y, title, passed),
        onClick = if (practice) null else { { onEdit(item) } },
        dim = true,
    )
}

/** The shared row: emoji, title over subtitle, and a short trailing word; [dim] fades it. */
@Composable
private fun PlanRowShell(
    emoji: String,
    title: String,
    subtitle: String,
    trailing: String,
    description: String,
    onClick: (() -> Unit)?,
    dim: Boolean = false,
) {
    val ink = Color(0xFF2B1236).copy(alpha = if (dim) 0.55f else 1f)
    val edit = stringResource(R.string.plans_edit)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .sticker(if (dim) Color(0xFFF4EEF0) else Color.White, radius = 16.dp, lift = if (dim) 0.dp else 3.dp)
            .then(
                if (onClick != null) {
                    Modifier.clickable(remember { MutableInteractionSource() }, null, role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .clearAndSetSemantics {
                contentDescription = description
                if (onClick != null) {
                    role = Role.Button
                    onClick(edit) { onClick(); true }
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InkText(emoji, SelmelioType.body(22f))
        Column(Modifier.weight(1f)) {
            InkText(title, SelmelioType.body(15f, FontWeight.Black).copy(color = ink))
            InkText(subtitle, SelmelioType.body(12f, FontWeight.Bold).copy(color = ink.copy(alpha = ink.alpha * 0.7f)))
        }
        InkText(trailing, SelmelioType.shout(16f).copy(color = ink))
    }
}
