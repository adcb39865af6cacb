/*
 * Lays out the doodle pad's eight ink swatches, highlights the pad's current ink and reports a
 * tapped index through onPick.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.core.rules.DoodlePad

/**
 * Indices 0 through 7 go straight to InkDot, and busy and off are forwarded unchanged.
 */
@Composable
private fun Inks(pad: DoodlePad, busy: Boolean, width: Dp, big: Boolean, off: Boolean, onPick: (Int) -> Unit) {
    // All eight inks in a grid: 8 across when there is room, 4 across when big or narrower than 352dp.
    val perRow = if (big || width < 352.dp) 4 else 8
    // chunked(4) gives two rows, 0..3 and 4..7, while chunked(8) gives one row, so this 4dp
    // spacing only shows in the 4-across layout.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        (0..7).chunked(perRow).forEach { row ->
            // Rows of 4 keep a 4dp gap between swatches; a single row of 8 sits them flush.
            val gap = if (perRow == 8) 0.dp else 4.dp
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top) {
                // Every dot gets weight 1f, so the dots split the row width equally once the gaps
                // are taken out.
                row.forEach { i ->
                    InkDot(i, pad.ink == i, busy, off, Modifier.weight(1f), onClick = { onPick(i) })
                }
            }
        }
    }
}
