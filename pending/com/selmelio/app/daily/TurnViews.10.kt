/*
 * Emits the badge and then the text with no layout of its own, so the calling Column, Row or Box
 * decides how they are arranged.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType

// Shown while waiting on the partner: a small lock badge above the given text.
@Composable
private fun turnBodyLine(text: String) {
    TurnLockBadge(36.dp, true, label = "turn-wait-lock")
    // FontWeight.Black is the heaviest standard weight (W900), so this line reads bolder than
    // ordinary body text.
    InkText(text, SelmelioType.body(16f, FontWeight.Black))
}
