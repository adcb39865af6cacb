package com.selmelio.app.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.home.Emoji
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeEntry
import com.selmelio.core.model.getEmoji
import java.time.LocalDate

// The card is announced as one button with the given description and click label.
private fun Modifier.moodCalendarCardSemantics(description: String, clickLabel: String, onOpen: () -> Unit): Modifier = clearAndSetSemantics { contentDescription = description; role = Role.Button; onClick(label = clickLabel) { onOpen(); true } }

// A label followed by one cell per day: the shown vibe, a lock when entries exist without a shown vibe, or a faint dot.
@Composable
private fun WeekRow(who: String, week: List<LocalDate>, today: LocalDate, byDay: Map<LocalDate, VibeDay>, side: (VibeDay) -> Pair<List<VibeEntry>, Vibe?>) { Row(Modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { val style = SelmelioType.body(size = 12f, weight = FontWeight.Black); InkText(who, style.copy(color = style.color.copy(alpha = 0.6f)), Modifier.width(54.dp), maxLines = 1, overflow = TextOverflow.Ellipsis); for (day in week) { val entry = byDay[day]; val pair = entry?.let(side) ?: (emptyList<VibeEntry>() to null); val entries = pair.first; val represented = pair.second; Box(Modifier.weight(1f).heightIn(min = 26.dp).background(if (day == today) Color(0xFFFFD23F).copy(alpha = .45f) else Color.Transparent, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { when { represented != null -> Emoji(represented.getEmoji(), 20); entries.isNotEmpty() -> Emoji("🔒", 20); else -> Box(Modifier.size(7.dp).background(getInk().copy(alpha = .12f), CircleShape)) } } } } }
