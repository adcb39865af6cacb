/*
 * Holds the IO dispatcher and the redraw of one widget as mutable vars that callers can reassign.
 * The default redraw finds the Glance id and stores the current `System.nanoTime()` under
 * `PetWidget.REVISION`. It then updates with `PokeWidget` when the platform reports
 * `PokeWidgetReceiver` as the provider, and with `PetWidget` otherwise, including when no provider
 * info exists.
 */
package com.selmelio.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Replaceable dependencies used by widget configuration: the IO dispatcher and the redraw of a
 * single widget.
 */
internal object WidgetConfigDeps {
    /**
     * Reassigning this changes the dispatcher for every later reader of the object.
     */
    var io: CoroutineDispatcher = Dispatchers.IO

    var redraw: suspend (Context, Int) -> Unit = { context, widgetId ->
        val manager = GlanceAppWidgetManager(context)
        val glanceId = manager.getGlanceIdBy(widgetId)
        // Bump the revision so the widget's state is seen as changed.
        updateAppWidgetState(context, glanceId) { prefs ->
            prefs[PetWidget.REVISION] = System.nanoTime()
        }
        // Ask the OS which provider this id belongs to and redraw with the matching widget.
        val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider?.className
        if (provider == PokeWidgetReceiver::class.java.name) PokeWidget().update(context, glanceId)
        else PetWidget().update(context, glanceId)
    }
}
