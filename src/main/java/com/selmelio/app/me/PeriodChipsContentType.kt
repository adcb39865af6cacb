/*
 * Gives every period chip a null content type; indexing items still throws for an out-of-range
 * index.
 */
package com.selmelio.app.me

import com.selmelio.core.rules.RecapPeriod

/** Every chip shares the same (null) content type. */
internal class PeriodChipsContentType(
    private val items: List<RecapPeriod>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
