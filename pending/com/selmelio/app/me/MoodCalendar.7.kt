/*
 * Holds the accessibility semantics for mood calendar day cells and the sheet that lists one day's
 * entries. The semantics helper makes a cell read as a button that passes its day to a callback
 * only when enabled. The sheet merges both partners' entries into one timeline before drawing
 * them.
 */
package com.selmelio.app.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.PaperSheet
import com.selmelio.core.model.CoupleState
import java.time.ZoneId
import java.util.Locale

/**
 * Semantics for a calendar day cell: announced as a button, clickable with
 * [clickLabel] when [enabled], otherwise marked disabled.
 */
private fun SemanticsPropertyReceiver.dayCellSemantics(
    description: String,
    enabled: Boolean,
    clickLabel: String?,
    onDayClick: (VibeDay) -> Unit,
    day: VibeDay?,
  ) {
    contentDescription = description
    role = Role.Button
    // When enabled, day must be non-null, because the click handler force-unwraps it.
    if (enabled) {
      onClick(label = clickLabel) {
        onDayClick(day!!)
        true
      }
    } else {
      disabled()
    }
  }

/**
 * Sheet listing every entry the couple has for one day, oldest first,
 * each row tagged with who logged it.
 */
@Composable
private fun MoodDaySheet(
    day: VibeDay,
    couple: CoupleState,
    locale: Locale,
    zone: ZoneId,
    onClose: () -> Unit,
  ) {
    // Each entry is paired with true for mine and false for theirs, so ownership survives the
    // merge.
    val pairs = day.mine.map { it to true } + day.theirs.map { it to false }
    // sortedBy is stable, so entries with equal createdAt keep mine-before-theirs order.
    val combined = pairs.sortedBy { it.first.createdAt }
    PaperSheet(
      fullDay(day.day, locale),
      onClose,
      null,
      remember { {} },
    ) {
      // Rows get a null onTap, so entries in this sheet are display-only.
      combined.forEach { (entry, isMine) ->
        VibeRow(entry = entry, isMine = isMine, state = couple, locale = locale, zone = zone, onTap = null)
      }
    }
  }
