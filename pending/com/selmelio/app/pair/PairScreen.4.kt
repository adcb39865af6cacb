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
