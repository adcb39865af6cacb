/*
 * Renders two private pieces of a recap screen: a horizontally scrolling row of filter chips for
 * choosing a RecapPeriod, and a segmented progress bar. PeriodChips takes the selected period from
 * its caller and reports taps through onPick without changing the selection itself, so the caller
 * must pass the new period back in. Progress draws one segment per step and fills segments up to
 * the current index.
 */
package com.selmelio.app.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CollectionInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.collectionInfo
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.core.rules.RecapPeriod

@Composable
private fun PeriodChips(list: List<RecapPeriod>, period: RecapPeriod, onPick: (RecapPeriod) -> Unit) {
    // Keep the active period chip in view.
    val listState = rememberLazyListState()
    // indexOf returns -1 when period is not in list, and the guard below then skips scrolling.
    val target = list.indexOf(period)
    // Keyed on period, so the scroll reruns only when the selection changes, and a new selection
    // cancels a scroll still running.
    LaunchedEffect(period) {
        if (target >= 0) listState.animateScrollToItem(target)
    }
    val a11yLabel = stringResource(R.string.wrapped_chips_a11y)
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                paneTitle = a11yLabel
                // Describes the chips as one row with a column per period, so 4 periods give a 1
                // by 4 collection.
                collectionInfo = CollectionInfo(rowCount = 1, columnCount = list.size)
            },
        state = listState,
        contentPadding = PaddingValues(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // wrappedPeriodKey must give distinct values for the periods in list, because LazyRow
        // rejects duplicate keys.
        itemsIndexed(list, key = { _, p -> wrappedPeriodKey(p) }) { _, p ->
            FilterChip(
                selected = p == period,
                onClick = { onPick(p) },
                label = { Text(wrappedPeriodKey(p)) },
            )
        }
    }
}

@Composable
private fun Progress(index: Int, total: Int) {
    val a11y = stringResource(R.string.wrapped_progress_a11y)
    // index is zero-based, so index 2 of 5 is announced as position 3 of 5.
    val a11yState = stringResource(R.string.wrapped_position, index + 1, total)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp)
            .clearAndSetSemantics {
                contentDescription = a11y
                stateDescription = a11yState
            },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Segments split the width equally through weight. With index 2, segments 0 to 2 are
        // filled, and a total of zero draws nothing.
        repeat(total) { i ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (i <= index) Color(0xFFFF5FA2) else Color(0xFF2B1236).copy(alpha = 0.15f)),
            )
        }
    }
}
