/*
 * Draws one countdown row for a list index by pairing the countdown with its Plan and passing the
 * edit callback, clock, zone and locale through to CountdownRow.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selmelio.core.model.Plan
import com.selmelio.core.rules.Countdown
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

internal class CountdownsItemContent(
    private val items: List<Countdown>,
    private val dates: List<Plan>,
    private val onEdit: (Plan) -> Unit,
    private val now: () -> Instant,
    private val zone: ZoneId,
    private val locale: Locale,
    private val practice: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The Plan is matched by id: the first match wins, and no match gives null.
        val plan = dates.firstOrNull { it.id == item.id }
        // In practice mode the row always gets a null plan, even when one matched.
        CountdownRow(item, if (practice) null else plan, onEdit, now, zone, locale)
    }
}
