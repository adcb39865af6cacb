/*
 * Lays out the pieces of a pairing-screen card. One helper arranges the card's slots either
 * stacked in a column or side by side in a row. Rule draws a thin horizontal bar. CodeCard places
 * codeCardContent inside a rounded StickerCard and passes its own arguments straight through.
 */
package com.selmelio.app.pair

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.StickerCard
import com.selmelio.core.art.EggWrap

// Stacked puts the thumbnail above the text and action; otherwise it sits beside them.
@Composable
private fun BoxScope.practiceCardContent(
    stacked: Boolean,
    thumbnail: @Composable (Modifier) -> Unit,
    label: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    action: @Composable (Modifier) -> Unit,
) {
    // The stacked layout gets a larger 73×80 dp thumbnail and a full-width action. The
    // side-by-side layout shrinks the thumbnail to 56×62 dp.
    if (stacked) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each slot gets its size only through the Modifier it is handed, so a slot that
            // ignores it loses that sizing.
            thumbnail(Modifier.size(73.dp, 80.dp))
            label()
            detail()
            action(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            thumbnail(Modifier.size(56.dp, 62.dp))
            // weight(1f) gives the text column all the width left after the thumbnail and the 14
            // dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                label()
                detail()
                // wrapContentWidth keeps the action at its natural width here, instead of
                // stretching it as the stacked layout does.
                action(Modifier.wrapContentWidth())
            }
        }
    }
}
@Composable private fun Rule(modifier: Modifier) { // a thin dark divider line
    // Only the height is fixed. An empty Box takes its width from the caller's modifier alone.
    Box(modifier.height(3.dp).background(Color(0xFF2B1236)))
}
@Composable private fun CodeCard(
    state: PairState,
    shared: Boolean,
    enabled: Boolean,
    off: Boolean,
    accepting: Boolean,
    onCreateInvite: () -> Unit,
    wrap: EggWrap,
    onPickWrap: (EggWrap) -> Unit,
    sharing: Boolean,
    onShare: () -> Unit) {
    // The arguments go to codeCardContent by position, in a different order from CodeCard's own
    // parameters.
    StickerCard(Modifier.fillMaxWidth(), cornerRadius = 28.dp, shadowOffset = 5.dp) { codeCardContent(state, onCreateInvite, enabled, off, wrap, onPickWrap, shared, onShare, sharing, accepting) }
}
