/*
 * Draws one passed-plan row for a list index, handing the plan, edit callback, locale and practice
 * flag straight to PassedRow; the scope is unused.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selmelio.core.model.Plan
import java.util.Locale

internal class PlansItemContent(
    private val items: List<Plan>,
    private val onEdit: (Plan) -> Unit,
    private val locale: Locale,
    private val practice: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PassedRow(item, onEdit, locale, practice)
    }
}
