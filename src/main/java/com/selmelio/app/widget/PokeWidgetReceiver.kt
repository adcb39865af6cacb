/*
 * Ties the Poke widget to its Glance receiver and clears stored bonds when the launcher deletes
 * instances.
 */
package com.selmelio.app.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Receiver for the Poke widget; forgets the bonds of deleted widgets. */
class PokeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PokeWidget()

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Bonds are removed before the base handler runs, for every deleted id at once.
        WidgetBondStore(context).remove(appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
