/*
 * Connects PetWidget to the Android app-widget system, and when widgets are removed it clears
 * their stored bonds before running the base receiver's own deletion handling.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PetWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PetWidget()

    // Forget the pets bound to the deleted widgets.
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetBondStore(context).remove(appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
