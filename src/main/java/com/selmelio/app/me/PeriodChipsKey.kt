/*
 * Turns an index into a lazy-list item key by passing the index and its period to the key
 * function.
 */
package com.selmelio.app.me

import com.selmelio.core.rules.RecapPeriod

/** Item key for a period chip: the key function applied to the index and its period. */
internal class PeriodChipsKey(
    private val key: (Int, RecapPeriod) -> Any,
    private val items: List<RecapPeriod>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
