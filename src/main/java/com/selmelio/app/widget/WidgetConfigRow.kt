/*
 * Describes one bond on the widget config screen with its optional id, kind, pet snapshot and hue.
 */
package com.selmelio.app.widget

import com.selmelio.core.model.Bond
import com.selmelio.core.model.Hue

/**
 * One line on the widget config screen: a bond the user can put on their home screen.
 *
 * `bondId` may be `null`.
 */
data class WidgetConfigRow(
    val bondId: String?,
    val kind: Bond.Kind,
    val made: WidgetSnapshot.Pet?,
    val hue: Hue,
) {
    /**
     * Prints only `bondId` and `kind`.
     */
    override fun toString(): String = "WidgetConfigRow(bondId=$bondId, kind=$kind)"
}
